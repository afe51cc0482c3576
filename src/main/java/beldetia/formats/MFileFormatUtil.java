package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Format look-up: by name, by flags and by file name extension; splitting of
 * "format:options" and "file:format:options" strings.
 */
public class MFileFormatUtil {
    private MFileFormatUtil() {
    }

    /**
     * Returns the formats whose flags give <code>value</code> under
     * <code>mask</code>, only the named one if a name is given.
     */
    public static MFileFormat[] findFormats(String name, long value, long mask) {
        String base = name == null ? null : splitFormatAndOptions(name)[0];
        List<MFileFormat> found = new ArrayList<MFileFormat>();
        for (MFileFormat f : MFileFormat.ALL) {
            if ((f.getFlags() & mask) == value && (base == null || f.getName().equals(base))) {
                found.add(f);
            }
        }
        return found.toArray(new MFileFormat[0]);
    }

    /** The format of a "format" or "format:options" string, or null if unknown. */
    public static MFileFormat getFormat(String fmt) {
        MFileFormat[] f = fmt == null ? new MFileFormat[0] : findFormats(fmt, 0L, 0L);
        return f.length > 0 ? f[0] : null;
    }

    /** True if both are given and name the same format, whatever their options. */
    public static boolean isSubFormatOf(String sub, String fmt) {
        return sub != null && fmt != null
            && splitFormatAndOptions(sub)[0].equals(splitFormatAndOptions(fmt)[0]);
    }

    public static String getFileExtensionLC(File f) {
        return getFileExtensionLC(f.getName());
    }

    /** The lower case extension of a file name without the dot, or null if it has none. */
    public static String getFileExtensionLC(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0 || dot == name.length() - 1) ? null : name.substring(dot + 1).toLowerCase();
    }

    /** The format that a ".ext" extension stands for, or null. */
    public static String getMostLikelyMolFormat(String ext) {
        MFileFormat f = formatOfExtension(ext.startsWith(".") ? ext.substring(1) : ext);
        return f == null ? null : f.getName();
    }

    /**
     * The format of a file whose content cannot tell it (e.g. SMARTS, names),
     * taken from the file name; null for the others.
     */
    public static String getUnguessableFormat(String path) {
        String ext = getFileExtensionLC(path);
        MFileFormat f = ext == null ? null : formatOfExtension(ext);
        return f != null && f.isFlagSet(MFileFormat.UNGUESSABLE) ? f.getName() : null;
    }

    private static MFileFormat formatOfExtension(String ext) {
        for (MFileFormat f : MFileFormat.ALL) {
            for (String e : f.getExtensions()) {
                if (e.equalsIgnoreCase(ext)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Splits "path:format[:options]" into the path and "format[:options]"
     * (null if none). A drive letter colon ("C:\...") is part of the path.
     */
    public static String[] splitFileAndOptions(String path) {
        int from = (path.length() > 2 && path.charAt(1) == ':') ? 2 : 0;
        int i = path.indexOf(':', path.lastIndexOf(File.separatorChar) + 1);
        if (i < from || new File(path).exists()) {
            return new String[] {path, null};
        }
        return new String[] {path.substring(0, i), nullIfEmpty(path.substring(i + 1))};
    }

    /** Splits "format:options" into the format and the options (null if none). */
    public static String[] splitFormatAndOptions(String fmt) {
        int i = fmt.indexOf(':');
        if (i < 0) {
            return new String[] {fmt, null};
        }
        return new String[] {fmt.substring(0, i), nullIfEmpty(fmt.substring(i + 1))};
    }

    private static String nullIfEmpty(String s) {
        return s.length() == 0 ? null : s;
    }

    /**
     * Creates the writer of a format ("format" or "format:options"); the caller
     * opens it. Returns null if the format is unknown or cannot be written.
     */
    public static MolExportModule createExportModule(String fmt) throws MolExportException {
        MFileFormat f = getFormat(fmt);
        try {
            return f == null ? null : f.createExportModule();
        } catch (RuntimeException e) {
            throw new MolExportException("Cannot create the " + fmt + " writer", e);
        }
    }

    /**
     * Writes the molecule as SMILES, or as extended SMILES when plain SMILES
     * would lose something (atom labels, S-groups, radicals).
     * @return {text, format name}, or null if neither can be written
     */
    public static String[] convertToSmilingFormat(Molecule mol) {
        try {
            String cx = mol.exportToFormat("cxsmiles").trim();
            if (cx.indexOf(" |") >= 0) {
                return new String[] {cx, "cxsmiles"};
            }
            return new String[] {mol.exportToFormat("smiles").trim(), "smiles"};
        } catch (MolExportException e) {
            return null;
        }
    }
}
