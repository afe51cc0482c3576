package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * This class provides static methods for IUPAC name recognition.
 * 
 */
public class IUPACNameReader {
	/**
	 * Converts a single token or a list of tokens to a molecule.
     *<P>
     *Example of call from other Java code:
     *<BLOCKQUOTE><PRE>
     *    //direct method call, needs licence
     *    Molecule mol = IUPACNameReader.importName("acetone", "YOUR-LICENSE-KEY");
     *    MolExporter exporter = new MolExporter("smiles");
     *    System.out.println(exporter.export(mol));
     *</PRE></BLOCKQUOTE>
	 * 
	 * @param name name string token or a list of token (divided by ;). 
	 * 			Every item must be either a traditional compound name, 
	 * 			or a systematic IUPAC name.
	 * @param licenseKey a valid string license key for using IUPAC name recognition 
	 * @return The molecule representation of the name
	 * @throws MolFormatException when the name recognition fails
	 * @throws LicenseException when the passed license key parameter is 
	 * null, is no valid license or is expired
	 */
	public static Molecule importName(String name, String licenseKey)
		throws MolFormatException, LicenseException
	{
		// The license is checked before any parsing, so a bad key fails even for an empty name.
		checkLicense(licenseKey);
		// Each ';'-separated part is imported alone and fused into one molecule. Blank parts are
		// skipped, so "a;;b" yields two fragments.
		String[] names = name.split(";");
		Molecule molecule = new Molecule();
		molecule.setDim(0);
		for (int i = 0; i < names.length; ++i) {
			try {
				String caseName = names[i].trim();				
				if (!caseName.equals("")) {
					molecule.fuse(importSingleName(caseName));
				}					
			} catch (MolFormatException ex) {
				throw ex;
			} catch (Throwable t) {
				throw new MolFormatException(t);
			}
		}
		return molecule;
	}
	
	/**
	 * Converts a single token or a list of tokens to a molecule.
     *<P>
     *Example of call from other Java code:
     *<BLOCKQUOTE><PRE>
     *    //through MolImporter.importMol method call:
     *    Molecule mol = MolImporter.importMol("C;CC", "iupac");
     *    MolExporter exporter = new MolExporter("smiles");
     *    System.out.println(exporter.export(mol));
     *</PRE></BLOCKQUOTE>
	 * 
	 * @param name name string token or a list of token (divided by ;). 
	 * 			Every item must be either a traditional compound name, 
	 * 			or a systematic IUPAC name.
	 * @return The molecule representation of the given name
	 * @throws MolFormatException when the name recognition fails
	 * @throws LicenseException
	 */
	public static Molecule importName(String name)
		throws MolFormatException
	{
		// This compiles without declaring LicenseException, so that exception is unchecked and can
		// still propagate from here.
		return importName(name, null);
	}

	/**
	 * This method converts a single IUPAC name to its molecule representation.
	 * It searches the name first in a dictionary where the traditional names
	 * are stored. If it is not found there, then the method continues the
	 * name recognition process with a systematic name recognition.
	 * @param name The name of the molecule
	 * @return The molecule representation of the given name
	 * @throws MolFormatException
	 */
	public static Molecule importSingleName(String name)
		throws MolFormatException
	{
		// A dictionary hit skips systematic parsing entirely.
		Molecule molecule = TraditionalDictionary.find(name);
		return molecule == null ? importSystematicName(name) : molecule;
	}

	/**
	 * This method parses a given string as a systematic IUPAC name and
	 * returns a molecule representation.
	 * @param name The name
	 * @return The molecule structure
	 * @throws MolFormatException
	 */	
	public static Molecule importSystematicName(String name) 
		throws MolFormatException
	{	
		IUPACLexer lex = new IUPACLexer();
		ArrayList tokenList = lex.parseName(name);

		Structure struc = IUPACParserCore.parseTokens(tokenList);
		
        Molecule molecule = struc.getMolecule();
        // Dearomatizes before the flags are cleared below.
        molecule.dearomatize();
		
		// clear aliases and flags of every atom, keeping only charge and chirality
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
        	MolAtom atom = molecule.getAtom(i);
        	atom.setAliasstr(null);
        	// Charge and chirality are read before setFlags(0) so that they can be restored
        	// afterwards.
        	int charge = atom.getCharge();
        	int chirality = molecule.getChirality(i);
        	atom.setFlags(0);
        	atom.setCharge(charge);
        	molecule.setChirality(i, chirality);
        }
        
        // The SMILES round trip rebuilds the molecule, so only what SMILES carries survives.
        String smiles = molecule.toFormat("smiles");
        molecule = MolImporter.importMol(smiles, "smiles");
		return molecule;							
	}
	
	private static void checkLicense(String licCode) throws LicenseException
	{
		LicenseHandler.checkLicense("IUPAC Naming Plugin", licCode);
	}
}
