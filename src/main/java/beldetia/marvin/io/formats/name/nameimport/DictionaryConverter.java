/*
 * Each molecule read from the input files goes through convert, which splits its name field at ';'
 * and lower-cases each name. It then tries to import each name as a systematic name under a
 * five-second limit. Names that import, and names longer than 20 characters, are only counted.
 * Each remaining name is recorded against the molecule's SMILES in nameToStructure, and the
 * accepted names are written after that SMILES as one tab-separated line. The counters and the
 * writer are static and accumulate across all input files of a run.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Converts molecule files with names into a dictionary file. Each output line
 * is: SMILES {tab} names separated by ';'. Names that can be imported
 * systematically or that are too long are left out.
 */

public class DictionaryConverter {

	/**
	 * Running totals printed after every structure; nbSystematic and nbDisagree split the names
	 * that imported.
	 */
	static int nbStructures = 0;
	static int nbNames = 0;
	static int nbSystematic = 0;
	static int nbDisagree = 0;
	static int nbLong = 0;
	static BufferedWriter out;

	/**
	 * Maps each accepted name to its structure, used to spot names that
	 * appear with multiple structures.
	 */
	static HashMap nameToStructure = new HashMap();

	public static void main(String[] args) throws IOException {
		// the last argument is the output file, all others are input files
		out = new BufferedWriter(new FileWriter(args[args.length - 1]));
		for (int i = 0; i < args.length - 1; i++)
			convertDictionary(args[i]);
		out.close();
	}

	private static void convertDictionary(String filename) throws IOException, MolFormatException {
		MolImporter importer = new MolImporter(filename);
		Molecule m;
		try {
			while ((m = importer.read()) != null) {
				convert(m);
			}
		} finally {
			importer.close();
		}
	}

	/**
	 * Lookup order: the "synonym" property, then "NAME", then the molecule's own name, skipping
	 * empty values.
	 */
	static String getName(Molecule molecule) {
		String s = molecule.getProperty("synonym");
		if (s != null && s.length() > 0)
			return s;
		s = molecule.getProperty("NAME");
		if (s != null && s.length() > 0)
			return s;
		return molecule.getName();
	}

	static void convert(Molecule molecule) throws IOException {
		nbStructures++;

		String acceptedNamesString = null;
		String smiles = null;
		String names = getName(molecule);

		// A molecule without names is counted as a structure but adds nothing else.
		if (names.equals("")) {
			return;
		}
		String[] nameArray = names.split(";");
		for (int index = 0; index < nameArray.length; index++) {
			String name = nameArray[index];

			nbNames++;
			name = Standardize.toLowerCase(name);

			Molecule converted = computeMolecule(name);
			if (converted != null) {
				countImported(name, molecule, converted);
				continue;
			}
			if (name.length() > 20) {
				nbLong++;
				continue;
			}
			// SMILES is computed lazily, once per molecule, and only if some name survives the
			// filters above.
			if (smiles == null) {
				smiles = getSmiles(molecule);
				// If the export fails or returns an empty string, every name of this molecule is
				// dropped and no line is written.
				if (smiles == null) {
					return;
				}
				if (smiles.equals("")) {
					return;
				}
			}
			// A name already mapped to the same SMILES is skipped as a duplicate, while a
			// different SMILES is reported but the name is still accepted and the new structure
			// replaces the old one in the map.
			String previousSmiles = (String) nameToStructure.put(name, smiles);
			if (previousSmiles != null) {
				if (previousSmiles.equals(smiles))
					continue;
				System.err.println("Conflicting structures for '" + name + "' :\n" + previousSmiles + "\n"
						+ smiles + "\n");
			}
			if (acceptedNamesString == null)
				acceptedNamesString = name;
			else
				acceptedNamesString += (";" + name);
		}
		System.out.println(nbStructures + " structures\t" + nbSystematic + "/" + nbNames + " systematic\t" + nbDisagree
				+ "/" + nbNames + " disagree\t" + nbLong + " long");

		if (acceptedNamesString == null)
			return;
		out.write(smiles + "\t" + acceptedNamesString + "\n");
		out.flush();
	}

	private static String getSmiles(Molecule molecule) {
		// Atom maps and S-groups are removed before export so that they do not enter the SMILES.
		removeExtraFeatures(molecule);
		molecule.ungroupSgroups();
		try {
			return molecule.exportToFormat("cxsmiles:u-eH");
		} catch (MolExportException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void countImported(String name, Molecule molecule, Molecule converted) {
		// Names whose imported structure matches the input count as systematic; any other
		// successful import counts as disagreeing.
		if (beldetia.marvin.io.formats.name.nameexport.Util.equal(converted, molecule)) {
			nbSystematic++;
			System.out.println("Can import systematically: " + name);
		} else {
			nbDisagree++;
		}
	}

	private static void removeExtraFeatures(Molecule m) {
		for (int i = m.getAtomCount(); --i >= 0;) {
			m.getAtom(i).setAtomMap(0);
		}

	}

	static Molecule computeMolecule(final String name) {
		try {
			// Both an import exception and a failure of the time-limited task give null, which
			// convert treats as "not importable".
			return (Molecule) new TimeLimitedTask(5000, new TimeLimitedTask.Function() {
				public Object run() {
					try {
						return IUPACNameReader.importSystematicName(name);
					} catch (Exception e) {
						// ignore
						return null;
					}
				}
			}).getResult();
		} catch (Exception e) {
			System.out.println("Exception while importing: " + name);
			e.printStackTrace();
			return null;
		}
	}
}
