package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of one structure format, or of every readable format
 * ("ALL_STRUCTURE_FILES"). Files are told by their extension, in any case.
 */
public class MolFileFilter extends FileFilter {
    private static final String ALL = "ALL_STRUCTURE_FILES";

    /** The format, or null for all structure files. */
    private final MFileFormat format;

    /**
     * @param name a format name or "ALL_STRUCTURE_FILES"
     */
    public MolFileFilter(String name) {
        this(ALL.equals(name) ? null : MFileFormatUtil.getFormat(name));
    }

    public MolFileFilter(MFileFormat format) {
        this.format = format == MFileFormat.ALL_STRUCTURE_FILES ? null : format;
    }

    /**
     * The format name, or "ALL_STRUCTURE_FILES".
     */
    public String getFormat() {
        return (format == null) ? ALL : format.getName();
    }

    /**
     * The default extension of the format without the dot, or null for all structure files.
     */
    public String getExtension() {
        return (format == null) ? null : format.getExtensions()[0];
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String ext = MFileFormatUtil.getFileExtensionLC(f);
        if (ext == null) {
            return false;
        }
        if (format == null) {
            String fmt = MFileFormatUtil.getMostLikelyMolFormat("." + ext);
            return fmt != null && MFileFormatUtil.getFormat(fmt).isFlagSet(MFileFormat.IMPORT);
        }
        String[] exts = format.getExtensions();
        for (int i = 0; i < exts.length; i++) {
            if (exts[i].equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /** Filters of the same format are equal: the file chooser lists one of them. */
    public boolean equals(Object o) {
        return o instanceof MolFileFilter && ((MolFileFilter) o).getFormat().equals(getFormat());
    }

    public int hashCode() {
        return getFormat().hashCode();
    }

    public String getDescription() {
        if (format == null) {
            return "All structure files";
        }
        StringBuffer buf = new StringBuffer(format.getDescription()).append(" (");
        String[] exts = format.getExtensions();
        for (int i = 0; i < exts.length; i++) {
            buf.append(i > 0 ? ", *." : "*.").append(exts[i]);
        }
        return buf.append(")").toString();
    }
}
