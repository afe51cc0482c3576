package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

/**
 * A file format: its name, description, file name extensions, flags and the
 * classes that read and write it. The modules are looked up by class name, so
 * a format whose classes are not on the class path stays registered but
 * yields no module.
 */
public class MFileFormat {
    /** The format can be written. */
    public static final long EXPORT = 0x1L;
    /** The format can be read. */
    public static final long IMPORT = 0x2L;
    /** The format holds molecules. */
    public static final long MOL = 0x20L;
    /** The format holds reactions. */
    public static final long RXN = 0x40L;
    /** Not offered in the file dialogs. */
    public static final long HIDDEN = 0x80L;
    /** A file may hold more than one record. */
    public static final long MULTI = 0x800L;
    /** XML based: records are appended inside the root element. */
    public static final long XML = 0x4000L;
    /** Content detection cannot tell this format from another; only the file name can. */
    public static final long UNGUESSABLE = 0x1000000L;

    private static final String CDK_IMPORT = "beldetia.marvin.io.formats.cdk.CdkImport";
    private static final String CDK_EXPORT = "beldetia.marvin.io.formats.cdk.CdkExport";

    public static final MFileFormat MRV = new MFileFormat("mrv", "Marvin Documents",
        new String[] {"mrv"}, EXPORT | IMPORT | MOL | RXN | MULTI | XML,
        "beldetia.marvin.io.formats.cml.MrvImport", "beldetia.marvin.io.formats.cml.MrvExport");
    public static final MFileFormat SMILES = new MFileFormat("smiles", "SMILES",
        new String[] {"smi", "smiles"}, EXPORT | IMPORT | MOL | RXN | MULTI, CDK_IMPORT, CDK_EXPORT);
    public static final MFileFormat CXSMILES = new MFileFormat("cxsmiles", "Extended SMILES",
        new String[] {"cxsmi", "cxsmiles"}, EXPORT | IMPORT | MOL | RXN | MULTI, CDK_IMPORT, CDK_EXPORT);
    public static final MFileFormat SMARTS = new MFileFormat("smarts", "SMARTS",
        new String[] {"sma", "smarts"}, EXPORT | IMPORT | MOL | MULTI | UNGUESSABLE, CDK_IMPORT, CDK_EXPORT);
    public static final MFileFormat PDB = new MFileFormat("pdb", "Protein Data Bank",
        new String[] {"pdb", "ent"}, IMPORT | MOL, CDK_IMPORT, null);
    public static final MFileFormat NAME = new MFileFormat("name", "IUPAC Name",
        new String[] {"name"}, EXPORT | IMPORT | MOL | MULTI | UNGUESSABLE,
        "beldetia.marvin.io.formats.name.NameImport", "beldetia.marvin.io.formats.name.NameExport");
    public static final MFileFormat GZIP = new MFileFormat("gzip", "GZIP compressed files",
        new String[] {"gz"}, IMPORT | HIDDEN, null, null);
    /** Every readable structure format at once: the open dialog's "All structure files" filter. */
    public static final MFileFormat ALL_STRUCTURE_FILES = new MFileFormat("ALL_STRUCTURE_FILES",
        "All structure files", new String[0], IMPORT, null, null);

    /** Every registered format, in the order the file dialogs list them. */
    static final MFileFormat[] ALL = {
        ALL_STRUCTURE_FILES, MRV,
        new MFileFormat("mol", "MDL Molfile", new String[] {"mol", "mdl"},
            EXPORT | IMPORT | MOL, CDK_IMPORT, CDK_EXPORT),
        new MFileFormat("sdf", "MDL SDfile", new String[] {"sdf", "sd"},
            EXPORT | IMPORT | MOL | MULTI, CDK_IMPORT, CDK_EXPORT),
        new MFileFormat("rxn", "MDL Rxnfile", new String[] {"rxn"},
            EXPORT | IMPORT | RXN, CDK_IMPORT, CDK_EXPORT),
        SMILES, CXSMILES, SMARTS, PDB, NAME, GZIP,
        // Image formats: written by the painter's export modules.
        new MFileFormat("png", "PNG image", new String[] {"png"}, EXPORT | MOL | RXN | HIDDEN,
            null, "beldetia.marvin.io.formats.image.PngExport"),
        new MFileFormat("jpeg", "JPEG image", new String[] {"jpg", "jpeg"}, EXPORT | MOL | RXN | HIDDEN,
            null, "beldetia.marvin.io.formats.image.JpegExport"),
        new MFileFormat("emf", "Enhanced Metafile", new String[] {"emf"}, EXPORT | MOL | RXN | HIDDEN,
            null, "beldetia.marvin.io.formats.image.EmfExport"),
    };

    private final String name;
    private final String description;
    private final String[] extensions;
    private final long flags;
    private final String importClass;
    private final String exportClass;

    private MFileFormat(String name, String description, String[] extensions, long flags,
                        String importClass, String exportClass) {
        this.name = name;
        this.description = description;
        this.extensions = extensions;
        this.flags = flags;
        this.importClass = importClass;
        this.exportClass = exportClass;
    }

    public String getName() {
        return name;
    }

    /** Human readable name, e.g. for a file filter. */
    public String getDescription() {
        return description;
    }

    /** File name extensions, lower case without the dot; the first is the default. */
    public String[] getExtensions() {
        return extensions;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isFlagSet(long flag) {
        return (flags & flag) != 0;
    }

    /**
     * Creates a reader of this format.
     * @throws MolFormatException if the format cannot be read
     */
    public MolImportModule createImportModule() throws MolFormatException {
        Object module = newInstance(importClass);
        if (module == null) {
            throw new MolFormatException("Cannot import " + name + " format");
        }
        return (MolImportModule) module;
    }

    /** Creates a writer of this format, or returns null if it cannot be written. */
    MolExportModule createExportModule() {
        return (MolExportModule) newInstance(exportClass);
    }

    private static Object newInstance(String className) {
        try {
            return className == null ? null
                : Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    public String toString() {
        return name;
    }
}
