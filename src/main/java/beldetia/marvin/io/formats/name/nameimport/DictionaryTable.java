/*
 * Builds an in-memory name-to-SMILES dictionary from pairs of bundled resource tables. Each table
 * is a tab-separated text resource that maps a key to a value. For each pair, the names table and
 * the structures table are read into temporary maps and joined on their shared key. The joined
 * names are then expanded at '@' and stored as keys of this table, with the SMILES as values.
 */
package beldetia.marvin.io.formats.name.nameimport;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

public class DictionaryTable
extends Hashtable {
    private static final long serialVersionUID = 5594114316379419795L;

    /**
     * 
     * @param namesFiles
     *            resource roots of the name tables
     * @param structureFiles
     *            resource roots of the structure tables, one for each names file
     */
    public DictionaryTable(String[] namesFiles, String[] structureFiles) {
        try {
            // An I/O failure only prints its stack trace, leaving the dictionary with whatever
            // pairs were loaded before the failure.
            init(namesFiles, structureFiles);
        } catch (IOException x) {
            x.printStackTrace();
        }
    }

    public void init(String namesFile, String structureFile)
    throws FileNotFoundException, IOException {
        Hashtable nameTable = new Hashtable();
        Hashtable smilesTable = new Hashtable();
        fillFromFile(namesFile, nameTable);
        fillFromFile(structureFile, smilesTable);
        // The structures table drives the join, so a key present only in the names table adds no
        // entry.
        Enumeration e = smilesTable.keys();
        String inchi;
        while (e.hasMoreElements()) {
            inchi = (String) e.nextElement();
            putIntoDictionary(
                    (String) nameTable.get(inchi),
                    (String) smilesTable.get(inchi));
        }
    }

    public void init(String[] namesFiles, String[] structureFiles)
    throws FileNotFoundException, IOException {
        // structureFiles must be at least as long as namesFiles, because the arrays are paired by
        // index.
        for(int i=0; i<namesFiles.length; i++) {
            Hashtable nameTable = new Hashtable();
            Hashtable smilesTable = new Hashtable();
            fillFromFile(namesFiles[i], nameTable);
            fillFromFile(structureFiles[i],smilesTable);
            Enumeration e = smilesTable.keys();
            String inchi;
            while (e.hasMoreElements()) {
                inchi = (String) e.nextElement();
                putIntoDictionary(
                        (String) nameTable.get(inchi),
                        (String) smilesTable.get(inchi)
                );
            }
        }
    }

    /**
     * Puts (name -> smiles) into the dictionary. The name is split at '@':
     * the first part is put in as it is, and each further part is appended
     * to the first part and put in with the same smiles.
     */
    private void putIntoDictionary(String name, String smiles) {
        // For "ethan@ol@al" the keys "ethan", "ethanol" and "ethanal" are put in, all with the
        // same SMILES.
        String[] tokens = name.split("@");
        // A later put with the same key, from this file or a later file, replaces the earlier
        // SMILES.
        put(tokens[0], smiles);
        if (tokens.length > 1) {
            for (int i = 1; i < tokens.length; i++) {
                put(tokens[0] + tokens[i], smiles);
            }
        }
    }

    private void fillFromFile(String filename, Hashtable ht) throws IOException {
        String smi = filename + ".smi";
        String txt = filename + ".txt";
        String zip = filename + ".zip";
        String s;

        // The lookup order is .smi, then .txt, then .zip; the first resource found is the only one
        // read.
        InputStream is = getClass().getResourceAsStream(smi);
        if (is == null) {
            is = getClass().getResourceAsStream(txt);
        }
        if (is != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        is));
                s = "";
                while (s != null) {
                    s = br.readLine();
                    // Blank lines and lines starting with '#' are skipped; the first tab-separated
                    // field becomes the key and the second the value.
                    if (s != null && !s.equals("") && !s.startsWith("#")) {
                        String t[] = s.split("\t");

                        ht.put(t[0], t[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            is.close();
        } else {
            is = getClass().getResourceAsStream(zip);
            if (is != null) {
                ZipInputStream zis = new ZipInputStream(is);

                // Only the first entry of the zip archive is read.
                zis.getNextEntry();

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        zis));
                s = "";
                while (s != null) {
                    s = br.readLine();
                    if (s != null && !s.equals("") && !s.startsWith("#")) {
                        String t[] = s.split("\t");

                        ht.put(t[0], t[1]);
                    }
                }
                zis.close();
                is.close();
            } else {
                // Raised only when none of the three resources exists.
                throw new IOException("Dictionary file not found: " + filename);
            }
        }
    }

}
