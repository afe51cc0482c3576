/*
 * Acts as the clipboard bridge for molecules, both for copying and for pasting. At class load, a
 * static block fills parallel tables that pair each clipboard flavor with a format name, one table
 * for paste and one for copy. Each copy builds a selection that holds its own copy of the molecule
 * and a per-instance set of enabled output flavors, which comes from the copy-option string. Data
 * is produced only when the clipboard asks for a flavor in getTransferData. Pasting tries the
 * input flavors in registration order, turns the first one that yields data into a stream, detects
 * its format and imports it. The editor reaches all of this through the init, copy, paste and
 * pasteString commands of callback.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.PDBReader;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

/**
 * When theMolecule is null the selection behaves exactly like its StringSelection base. In that
 * case every flavor request goes to the string given to the constructor.
 */
public class MolSelection extends StringSelection implements CallbackIface, Transferable, Serializable, CopyOptConstants {
    static final long serialVersionUID = 5956230457792895658L;
    /**
     * inFlavors[i] and inFormats[i] always describe the same input type. Both arrays only grow,
     * through addInType, and their order decides which flavor paste tries first.
     */
    private static DataFlavor[] inFlavors = new DataFlavor[0];
    private static String[] inFormats = new String[0];
    /**
     * These are the parallel output tables, filled by addOutType. outFormatsEnabled in each
     * instance is indexed the same way.
     */
    private static DataFlavor[] outFlavors = new DataFlavor[0];
    private static String[] outFormats = new String[0];
    /**
     * The helper module is loaded lazily and cached here. Access goes through getSel2 under the
     * class lock.
     */
    private static MarvinModule molSelection2 = null;
    private static String mdClsid = null;
    private Molecule theMolecule;
    /**
     * This is true only for selections built by the private constructor during a copy. For those,
     * the text flavors return the string captured at copy time instead of converting again.
     */
    private boolean hasString;
    /**
     * Holds one flag per entry of outFormats. It is rebuilt by initOutFormatsEnabled, which every
     * constructor calls before the selection can be offered.
     */
    private boolean[] outFormatsEnabled = null;
    private MolPainter painter;
    /**
     * Any value above zero turns on the datatransfer log lines.
     */
    private int debug;
    private MolPanel molPanel;

    /**
     * Builds the molfile flavor and chooses a native clipboard name for the current OS. On macOS
     * it swaps in an OS-type flavor created by reflection. It then binds the flavor and the native
     * name to each other in both directions in the default SystemFlavorMap. Reflection lets
     * missing platform classes just fall into the catch, which leaves the plain MIME flavor in
     * place.
     */
    private static DataFlavor registerMdlFlavor() {
        DataFlavor dataFlavor = new DataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
        String nativeName = "MDL_MOL";
        if (Environment.MSWINDOWS) {
            nativeName = "MDLCT";
        } else if (Environment.MACOS) {
            nativeName = "swsC";
        }

        try {
            if (Environment.MACOS) {
                Class cls = Class.forName("com.apple.mrj.MRJOSType");
                Constructor constructor = cls.getConstructor(new Class[]{String.class});
                Object object = constructor.newInstance(new Object[]{"swsC"});
                cls = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
                constructor = cls.getConstructor(new Class[]{Class.forName("com.apple.mrj.MRJOSType"), String.class});
                dataFlavor = (DataFlavor)constructor.newInstance(new Object[]{object, "swsC"});
            }

            Class cls = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Method method = cls.getMethod("getDefaultFlavorMap", (Class[])null);
            Object object = method.invoke(null, (Object[])null);
            method = cls.getMethod("setNativesForFlavor", new Class[]{DataFlavor.class, String[].class});
            Method method2 = cls.getMethod("setFlavorsForNative", new Class[]{String.class, DataFlavor[].class});
            // setNativesForFlavor and setFlavorsForNative replace the existing mappings instead of
            // adding to them. The rxn flavor uses the same native name on Windows and macOS, so
            // the call order in createDefaultTypes decides which flavor that native maps back to.
            method.invoke(object, new Object[]{dataFlavor, new String[]{nativeName}});
            method2.invoke(object, new Object[]{nativeName, new DataFlavor[]{dataFlavor}});
        } catch (Throwable e) {
        }

        return dataFlavor;
    }

