/*
 * Maps traditional compound names to molecules through a name-to-SMILES table that is read once
 * from a bundled tab-separated resource. The first find loads the table under the class lock. Each
 * lookup then lower-cases the name by Standardize's rules and builds a molecule from the stored
 * SMILES, or returns null when the name is absent.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TraditionalDictionary
{
	/**
	 * Assigned before reading starts, so after the first load it is non-null even when loading
	 * fails, and it keeps the entries read up to the failure.
	 */
	private static HashMap dict = null;
	
	public static Molecule find(String name)
	{
		synchronized (TraditionalDictionary.class) {
			if (dict == null) {
				loadDictionary();
			}
		}
		String lcName = Standardize.toLowerCase(name);
		String smiles = (String) dict.get(lcName);
		return (smiles == null) ? null : beldetia.marvin.io.formats.name.nameexport.Util.moleculeFromSmiles(smiles);
	}
	
	private static synchronized void loadDictionary()
	{
		dict = new HashMap();
		InputStream is = TraditionalDictionary.class.getResourceAsStream("/beldetia/marvin/io/formats/name/nameimport/traditional-dict.smi");
		if ( is == null ) {
			System.err.println("Warning: import dictionary file not found");
			return;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while ( (line = br.readLine()) != null )
				loadDictionaryEntry(line);
		} catch (IOException e) {
			System.err.println("Error while loading import dictionary:");
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Each line is SMILES, a tab, then ;-separated names. A name found on several lines keeps the
	 * last SMILES read, and a line without a tab ends the whole load.
	 */
	private static void loadDictionaryEntry(String line) 
		throws IOException
	{
		int tabPos = line.indexOf('\t');
		if (tabPos == -1) {
			throw new IOException("Badly formated entry: " + line);
		}
		String smiles = line.substring(0, tabPos);
		String namesStr = line.substring(tabPos + 1);
		String[] names = namesStr.split(";");
		for (int i = names.length; --i >= 0; ) {
			String name = names[i];
			dict.put(name, smiles);
		}			
	}
	
	public static void main(String[] args)
	{
		for (int i = 0; i < args.length; ++i)
		{
			String name = args[i];
			Molecule m = find(name);
			if (m != null)
			{
				System.out.println(name + ": " + m.toFormat("cxsmiles"));
			}
		}
	}
}
