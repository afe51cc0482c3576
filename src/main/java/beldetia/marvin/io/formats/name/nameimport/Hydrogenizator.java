package beldetia.marvin.io.formats.name.nameimport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Adjusts bond orders and implicit H counts so that hydrogens can be added to or removed from a
 * parsed structure. Bond type 4 is treated as aromatic throughout.
 */
public class Hydrogenizator
{

	/**
	 * Adds one hydrogen per listed atom. A lone atom gives up an implicit H first and otherwise
	 * lowers a bond. With several atoms, aromatic bonds are only made single after the loop, so
	 * every atom still sees its aromatic bonds as type 4.
	 */
	public static void addHydrogens(ArrayList<MolAtom> atoms)
	{
		// The special case has already changed the atom, so nothing else may be done to it.
		if (hasSpecialCases(atoms))
			return;

		if (atoms.size() == 1)
		{
			MolAtom atom = atoms.get(0);
			ArrayList<MolBond> aromaticBonds = getAromaticBonds(atom);

			if (!aromaticBonds.isEmpty())
			{
				setAromBondsToSingle(aromaticBonds);
			}
			else
			{
				int hImplHcount = atom.getImplicitHcount();
				// takes Hs first
				if (hImplHcount > 0)
					atom.setImplicitHcount(hImplHcount - 1);
				else
					decreaseDoubleOrTripleBonds(atom);
			}
		}
		else
		{
			ArrayList<MolBond> bondsToChange = new ArrayList<MolBond>();

			for(int i = 0; i < atoms.size(); i++)
			{
				MolAtom atom = atoms.get(i);

				ArrayList<MolBond> aromaticBonds = getAromaticBonds(atom);
				if (aromaticBonds.isEmpty())
					decreaseDoubleOrTripleBonds(atom);
				else
					bondsToChange.addAll(aromaticBonds);
			}
			
			// A bond shared by two listed atoms may appear twice here; setting it single twice has
			// the same result.
			setAromBondsToSingle(bondsToChange);
		}
	}
	
	private static void setAromBondsToSingle(ArrayList<MolBond> bonds)
	{
		for(int i = 0; i < bonds.size(); i++)
		{
			bonds.get(i).setType(MolBond.SINGLE);
		}
	}
	
	/**
	 * Removes Hs from the molecule. The bond's type between the specified atoms changes.
	 * 
	 * @param atoms atoms where it removes Hs
	 */
	public static void remHydrogens(ArrayList<MolAtom> atoms)
	{
		// The list is copied so that the caller's list is not emptied.
		ArrayList<MolAtom> atomList = new ArrayList<MolAtom>();
		atomList.addAll(atoms);

		// Pairs each atom with the first remaining atom bonded to it and raises their shared bond.
		// An atom with no remaining neighbour is dropped unpaired. For example, in A-B-C, A pairs
		// with B and C stays as it is.
		while (!atomList.isEmpty()) {
			MolAtom refAtom = atomList.get(0);
			atomList.remove(0);
			int nbIdx = findNeighbouringAtom(refAtom, atomList);
			if (nbIdx > -1)
			{
				// findNeighbouringAtom matched by isBoundTo, so this edge exists.
				increaseBondType(refAtom.getEdgeTo(atomList.get(nbIdx)));
				atomList.remove(nbIdx);
			}
		}
	}