    /**
     * Mirrors registerMdlFlavor for reaction files, with its own MIME type and fallback native
     * name.
     */
    private static DataFlavor registerRxnFlavor() {
        DataFlavor dataFlavor = new DataFlavor("chemical/x-mdl-rxn", "RXN Molfile");
        String nativeName = "MDL_RXN";
        if (Environment.MSWINDOWS) {
            nativeName = "MDLCT";
        } else if (Environment.MACOS) {
            nativeName = "swsC";
        }

        try {
            if (Environment.MACOS) {
                Class cls = Class.forName("com.apple.mrj.MRJOSType");
                Constructor constructor = cls.getConstructor(new Class[]{String.class});
                Object object = constructor.newInstance(new Object[]{"swsC"});
                cls = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
                constructor = cls.getConstructor(new Class[]{Class.forName("com.apple.mrj.MRJOSType"), String.class});
                dataFlavor = (DataFlavor)constructor.newInstance(new Object[]{object, "swsC"});
            }

            Class cls = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Method method = cls.getMethod("getDefaultFlavorMap", (Class[])null);
            Object object = method.invoke(null, (Object[])null);
            method = cls.getMethod("setNativesForFlavor", new Class[]{DataFlavor.class, String[].class});
            Method method2 = cls.getMethod("setFlavorsForNative", new Class[]{String.class, DataFlavor[].class});
            method.invoke(object, new Object[]{dataFlavor, new String[]{nativeName}});
            method2.invoke(object, new Object[]{nativeName, new DataFlavor[]{dataFlavor}});
        } catch (Throwable e) {
        }

        return dataFlavor;
    }

