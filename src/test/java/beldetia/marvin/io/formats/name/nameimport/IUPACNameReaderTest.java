package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IUPACNameReaderTest
{
	private static String unique(Molecule m) throws Exception
	{
		return MolImporter.importMol(m.toFormat("smiles"), "smiles").toFormat("smiles:u");
	}

	private static String unique(String smiles) throws Exception
	{
		return MolImporter.importMol(smiles, "smiles").toFormat("smiles:u");
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		// chains and their suffixes
		"methane|C", "ethanol|CCO", "propan-2-ol|CC(C)O", "2-methylpropane|CC(C)C", "but-2-ene|CC=CC",
		"hex-1-yne|C#CCCCC", "propan-2-one|CC(C)=O", "butanoic acid|CCCC(O)=O", "ethanamine|CCN",
		"butanenitrile|CCCC#N", "tert-butylbenzene|CC(C)(C)c1ccccc1", "N,N-dimethylethanamine|CCN(C)C",
		// chalcogen-replaced acids and a thioperoxol, with the atoms they name; a peroxol right after its parent
		"ethanethioic O-acid|CC(=S)O", "ethanethioic S-acid|CC(=O)S", "ethanedithioic acid|CC(=S)S",
		"ethane-1-SO-thioperoxol|CCSO", "benzeneperoxol|OOc1ccccc1",
		// amine parent after a substituent prefix
		"triethylamine|CCN(CC)CC",
		// rings, fused rings, annulenes
		"chlorobenzene|Clc1ccccc1", "2-chloropyridine|Clc1ccccn1", "naphthalene|c1ccc2ccccc2c1",
		"[18]annulene|C1=CC=CC=CC=CC=CC=CC=CC=CC=C1",
		"3,4-dichloro-1H-isochromen-1-one|O=C1OC(Cl)=C(Cl)c2ccccc12", "1,3-benzodioxole|C1Oc2ccccc2O1",
		"4-methylmorpholine|CN1CCOCC1",
		// benzene parents numbered from their group: substituted, and an ester of benzoic acid
		"4-chlorobenzoic acid|OC(=O)c1ccc(Cl)cc1", "methyl benzoate|COC(=O)c1ccccc1", "4-chloroaniline|Nc1ccc(Cl)cc1",
		"3-nitrotoluene|Cc1cccc(c1)[N+]([O-])=O",
		// indicated hydrogen: given, and the ring's own when none is given
		"1-methyl-1H-pyrrole|Cn1cccc1", "1H-imidazole|c1c[nH]cn1", "indole|c1ccc2[nH]ccc2c1",
		"2H-chromene|C1C=Cc2ccccc2O1",
		// von Baeyer and spiro systems
		"cyclohexanol|OC1CCCCC1", "bicyclo[2.2.1]heptane|C1CC2CCC1C2", "spiro[4.5]decane|C1CCC2(C1)CCCCC2",
		// Hantzsch-Widman rings: unsaturated, saturated, elided ending, indicated hydrogen
		"1,3-oxazole|c1cocn1", "oxolane|C1CCOC1", "oxolan-2-one|O=C1CCCO1", "1,4-dioxane|C1COCCO1",
		"4H-1,3-oxazine|C1C=COC=N1",
		// esters and salts
		"ethyl acetate|CCOC(C)=O", "ethyl butanoate|CCCC(=O)OCC", "sodium acetate|CC(=O)[O-].[Na+]",
		// stereo descriptors
		"(2E)-but-2-ene|C/C=C/C", "(2Z)-but-2-ene|C/C=C\\C", "(2R)-butan-2-ol|C[C@@H](O)CC",
		// traditional names
		"acetone|CC(C)=O", "caffeine|Cn1cnc2c1c(=O)n(C)c(=O)n2C"})
	void importsSingleNames(String name, String smiles) throws Exception
	{
		assertEquals(unique(smiles), unique(IUPACNameReader.importSingleName(name)));
	}

	/** An acetate part without a space attachment point gets the alkyl group on its anionic oxygen. */
	@Test
	void esterOfAcetateWithoutSpaceAttachPoint() throws Exception
	{
		ArrayList tokens = new ArrayList(Arrays.asList(new StructureToken("eth", "CC"), new EndingToken("yl", "|"),
			new Separator(" "), new StructureToken("acetate", "CC(=O)[O-]")));
		assertEquals(unique("CCOC(C)=O"), unique(IUPACParserCore.parseTokens(tokens).getMolecule()));
	}

	@Test
	void unreadableNameIsRefused()
	{
		assertThrows(MolNameFormatException.class, () -> IUPACNameReader.importSystematicName("ethylxyzzy"));
		// a main group the parser cannot build, and a prefix with no locant on a spirobi system
		assertThrows(MolNameFormatException.class, () -> IUPACNameReader.importSystematicName("tert-cyclohexane"));
		assertThrows(MolNameFormatException.class,
			() -> IUPACNameReader.importSystematicName("methyl-1,1'-spirobi[cyclohexane]"));
	}

	/** Each copy of a multiplied prefix keeps the atoms of the first: a hetero chain, an alternating spiro system. */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {"1,2-di(trisilanyl)ethane|Si|6", "1,2-di(spiro[2.2]pentathioxanyl)ethane|S|4"})
	void multipliedPrefixCopiesKeepTheirAtoms(String name, String symbol, int count) throws Exception
	{
		Molecule m = IUPACNameReader.importSingleName(name);
		int n = 0;
		for (int i = 0; i < m.getAtomCount(); i++) {
			n += m.getAtom(i).getSymbol().equals(symbol) ? 1 : 0;
		}
		assertEquals(count, n);
	}

	@Test
	void traditionalDictionaryFindsKnownNamesOnly() throws Exception
	{
		assertEquals(unique("CC(=O)Oc1ccccc1C(O)=O"), unique(TraditionalDictionary.find("Aspirin")));
		assertNull(TraditionalDictionary.find("ethane"));
	}

	@Test
	void licensedImportIsRefused()
	{
		assertThrows(LicenseException.class, () -> IUPACNameReader.importName("ethanol"));
		assertThrows(LicenseException.class, () -> IUPACNameReader.importName("ethanol", "ANY-KEY"));
		assertThrows(MolFormatException.class, () -> MolImporter.importMol("ethanol", "name"));
	}
}