	/**
	 * A lone N, P, As, Bi or Sb-containing atom with aromatic bonds gains one implicit H and its
	 * bonds are left alone; the result true stops addHydrogens.
	 */
	private static boolean hasSpecialCases(ArrayList<MolAtom> atoms)
	{
		MolAtom atom = null;

		if (atoms.size() == 1)
		{
			atom = atoms.get(0);
			if ((atom.getSymbol().matches("^.*(N|P|As|Bi|Sb).*$")))
			{
				if (!getAromaticBonds(atom).isEmpty())
				{
					atom.setImplicitHcount(atom.getImplicitHcount() + 1);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Makes all aromatic bonds of the atom single. Only when there are none is the highest
	 * non-aromatic bond lowered by one, and never below single.
	 */
	private static void decreaseDoubleOrTripleBonds(MolAtom atom)
	{
		MolBond maxBond = getMaxNonAromaticBond(atom);
		ArrayList<MolBond> aromaticBonds = getAromaticBonds(atom);
		
		if(!aromaticBonds.isEmpty())
		{
			for (int i = 0; i < aromaticBonds.size(); i++)
			{
				aromaticBonds.get(i).setType(MolBond.SINGLE);
			}
		}		
		else if (maxBond != null && aromaticBonds.size() == 0 && maxBond.getType() > MolBond.SINGLE)
		{
			maxBond.setType(maxBond.getType() - 1);
		}
	}

	/**
	 * Returns the atom's max valued bond but aromatic bonds aren't considered.
	 * 
	 * @param atom molatom, which has Hydrogen atoms
	 * @return the highest order non-aromatic bond of the atom, or null if there is none
	 */
	private static MolBond getMaxNonAromaticBond(MolAtom atom)
	{
		MolBond maxBond = null;
		int type = -1;
		int newType;

		for (int i = 0; i < atom.getBondCount(); i++)
		{
			MolBond bond = atom.getBond(i);
			if ((newType = bond.getType()) > type)
				if (newType < MolBond.AROMATIC)
				{
					type = newType;
					maxBond = bond;
				}
		}
		return maxBond;
	}

	/**
	 * Gets the list of atom's aromatic bonds.
	 * 
	 * @param atom reference atom
	 * @return list of aromatic bonds
	 */
	private static ArrayList<MolBond> getAromaticBonds(MolAtom atom)
	{
		ArrayList<MolBond> bonds = new ArrayList<MolBond>();

		for (int i = 0; i < atom.getBondCount(); i++)
		{
			MolBond bond = atom.getBond(i);
			if (bond.getType() == MolBond.AROMATIC)
				bonds.add(bond);
		}
		return bonds;
	}
	
	/**
	 * Returns the index of any bonded atom in the list. If the atom is not bonded to any of them, it returns -1.
	 * 
	 * @param atom Hydrogenized atom
	 * @param atoms atoms to search in
	 * @return index of the atom's bonded neighbouring atom, or -1
	 */
	private static int findNeighbouringAtom(MolAtom atom, ArrayList<MolAtom> atoms)
	{
		for (int i = 0; i < atoms.size(); i++)
		{
			if (atom.isBoundTo(atoms.get(i)))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Increases bond valency.
	 * 
	 * @param bond reference bond
	 */
	private static void increaseBondType(MolBond bond)
	{
		// Single becomes double and double becomes triple. An aromatic bond turns every aromatic
		// bond of both end atoms double. Any other type is left unchanged.
		ArrayList<MolBond> bonds;

		switch (bond.getType()) {
			case MolBond.SINGLE:
			case MolBond.DOUBLE:
				bond.setType(bond.getType() + 1);
				break;
			case MolBond.AROMATIC:
				bonds = getAromaticBonds(bond.getAtom1());
				for (int i = 0; i < bonds.size(); i++)
				{
					bonds.get(i).setType(MolBond.DOUBLE);					
				}
				bonds = getAromaticBonds(bond.getAtom2());
				for (int i = 0; i < bonds.size(); i++)
				{
					bonds.get(i).setType(MolBond.DOUBLE);					
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Zero hydrogens always succeeds. Candidates are appended to the caller's list even when their
	 * count differs from hCount and false is returned.
	 */
	public static boolean addHydrogens(Molecule mol, int hCount, ArrayList<MolAtom> atoms)
	{
		if (hCount == 0)
			return true;

		atoms.addAll(getAtomsToHydrogenize(mol));
		if (atoms.size() != hCount)
			return false;

		addHydrogens(atoms);
		return true;
	}

	/**
	 * Succeeds only if exactly hCount atoms carry implicit hydrogens.
	 */
	public static boolean remHydrogens(Molecule mol, int hCount)
	{
		if (hCount == 0)
			return true;

		ArrayList<MolAtom> atoms = getAtomsTodeHydrogenize(mol);

		if (atoms.size() != hCount)
			return false;

		remHydrogens(atoms);
		return true;
	}

	/**
	 * Finds the highest bond type of the atom. It returns with 0 if the atom
	 * does not have any bonds.
	 * 
	 * @param atom the atom who's max valency is asked
	 * @return max valency
	 */
	private static int getMaxBondType(MolAtom atom)
	{
		int maxType = 0;
		int type = 0;

		for (int i = 0; i < atom.getBondCount(); i++)
		{
			if ((type = atom.getBond(i).getType()) > maxType)
				maxType = type;
		}

		return maxType;
	}
	
	/**
	 * @param mol Molecule
	 * @return List of Atoms which can be hydogenized. (atoms having double, triple or aromatic bonds)
	 */
	private static ArrayList<MolAtom> getAtomsToHydrogenize(Molecule mol)
	{
		ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
		MolAtom atom;

		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			atom = mol.getAtom(i);
			// Aromatic bonds (type 4) also pass this test.
			if (getMaxBondType(atom) > MolBond.SINGLE)
				atoms.add(atom);
		}

		return atoms;
	}
	
	private static ArrayList<MolAtom> getAtomsTodeHydrogenize(Molecule mol)
	{
		ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
		MolAtom atom;

		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			atom = mol.getAtom(i);
			if (atom.getImplicitHcount() > 0)
				atoms.add(atom);
		}

		return atoms;
	}
}