    /**
     * Appends one flavor/format pair by copying both arrays into arrays one slot longer. For
     * example, with two entries the new pair lands at index 2. A null flavor adds nothing and
     * returns false. Duplicates are not checked, and the earliest entry wins in later searches.
     */
    private static boolean addInType(DataFlavor dataFlavor, String format) {
        if (dataFlavor != null) {
            int i = inFormats.length;
            String[] formats = new String[i + 1];
            if (i != 0) {
                System.arraycopy(inFormats, 0, formats, 0, i);
            }

            formats[i] = format;
            inFormats = formats;
            DataFlavor[] flavors = new DataFlavor[i + 1];
            if (i != 0) {
                System.arraycopy(inFlavors, 0, flavors, 0, i);
            }

            flavors[i] = dataFlavor;
            inFlavors = flavors;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does the same append for the output tables. arraycopy with a length of 0 copies nothing, so
     * the first call needs no guard.
     */
    private static boolean addOutType(DataFlavor dataFlavor, String format) {
        if (dataFlavor != null) {
            int i = outFormats.length;
            String[] formats = new String[i + 1];
            System.arraycopy(outFormats, 0, formats, 0, i);
            formats[i] = format;
            outFormats = formats;
            DataFlavor[] flavors = new DataFlavor[i + 1];
            System.arraycopy(outFlavors, 0, flavors, 0, i);
            flavors[i] = dataFlavor;
            outFlavors = flavors;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a one-way native name for the flavor without replacing existing mappings. It returns
     * false on a null name or on any reflective failure, so the caller registers the emf output
     * only when this step worked.
     */
    private static boolean registerFlavor(String nativeName, DataFlavor dataFlavor) {
        if (nativeName == null) {
            return false;
        } else {
            try {
                Class cls = Class.forName("java.awt.datatransfer.SystemFlavorMap");
                Method method = cls.getMethod("getDefaultFlavorMap", (Class[])null);
                Object object = method.invoke(null, (Object[])null);
                method = cls.getMethod("addUnencodedNativeForFlavor", new Class[]{DataFlavor.class, String.class});
                method.invoke(object, new Object[]{dataFlavor, nativeName});
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * Starts with an empty base string and no molecule, so until callback stores one, every
     * request is served by StringSelection. The enabled flavors come from the default copy
     * options.
     */
    public MolSelection() {
        super("");
        this.setMol(null);
        this.hasString = false;
        this.initOutFormatsEnabled(UserSettings.getDefaultCopyOpts());
    }

    /**
     * The molecule goes through setMol, so the selection holds its own copy, not the editor's live
     * object.
     */
    public MolSelection(Molecule molecule) throws SecurityException {
        super("");
        this.setMol(molecule);
        this.hasString = false;
        this.initOutFormatsEnabled(UserSettings.getDefaultCopyOpts());
    }

    /**
     * Used only by the copy command. It keeps the molecule it is given without copying it again,
     * because that molecule is already the copy held by the calling selection. It also keeps the
     * converted text, which hasString marks as usable.
     */
    private MolSelection(Molecule molecule, String str, MolPainter molPainter, String copyOpts) throws SecurityException {
        super(str);
        this.theMolecule = molecule;
        this.hasString = true;
        this.painter = molPainter;
        this.initOutFormatsEnabled(copyOpts);
    }

    /**
     * Handles four commands. "init" and "copy" expect [molecule or string, Integer debug,
     * MolPanel, MolPainter], and "copy" also expects an extra option string at index 4. "paste"
     * expects [Integer debug, MolPanel]. "pasteString" takes the panel from index 1 only when none
     * is stored yet. Paste returns the import result, pasteString returns the normalized text, and
     * every other path returns null.
     */
    public Object callback(String command, Object obj) {
        Object[] objs = (Object[])obj;
        if (command.equals("init")) {
            if (objs[0] instanceof Molecule) {
                this.setMol((Molecule)objs[0]);
            } else if (objs[0] instanceof String) {
            }

            this.debug = ((Integer)objs[1]).intValue();
            this.molPanel = (MolPanel)objs[2];
            this.painter = (MolPainter)objs[3];
        } else {
            // Only copy carries the panel at index 2; the other commands carry it at index 1. The
            // panel is looked up only once per selection.
            if (this.molPanel == null) {
                this.molPanel = command.equals("copy") ? (MolPanel)objs[2] : (MolPanel)objs[1];
            }

            // The copy options are read again on every command, so the enabled output flavors
            // follow the panel's current settings and not the defaults chosen in the constructor.
            String copyOpts = this.molPanel.getUserSettings().getCopyOpts();
            this.initOutFormatsEnabled(copyOpts);
            Clipboard clipboard = this.molPanel.getMClipboard();
            if (command.equals("copy")) {
                String molstring = null;
                if (objs[0] instanceof Molecule) {
                    this.setMol((Molecule)objs[0]);
                } else if (objs[0] instanceof String) {
                    molstring = (String)objs[0];
                }

                this.debug = ((Integer)objs[1]).intValue();
                this.molPanel = (MolPanel)objs[2];
                this.painter = (MolPainter)objs[3];
                String extraOpt = (String)objs[4];
                // If conversion throws, this selection is placed on the clipboard as it stands,
                // with its molecule set but no converted text.
                MolSelection molSelection = this;

                String format = this.molPanel.getFormat();
                Molecule molecule = this.theMolecule;

                try {
                    // A string passed in by the caller is used unchanged; conversion happens only
                    // when a Molecule was passed.
                    if (molstring == null) {
                        if (format != null && !format.equals("DEFAULT")) {
                            try {
                                molstring = molecule.toFormat(format);
                            } catch (Throwable e) {
                                // For a format starting with "smiles" whose conversion failed,
                                // convertToSmilingFormat may return a [text, format] pair. format
                                // is then updated, so later messages name the format that was
                                // actually used. If that also yields nothing, the molecule is
                                // written as mrv.
                                if (format.startsWith("smiles")) {
                                    String[] extra = MFileFormatUtil.convertToSmilingFormat(molecule);
                                    if (extra != null) {
                                        molstring = extra[0];
                                        format = extra[1];
                                    }
                                }

                                if (molstring == null) {
                                    format = "mrv";
                                    molstring = molecule.toFormat(format);
                                }
                            }
                        } else if (molstring == null) {
                            // A null or "DEFAULT" panel format always produces mrv text.
                            format = "mrv";
                            molstring = molecule.toFormat(format);
                        }
                    }

                    molSelection = new MolSelection(molecule, molstring, this.painter, copyOpts);
                } catch (SecurityException e) {
                    System.err.println(format + " module cannot be loaded, " + "Java bug 4274061 workaround skipped");
                } catch (Throwable e) {
                    this.molPanel.getErrorDisplay().error("Cannot convert molecule to " + format + "\n," + "Java bug 4274061 workaround skipped", e);
                }

                // The panel passed at index 2 becomes the clipboard owner.
                clipboard.setContents(molSelection, (ClipboardOwner)objs[2]);
                CallbackIface oleCopy = null;
                // The extra OLE copy runs only on Windows and only when the copy options contain
                // "ole". The module is loaded by name, and when it is missing the step is skipped,
                // with a log line only at debug level.
                if (Environment.MSWINDOWS && copyOpts.indexOf("ole") != -1) {
                    oleCopy = (CallbackIface)MarvinModule.load("common.swing.OleCopy", this.molPanel);
                    if (oleCopy != null) {
                        oleCopy.callback("oleToClipboard", new CopyControl(this.theMolecule, this.molPanel, this.painter));
                    } else if (this.debug > 0) {
                        System.err.println("OLE copy is not supported");
                    }
                }
            } else {
                Transferable transferable;
                String data;
                // Paste builds a fresh painter from the panel's shared painter settings. The
                // returned object is whatever moleculeFromTransferable produced, or null when
                // nothing could be read.
                if (command.equals("paste")) {
                    this.debug = ((Integer)objs[0]).intValue();
                    transferable = clipboard.getContents(this);
                    if (this.debug > 0) {
                        log("PASTE: Clipboard \"" + clipboard.getName() + "\" = " + transferable);
                    }

                    this.molPanel = (MolPanel)objs[1];
                    this.painter = new MolPainter(this.molPanel.painterCommon);
                    return moleculeFromTransferable(transferable, this.debug, this.molPanel);
                }

                // Only the plain string flavor is read here. A failure returns null, and on
                // success the text's line breaks are turned into '\n'.
                if (command.equals("pasteString")) {
                    transferable = clipboard.getContents(this);
                    if (this.debug > 0) {
                        log("PASTE: Clipboard \"" + clipboard.getName() + "\" = " + transferable);
                    }

                    try {
                        data = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                    } catch (Exception e) {
                        if (this.debug > 0) {
                            log("       cannot get string flavor: " + e.getMessage());
                        }

                        return null;
                    }

                    return convertToUnix(data);
                }
            }
        }

        return null;
    }

    /**
     * Calls the general reader with pdbForced false, so the PDB reader branch is never taken.
     */
    public static Molecule moleculeFromTransferable(Transferable transferable, int debugLevel, HourglassHandler hourglassHandler) {
        return (Molecule)moleculeFromTransferable(transferable, debugLevel, hourglassHandler, false);
    }

    /**
     * Tries each registered input flavor in order (mrv, mol, rxn, PlainText, String, smiles) until
     * one yields an InputStream. Content that is already a Molecule is returned at once. If no
     * flavor works, the helper module may supply a stream. The stream's format is then detected
     * and it is imported as a molecule. A null transferable returns null.
     */
    public static Object moleculeFromTransferable(Transferable transferable, int debugLevel, HourglassHandler hourglassHandler, boolean pdbForced) {
        String simpleFormat = null;
        String mime = null;
        Object content = null;
        InputStream inputStream = null;
        if (transferable == null) {
            return null;
        } else {
            if (debugLevel > 0) {
                DataFlavor[] flavors = transferable.getTransferDataFlavors();
                if (flavors != null) {
                    log("number of flavors = " + flavors.length);

                    for(int i = 0; i < flavors.length; ++i) {
                        log("    " + flavors[i].getMimeType());
                    }
                } else {
                    log("flavors = null");
                }
            }

            transferable.getTransferDataFlavors();
            int i = 0;

            // The loop stops at the first flavor that produced a stream. simpleFormat then keeps
            // that flavor's format name and is used below as a format hint.
            while(i < inFlavors.length && inputStream == null) {
                simpleFormat = inFormats[i];
                content = null;
                mime = inFlavors[i].getMimeType();
                if (debugLevel > 0) {
                    log(mime);
                }

                try {
                    // UnsupportedFlavorException only means the source lacks this flavor. The
                    // catch logs it and moves on to the next one.
                    content = transferable.getTransferData(inFlavors[i]);
                    String charset = inFlavors[i].getParameter("charset");
                    if (content instanceof InputStream && charset != null) {
                        // text in a stream is in the charset that its flavor names
                        content = new String(((InputStream)content).readAllBytes(), charset);
                    }
                } catch (UnsupportedFlavorException e) {
                    if (debugLevel > 0) {
                        log("    unsupported flavor");
                    }
                } catch (IOException e) {
                    log("I/O error while getting " + mime + ": " + e.getMessage());
                } finally {
                    if (debugLevel > 0) {
                        log("    data = " + content);
                    }

                }

                if (content != null) {
                    if (content instanceof InputStream) {
                        inputStream = (InputStream)content;
                    } else {
                        byte[] bytes;
                        if (content instanceof String) {
                            bytes = ((String)content).getBytes();
                            inputStream = new ByteArrayInputStream(bytes);
                        } else if (content instanceof StringReader) {
                            // the reader holds a URL whose content is read
                            Reader reader = (StringReader)content;

                            try {
                                StringBuffer url = new StringBuffer();

                                int ch;
                                while((ch = reader.read()) != -1) {
                                    url.append((char)ch);
                                }

                                inputStream = (new URL(url.toString())).openConnection().getInputStream();
                            } catch (IOException e) {
                            }
                        } else if (content instanceof byte[]) {
                            bytes = (byte[])content;
                            inputStream = new ByteArrayInputStream(bytes);
                        } else if (content instanceof Molecule) {
                            return content;
                        }
                    }
                }

                ++i;
            }

            // The helper is consulted only when no registered flavor yielded a stream.
            // simpleFormat is cleared, so the format is detected from the content itself.
            MarvinModule marvinModule = getSel2(hourglassHandler);
            if (inputStream == null && marvinModule != null) {
                inputStream = (InputStream)marvinModule.modfunc(transferable);
                simpleFormat = null;
            }

            if (inputStream != null) {
                // mol and rxn data arrive as length-prefixed lines and are rebuilt into plain
                // lines. The three text flavors get no hint, so MolInputStream detects their
                // format. Other names, such as mrv or smiles, are passed through as hints.
                if (simpleFormat != null) {
                    if (!simpleFormat.equals("mol") && !simpleFormat.equals("rxn")) {
                        if (simpleFormat.equals("String") || simpleFormat.equals("PlainText") || simpleFormat.equals("FileList")) {
                            simpleFormat = null;
                        }
                    } else {
                        try {
                            // If the length-prefixed data cannot be rebuilt, the paste is
                            // abandoned and null is returned.
                            byte[] molfile = convertMDLCTtoMolfile(inputStream);
                            inputStream = new ByteArrayInputStream(molfile);
                            simpleFormat = null;
                        } catch (Exception e) {
                            System.err.println("internal error: " + e.getMessage());
                            e.printStackTrace();
                            return null;
                        }
                    }
                }

                try {
                    MolInputStream molInputStream = new MolInputStream(inputStream, simpleFormat);
                    MFileFormat format = MFileFormatUtil.getFormat(molInputStream.getFormat());
                    // The PDB reader, with bond-type fixing and hydrogen settings, is used only
                    // when the caller forces it and the detected format is PDB.
                    if (pdbForced && format == MFileFormat.PDB) {
                        PDBReader pdbReader = new PDBReader();
                        pdbReader.setInput(molInputStream);
                        pdbReader.setFixBondTypes(true);
                        pdbReader.setHydrogenize(39);
                        return pdbReader.read();
                    }

                    // For formats with this flag set, all lines are joined without separators and
                    // then read again under the detected format name. For example, "C\nC" becomes
                    // "CC".
                    if (format.isFlagSet(65536L)) {
                        // join the lines into a single one
                        StringBuffer joined = new StringBuffer();

                        String line;
                        while((line = molInputStream.readLine()) != null) {
                            joined.append(line);
                        }

                        ByteArrayInputStream joinedStream = new ByteArrayInputStream(joined.toString().getBytes());
                        molInputStream = new MolInputStream(joinedStream, format.getName());
                    }

                    MRecordImporter importer = MolLoader.createImporter(molInputStream, null);
                    // Only the NAME format gets this extra importer option.
                    if (format == MFileFormat.NAME) {
                        importer.setOptions("licenseEnvironment=SingleModeLicenseEnvironment");
                    }

                    return importer.readMol((String)null);
                } catch (Exception e) {
                    System.err.println("internal error: cannot recognize clipboard data format");
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            } else if (debugLevel > 0) {
                log("no input stream for data");
            }

            return null;
        }
    }

    /**
     * Returns the format of the first output entry whose flavor equals the argument, or null for a
     * flavor that was never registered.
     */
    private static String findOutFormat(DataFlavor dataFlavor) {
        for(int i = 0; i < outFlavors.length; ++i) {
            if (outFlavors[i].equals(dataFlavor)) {
                return outFormats[i];
            }
        }

        return null;
    }

    /**
     * Text flavors need "text" in the options, the image flavor needs "bitmap" and emf needs
     * "emf"; every other output is always on. The checks are substring tests, so "bitmap,text"
     * enables the image and both text flavors and leaves emf off. copyOpts must not be null.
     */
    private void initOutFormatsEnabled(String copyOpts) {
        this.outFormatsEnabled = new boolean[outFormats.length];

        for(int i = 0; i < this.outFormatsEnabled.length; ++i) {
            if (!outFormats[i].equals("PlainText") && !outFormats[i].equals("String")) {
                if (outFormats[i].equals("image")) {
                    this.outFormatsEnabled[i] = copyOpts.indexOf("bitmap") != -1;
                } else if (outFormats[i].equals("emf")) {
                    this.outFormatsEnabled[i] = copyOpts.indexOf("emf") != -1;
                } else {
                    this.outFormatsEnabled[i] = true;
                }
            } else {
                this.outFormatsEnabled[i] = copyOpts.indexOf("text") != -1;
            }
        }

    }

    /**
     * Lists only the enabled flavors, in registration order. It relies on outFormatsEnabled having
     * the same length as outFormats, which initOutFormatsEnabled guarantees.
     */
    public DataFlavor[] getTransferDataFlavors() {
        Vector vector = new Vector();

        for(int i = 0; i < outFormats.length; ++i) {
            if (this.outFormatsEnabled[i]) {
                vector.add(outFlavors[i]);
            }
        }

        DataFlavor[] dataFlavors = new DataFlavor[vector.size()];
        vector.toArray(dataFlavors);
        return dataFlavors;
    }

    /**
     * A flavor that was never registered reports false. A registered flavor reports its
     * per-instance enabled flag.
     */
    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        String format = findOutFormat(dataFlavor);
        if (format != null) {
            for(int i = 0; i < outFormats.length; ++i) {
                if (outFlavors[i].equals(dataFlavor)) {
                    return this.outFormatsEnabled[i];
                }
            }
        }

        return format != null;
    }

    /**
     * Produces the data only when it is requested. The result is an Image for "image", an export
     * stream for emf and pdf, length-prefixed lines for mol and rxn, bytes for other chemical
     * formats, and text for the String and PlainText flavors. Without a molecule, or for an
     * unknown flavor that the base supports, the StringSelection result is returned.
     */
    public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        Molecule molecule = this.theMolecule;
        if (molecule == null) {
            return super.getTransferData(dataFlavor);
        } else {
            String formatName = findOutFormat(dataFlavor);
            if (this.debug > 0) {
                log("COPY: flavor = " + dataFlavor.getMimeType() + " format = " + formatName);
            }

            if (formatName == null) {
                if (super.isDataFlavorSupported(dataFlavor)) {
                    return super.getTransferData(dataFlavor);
                } else {
                    throw new UnsupportedFlavorException(dataFlavor);
                }
            } else if (!formatName.equals("String") && !formatName.equals("PlainText")) {
                if (formatName.equals("image")) {
                    return this.createImage();
                } else if (!formatName.equals("emf") && !formatName.equals("pdf")) {
                    byte[] bytes;
                    // SMILES goes through the smiles-variant converter, and other formats use
                    // toBinFormat. Any failure leaves bytes null, and the caller then gets an
                    // empty stream rather than an exception.
                    if (!formatName.equals("mol") && !formatName.equals("rxn")) {
                        bytes = null;

                        try {
                            if (formatName.equals("smiles")) {
                                String[] smiles = MFileFormatUtil.convertToSmilingFormat(molecule);
                                if (smiles != null) {
                                    bytes = smiles[0].getBytes();
                                }
                            } else {
                                bytes = molecule.toBinFormat(formatName);
                            }
                        } catch (Throwable e) {
                            System.err.println("Cannot copy molecule in " + formatName + " format");
                        }

                        if (bytes == null) {
                            bytes = new byte[0];
                        }

                        return new ByteArrayInputStream(bytes);
                    } else {
                        String string = molecule.toFormat(formatName);
                        // The molfile or rxn text is split into lines and each line is prefixed
                        // with its length, the inverse of convertMDLCTtoMolfile.
                        byte[] mdlct = convertMolfileToMDLCT(string);
                        return new ByteArrayInputStream(mdlct);
                    }
                } else {
                    return this.createGraphicsStream(formatName);
                }
            } else if (this.hasString) {
                return super.getTransferData(dataFlavor);
            } else {
                String string = null;

                try {
                    // Without captured text, the molecule is written in the format reported by
                    // getInputFormat. When that is null, SMILES is used.
                    String inputFormat = molecule.getInputFormat();
                    if (inputFormat == null) {
                        inputFormat = "smiles";
                    }

                    if (inputFormat.equals("smiles")) {
                        String[] smiles = MFileFormatUtil.convertToSmilingFormat(molecule);
                        if (smiles != null) {
                            string = smiles[0];
                        }
                    } else {
                        string = molecule.toFormat(inputFormat);
                    }

                    // When the conversion gives no text, the requester gets null instead of an
                    // empty value.
                    if (string == null) {
                        return null;
                    }
                } catch (SecurityException e) {
                    this.molPanel.getErrorDisplay().error("SMILES module cannot be loaded", e);
                    return null;
                } catch (Throwable e) {
                    this.molPanel.getErrorDisplay().error("Cannot convert molecule to SMILES", e);
                    return null;
                }

                // The String flavor returns the text itself. PlainText returns its bytes in the
                // platform default charset.
                if (formatName.equals("String")) {
                    return string;
                } else {
                    byte[] bytes = string != null ? string.getBytes() : new byte[0];
                    return new ByteArrayInputStream(bytes);
                }
            }
        }
    }

    /**
     * Replaces every literal occurrence of target, with no regex involved. For "x<y" with target
     * "<", j is 1, so "x" and "&lt;" are appended and i becomes 2; the next search finds nothing
     * and "y" is appended, giving "x&lt;y". target must be non-empty, because an empty target
     * never moves i forward.
     */
    private static String replaceString(String text, String target, String replacement) {
        int i = 0;
        StringBuffer stringBuffer = new StringBuffer();

        int j;
        for(j = 0; (j = text.indexOf(target, i)) >= 0; i = j + target.length()) {
            if (j > i) {
                stringBuffer.append(text.substring(i, j));
            }

            stringBuffer.append(replacement);
        }

        if (text.length() > i) {
            stringBuffer.append(text.substring(i, text.length()));
        }

        return stringBuffer.toString();
    }

    private String encodeMol(Molecule molecule) {
        String string = molecule.toFormat("mrv");
        string = replaceString(string, "<", "&lt;");
        string = replaceString(string, ">", "&gt;");
        string = replaceString(string, "\"", "&quot;");
        string = replaceString(string, "\n", "&#10;");
        return string;
    }

    /**
     * Draws the molecule into an in-memory image sized to its bounds. A new painter shares the
     * current painter settings, rotation and scale, with the transform's own scale reset to 1.0.
     * The image is created by the dynamically loaded module, and the whole document is painted
     * when the molecule belongs to one.
     */
    private Image createImage() {
        Molecule molecule = this.theMolecule;
        MolPainter molPainter = new MolPainter(this.painter.getCommon());
        CTransform3D cTransform3D = this.painter.getRTransform();
        cTransform3D.setScale(1.0D);
        molPainter.setRTransform(cTransform3D);
        double scale = this.painter.getScale();
        molPainter.setScale(scale);
        molPainter.setCentralized(true);
        molPainter.setBoundsFor(molecule, false);
        Molecule[] molecules = new Molecule[]{molecule};
        Rectangle rectangle = molPainter.getBoundsFor(molecules, scale);
        Dimension dimension = new Dimension(rectangle.width, rectangle.height);
        molPainter.setScreen(dimension);
        CallbackIface callbackIface = (CallbackIface)MarvinModule.load("CreateImage", this.molPanel);
        Object[] args = new Object[]{
                dimension,
                new Integer(molPainter.getCommon().getBackground().getRGB())
        };
        // The image module receives a null command and the arguments [Dimension, Integer
        // background RGB], and it must return an Image.
        Image image = (Image)callbackIface.callback(null, args);
        Graphics2D graphics2D = (Graphics2D)image.getGraphics();
        MDocument mDocument = molecule.getDocument();
        if (mDocument != null) {
            molPainter.paintDocument(graphics2D, mDocument, null);
        } else {
            molPainter.paintMolecule(graphics2D, molecule);
        }

        return image;
    }

    /**
     * Renders the molecule through the export module for the given format and returns the exported
     * bytes as a stream. It returns null when the module cannot be created or exports nothing. The
     * size and transform are set up the same way as in createImage.
     */
    private ByteArrayInputStream createGraphicsStream(String format) {
        Molecule molecule = this.theMolecule;
        MolPainter painter;
        // For emf with a rendering style above sticks, the drawing uses a new MolPainterCommon
        // built from the current one. It is set to sticks for one particular style value and to
        // wireframe for all others, so the shown painter's style setting is not changed.
        if (format.equals("emf") && this.painter.getCommon().getRenderingStyle() > MolPainterCommon.STICKS) {
            painter = new MolPainter(new MolPainterCommon(this.painter.getCommon()));
            if (this.painter.getCommon().getRenderingStyle() == 393216) {
                painter.getCommon().setRendering("sticks");
            } else {
                painter.getCommon().setRendering("wireframe");
            }
        } else {
            painter = new MolPainter(this.painter.getCommon());
        }

        CTransform3D cTransform3D = this.painter.getRTransform();
        cTransform3D.setScale(1.0D);
        painter.setRTransform(cTransform3D);
        double scale = this.painter.getScale();
        painter.setScale(scale);
        painter.setCentralized(true);
        painter.setBoundsFor(molecule, false);
        Molecule[] molecules = new Molecule[]{molecule};
        Rectangle rectangle = painter.getBoundsFor(molecules, scale);
        Dimension dimension = new Dimension(rectangle.width, rectangle.height);
        painter.setScreen(dimension);
        CallbackIface callbackIface = null;

        // A module that fails to load is treated like a missing one, and the method returns null.
        try {
            callbackIface = (CallbackIface) MFileFormatUtil.createExportModule(format);
        } catch (MolExportException e) {
        }

        if (callbackIface == null) {
            return null;
        } else {
            ExportGraphics exportGraphics = new ExportGraphics(dimension, painter.getCommon().getBackground());
            Graphics2D graphics2D = exportGraphics.getGraphics2D(callbackIface);
            MDocument mDocument = molecule.getDocument();
            if (mDocument != null) {
                painter.paintDocument(graphics2D, mDocument, null);
            } else {
                painter.paintMolecule(graphics2D, molecule);
            }

            Object[] args = new Object[]{exportGraphics};
            // The export module is called only after painting into the graphics it supplied.
            // "doExportImage" must return the finished bytes, or null.
            Object obj = callbackIface.callback("doExportImage", args);
            if (obj != null) {
                return new ByteArrayInputStream((byte[])obj);
            } else {
                return null;
            }
        }
    }

    // MDLCT: each line is preceded by a single length byte
    public static byte[] convertMDLCTtoMolfile(InputStream inputStream) throws IOException {
        // read() returns a length from 0 to 255, so a 256-byte buffer holds any line. readNBytes
        // may return fewer bytes at end of stream, and only those are written. For example,
        // [3,'a','b','c',1,'d'] becomes "abc\nd\n".
        byte[] bytes = new byte[256];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        while((i = inputStream.read()) != -1) {
            int n = inputStream.readNBytes(bytes, 0, i);
            byteArrayOutputStream.write(bytes, 0, n);
            byteArrayOutputStream.write('\n');
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Turns text into lines each prefixed with its length. For example, "ab\r\nc" becomes
     * [2,'a','b',1,'c']. A pair of identical breaks such as "\n\n" counts as two breaks and so
     * produces an empty line of length 0.
     */
    public static byte[] convertMolfileToMDLCT(String str) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = 0;

        for(int j = 0; j < str.length(); ++j) {
            char c = str.charAt(j);
            if (c == '\n' || c == '\r') {
                byteArrayOutputStream.write(j - i);

                for(int k = i; k < j; ++k) {
                    byteArrayOutputStream.write(str.charAt(k));
                }

                // treat a CR LF or LF CR pair as one line break
                if (j < str.length() - 1) {
                    char ch = str.charAt(j + 1);
                    if (ch == '\n' || ch == '\r') {
                        if (ch != c) {
                            ++j;
                        }
                    }
                }

                i = j + 1;
            }
        }

        // Text after the last line break is still written as a final line, with its own length
        // byte.
        if (i < str.length()) {
            byteArrayOutputStream.write(str.length() - i);

            for(int k = i; k < str.length(); ++k) {
                byteArrayOutputStream.write(str.charAt(k));
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Loads the helper module once under the class lock, and skips loading when java.version
     * starts with "1.1". A load that returns null is attempted again on the next call, because the
     * field stays null.
     */
    private static MarvinModule getSel2(HourglassHandler hourglassHandler) {
        synchronized(MolSelection.class) {
            if (molSelection2 == null && !System.getProperty("java.version").startsWith("1.1")) {
                molSelection2 = (MarvinModule) MarvinModule.load("common.MolSelection2", hourglassHandler);
            }

            return molSelection2;
        }
    }

    /**
     * Stores the value returned by cloneMainMolecule when the molecule belongs to a document, and
     * cloneMolecule otherwise, rather than the argument itself. A null argument clears the stored
     * molecule.
     */
    private void setMol(Molecule molecule) {
        if (molecule == null) {
            this.theMolecule = null;
        } else {
            MDocument mDocument = molecule.getDocument();
            if (mDocument != null) {
                this.theMolecule = mDocument.cloneMainMolecule();
            } else {
                this.theMolecule = molecule.cloneMolecule();
            }
        }

    }

    /**
     * Detects the line-break style and replaces every break of that style with '\n'. For example,
     * "a\r\nb\r\n" becomes "a\nb\n". With CR-only style, a trailing "\n" or "\n\r" is dropped
     * first, so "a\rb\n" becomes "a\nb". Text with no breaks is returned unchanged.
     */
    private static String convertToUnix(String str) {
        String endOfLine = getEOL(str);
        if (endOfLine.equals("\r")) {
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            } else if (str.endsWith("\n\r")) {
                str = str.substring(0, str.length() - 2);
            }
        }

        StringBuffer stringBuffer = new StringBuffer();
        int startPos = 0;

        while(startPos < str.length()) {
            int index = str.indexOf(endOfLine, startPos);
            if (index >= 0) {
                if (index > startPos) {
                    stringBuffer.append(str.substring(startPos, index));
                }

                stringBuffer.append('\n');
                startPos = index + endOfLine.length();
            } else {
                stringBuffer.append(str.substring(startPos));
                startPos = str.length();
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Decides the line-break style from the first LF and the first CR. Adjacent CR LF gives "\r\n"
     * and adjacent LF CR gives "\n\r". Otherwise the character that comes first wins, and text
     * with no break at all gives "\r".
     */
    private static String getEOL(String str) {
        int lf = str.indexOf('\n');
        int cr = str.indexOf('\r');
        if (lf >= 0 && cr >= 0) {
            if (lf == cr + 1) {
                return "\r\n";
            } else {
                return cr == lf + 1 ? "\n\r" : (lf > cr ? "\r" : "\n");
            }
        } else if (lf >= 0) {
            return "\n";
        } else {
            return "\r";
        }
    }

    /**
     * All logging goes to stderr with a fixed "datatransfer" prefix.
     */
    private static void log(String str) {
        System.err.println("datatransfer: " + str);
    }

    static {
        // Runs once at class load, so the flavor tables are filled before any constructor calls
        // initOutFormatsEnabled.
        createDefaultTypes();
    }

    /**
     * Registers the flavors in the order that sets paste priority and the order of
     * getTransferDataFlavors. mrv, mol, rxn, PlainText, String and smiles work in both directions.
     * emf and image are output only and are added only when image copy is enabled. emf also needs
     * Windows and a successful native registration.
     */
    private static void createDefaultTypes() {
        DataFlavor fmtDF = new DataFlavor("chemical/x-beldetia-marvinfile", "Marvin Document");
        String fmtStr = "mrv";
        addInType(fmtDF, fmtStr);
        addOutType(fmtDF, fmtStr);
        fmtDF = registerMdlFlavor();
        fmtStr = "mol";
        addInType(fmtDF, fmtStr);
        addOutType(fmtDF, fmtStr);
        fmtDF = registerRxnFlavor();
        fmtStr = "rxn";
        addInType(fmtDF, fmtStr);
        addOutType(fmtDF, fmtStr);
        if (Environment.IMAGECOPY_ENABLED) {
            // The emf flavor is created inside the condition and is added only when registerFlavor
            // returns true.
            if (Environment.MSWINDOWS && registerFlavor("ENHMETAFILE", fmtDF = new DataFlavor("image/emf", "Enhanced Meta File"))) {
                addOutType(fmtDF, "emf");
            }

            addOutType(fmtDF = new DataFlavor("image/x-java-image; class=java.awt.Image", "Image"), "image");
        }

        fmtDF = new DataFlavor("text/plain; charset=unicode; class=java.io.InputStream", "Plain Text");
        fmtStr = "PlainText";
        addInType(fmtDF, fmtStr);
        addOutType(fmtDF, "PlainText");
        fmtDF = DataFlavor.stringFlavor;
        fmtStr = "String";
        addInType(fmtDF, fmtStr);
        addOutType(fmtDF, "String");
        fmtDF = new DataFlavor("chemical/x-daylight-smiles", "SMILES");
        fmtStr = "smiles";
        addInType(fmtDF, fmtStr);
        addOutType(fmtDF, fmtStr);
    }
}
