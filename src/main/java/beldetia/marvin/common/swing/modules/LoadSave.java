/*
 * Runs the open, save, save-as and multi-structure save commands of a molecule panel through file
 * chooser and confirmation dialogs. A command arrives via callback("setCommand") as an Object[]
 * read through the I_ indices. In threaded mode a one-shot Swing Timer hands it to
 * actionPerformed, which shows the dialogs. A child LoadSave, built from a copy of the parent's
 * fields, then does the reading or writing on its own thread in run(). After a successful open or
 * save-as, the child queues itself on the event thread with secondRun set, copies its results into
 * the parent and notifies the panel. Saving converts the molecule into header, body and footer
 * strings first, then recreates the file, appends to it or replaces one record, depending on the
 * chosen mode.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Opens or saves files.
 */
public
class LoadSave extends LoadSaveBase implements CallbackIface,
                                               ActionListener, Runnable {
    /**
     * Results of prepareSaving and confirmOverwrite, consumed by save(). The save-as loops show
     * the chooser again while the mode is SAVE_NO and stop on SAVE_CANCEL.
     */
    private static final int SAVE_CANCEL     = 0;
    private static final int SAVE_NO         = 1;
    private static final int SAVE_OVERWRITE  = 2;
    private static final int SAVE_RECREATE   = 3;
    private static final int SAVE_APPEND     = 4;

    /**
     * Line break used by appendToXml and sdfOverwrite when the target file contains no line break
     * of its own.
     */
    private static final String SYSTEM_EOL =
        System.getProperty("line.separator");
    /**
     * Positions in the command array: the file to open, a format, the command name ("open",
     * "save", "saveAs", "saveAll" or "saveMore"), the molecule, and the molecule count read by
     * saveAll and saveMore.
     */
    protected static final int I_FILE = 0;
    protected static final int I_FMT  = 1;
    protected static final int I_CMD  = 2;
    protected static final int I_MOL  = 3;
    protected static final int I_MOLCOUNT = 4;


    /**
     * Shared by reference with child instances; the second phase of run() writes the child's copy
     * back into the parent.
     */
    protected Object[] command;
    /**
     * Set only by the thread constructor; the second phase of run() publishes results into it.
     */
    private LoadSave parent = null;
    /**
     * False while the background work runs; it is set true just before queuing this object on the
     * event thread, so the next run() call only publishes results.
     */
    private boolean secondRun = false;
    /**
     * Zero-based index of the record last loaded by open. It is offered as the default when a
     * "save" overwrites one record of a multi-record file.
     */
    private int importedMoleculeIndex = -1;
    private File moleculeFile = null;
    private File cwd = null;
    /**
     * Current format name. open and examine reassign it from what the readers recognize, saveAs
     * from the chosen filter or extension, and prepareSaving from the molecule's input format when
     * it is null.
     */
    private String format = null;
    private Molecule molecule = null;
    private boolean moleculeIsReaction = false;
    /**
     * True for saveAll and saveMore. In that case run() passes the writing to the panel, and
     * saveAs only checks whether the file exists instead of converting.
     */
    private boolean saveMoreMols = false;
    /**
     * When false, save commands run synchronously on the caller's thread and run() is called
     * directly.
     */
    private boolean inNewThread = true;
    /**
     * Header, body and footer text produced by prepareSaving and combined by save(). saveAs clears
     * them after each attempt, once any child has copied them.
     */
    private String moleculeHeaderStr = null;
    private String moleculeStr = null;
    private String moleculeFooterStr = null;
    private int saveMode = SAVE_CANCEL;
    private int debug = 0;
    /**
     * Sorted, zero-based indices of the molecules picked for saveMore; null means no selection or
     * a cancelled dialog.
     */
    private int[] icells = null;

    /* Default constructor
    */
    public LoadSave() {
        // The starting directory is the user's home on macOS when a code base is set, and the
        // process's working directory otherwise. A SecurityException leaves cwd null, so the
        // chooser opens in its own default directory.
        try {
            if (Environment.MACOS &&
                (Environment.getCodeBase() != null))
                cwd = new File(
                System.getProperty("user.home")
                );
            else
                cwd = new File(
                System.getProperty("user.dir")
                );
        }
        catch (SecurityException exc) {
            // signed applet?
        }
    }

    /* Constructor called by a new thread.
    */
    private LoadSave(LoadSave parent, File file) {
        // Copies every field that run(), open() and save() read, so the parent can take the next
        // command while this instance works. The icells array itself is shared with the parent.
        super();
        this.parent = parent;
        molPanel = parent.molPanel;
        debug = parent.debug;
        moleculeFile = file;
        // cwd is derived from the target file's directory rather than copied from the parent.
        setCwd(file);
        format = parent.format;
        command = parent.command;
        molecule = parent.molecule;
        moleculeIsReaction = parent.moleculeIsReaction;
        saveMoreMols = parent.saveMoreMols;
        icells = parent.icells;//FIXME: shallow copy
        moleculeHeaderStr = parent.moleculeHeaderStr;
        moleculeStr = parent.moleculeStr;
        moleculeFooterStr = parent.moleculeFooterStr;
        importedMoleculeIndex = parent.importedMoleculeIndex;
        saveMode = parent.saveMode;
        (new Thread(this)).start();
    }

    /**
     * Implementation of the <code>beldetia.marvin.util.CallbackIface</code>.
     * @param msg The message string.
     * @param o The message object.
     */
    public Object callback(String msg, Object o) {
        // Dispatches on the message string. The "get" messages return a value; every other branch
        // returns null. The panel's debug level is fetched when the panel is set and is 0 without
        // a panel.
        if (msg.equals("setMolPanel")) {
            molPanel = (MolPanel)o;
            if (molPanel != null) {
                debug = ((Integer)molPanel.callback("getDebug", null)).
                intValue();
            }
            else
                debug = 0;
        }
        else if (msg.equals("setFile")) {
            File f = (File)o;
            // A directory is never kept as the molecule file; setCwd still records it as the
            // working directory.
            moleculeFile = (f != null && f.isDirectory()) ? null : f;
            setCwd(f);
        }
        else if (msg.equals("setInNewThread")) {
            inNewThread = ((Boolean)o).booleanValue();
        }
        else if (msg.equals("getFile")) {
            return moleculeFile;
        }
        else if (msg.equals("getCwd")) {
            return cwd;
        }
        else if (msg.equals("setCwd")) {
            File f = (File)o;
            // For a directory, the null set here is replaced by setCwd with the directory itself.
            // For a plain file, setCwd replaces it with the file's parent, unless the path has no
            // parent.
            cwd = (f != null && f.isDirectory()) ? null : f;
            setCwd(f);
        }
        else if (msg.equals("getMol")) {
            return molecule;
        }
        else if (msg.equals("setCommand")) {
            command = (Object[])o;
            // In threaded mode the command waits 20 ms on a non-repeating Timer, so
            // actionPerformed handles it on the event thread after this call returns. Synchronous
            // mode handles only "save" and "saveAs"; any other command does nothing here.
            if (inNewThread) {
                Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            }
            else {
                if (command[I_CMD].equals("saveAs")) {
                    saveAsPerformed(command);
                }
                else if (command[I_CMD].equals("save")) {
                    savePerformed(command);
                }
            }
        }
        else if (msg.equals("simpleWrite")) {
            // The array holds the target file, the text to write and an append flag.
            Object[] param = (Object[])o;
            this.simpleWrite((File)param[0],
                             (String)param[1],
                             ((Boolean)param[2]).booleanValue());
        }
        return null;
    }

    protected JFileChooser makeChooser(boolean write,
                                       int numMol) {
        // Write mode selects the default file and adds ExtensionHandler to keep the typed
        // extension in step with the filter; read mode adds a preview accessory.
        JFileChooser fc = (cwd != null) ?
            new JFileChooser(cwd) : new JFileChooser();
        fc.putClientProperty("FileChooser.readOnly", Boolean.TRUE);
        // Fills the filters and returns the suggested file name, which may carry an extension
        // renamed for a reaction.
        File defaultFile = initFilters(fc, write, numMol);

        if ((defaultFile != null) && write) {
            fc.setSelectedFile(defaultFile);
        }
        if (!write) {
            fc.setAccessory(new MoleculeViewAccessory(fc));
        }
        if(write){
            fc.addPropertyChangeListener(new ExtensionHandler());
        }
        return fc;
    }

    /* Initialize the <code>FileFilter</code>s of the
       <code>JFileChooser</code>.
       Returns a default file name.
    */
    private File initFilters(JFileChooser fc,
                             boolean write,
                             int numMol) {

        // Picks which formats become filters. Example: saving a reaction with numMol 3 gives RXN |
        // EXPORT | MULTI, while opening uses IMPORT alone.
        long includemask = 0L;
        if (write) {
            includemask |= moleculeIsReaction ?
                MFileFormat.RXN : MFileFormat.MOL;
            includemask |= MFileFormat.EXPORT;
            if (numMol > 1) {
                includemask |= MFileFormat.MULTI;
            }
        }
        else {
            includemask |= MFileFormat.IMPORT;
        }
        //All files file filter with no description (The only accepted
        //will be AcceptAllFileFilter)
        FileFilter acceptAllFileFilter = fc.getAcceptAllFileFilter();

        // Switches the remembered format between its molecule and reaction forms. Example: format
        // "sdf" with a reaction gives "rdf", and a default file "a.sdf" loses its last three
        // characters and becomes "a.rdf".
        String fmt = format;
        String defFmt = molPanel.getUserSettings().getDefaultSaveFormat();
        File defFile = moleculeFile;
        if (fmt != null) {
            String newFmt = changeFormat(fmt, moleculeIsReaction);
            if (!newFmt.equals(fmt)) {
                String path = (defFile != null) ? defFile.getPath() : "";
                if (path.endsWith("." + fmt)) {
                    defFile = new File(path.substring(0, path.length() -
                                                     fmt.length()) + newFmt);
                }
                fmt = newFmt;
            }
        }
        String molInpFmt = (molecule != null) ?
            molecule.getInputFormat() : null;

        fc.resetChoosableFileFilters();

        //Adding 'known formats'
        if (!write) {
            // Only the open dialog offers the combined structure filter and the gzip filter,
            // listed ahead of the per-format ones.
            fc.addChoosableFileFilter(new MolFileFilter("ALL_STRUCTURE_FILES"));
            fc.addChoosableFileFilter(new MolFileFilter(MFileFormat.GZIP));
        }
        // Each format returned here gets its own MolFileFilter.
        MFileFormat[] fmts =
            MFileFormatUtil.findFormats(null, includemask,
                                        includemask |
                                        MFileFormat.HIDDEN |
                                        0x100L
                                        );
        boolean fmtFound = false;
        for(int i=0;i<fmts.length;i++){
            MolFileFilter filter = new MolFileFilter(fmts[i]);
            String fileFilterFormatName = filter.getFormat();
            // The InChI filter is left out when Environment.UNTRUSTED is set.
            if (fileFilterFormatName.equals("inchi") && Environment.UNTRUSTED) {
               continue;
            }
            fc.addChoosableFileFilter(filter);
            // The first filter meeting any of four tests becomes the initial selection. The tests
            // are: the remembered format is a subformat of the filter's; writing with no format
            // and the filter is the user's default save format; opening with no format and the
            // filter is the combined one; writing and the filter is a subformat of both the format
            // and the molecule's input format. If none match, the accept-all filter stays
            // selected.
            if (!fmtFound &&
                ((fmt != null &&
                  MFileFormatUtil.isSubFormatOf(fmt, fileFilterFormatName)) ||
                 (write && fmt == null && fileFilterFormatName.equals(defFmt)) ||
                 (!write && fmt == null &&
                  fileFilterFormatName.equals("ALL_STRUCTURE_FILES")) ||
                 (write && (MFileFormatUtil.isSubFormatOf(fileFilterFormatName, fmt) &&
                            MFileFormatUtil.isSubFormatOf(fileFilterFormatName, molInpFmt)))
                 )
                ) {
                fmtFound = true;
                acceptAllFileFilter = filter;
            }
        }

        // In the save dialog the accept-all filter is removed, so a specific format is always
        // chosen there. Any Throwable from that call is ignored, so the chooser is still returned.
        fc.setFileFilter(acceptAllFileFilter);
        try{
            if(write)
                fc.setAcceptAllFileFilterUsed(false);
        }
        catch(Throwable extc) {}
        return defFile;
    }

    /*
     Converts molecule format to reaction or vice-versa.
    */
    private static String changeFormat(String fmt,
                                       boolean reaction) {
        // Maps molecule formats to their reaction counterparts and back. "rgf" becomes "rxn" for a
        // reaction and "mol" otherwise; any other name comes back unchanged.
        if (reaction) {
            if (fmt.equals("mol") || fmt.equals("rgf")) {
                return "rxn";
            }
            else if (fmt.equals("sdf")) {
                return "rdf";
            }
            else if (fmt.equals("csmol")) {
                return "csrxn";
            }
            else if (fmt.equals("cssdf")) {
                return "csrdf";
            }
        }
        else {
            if (fmt.equals("rxn") || fmt.equals("rgf")) {
                return "mol";
            }
            else if (fmt.equals("rdf")) {
                return "sdf";
            }
            else if (fmt.equals("csrxn")) {
                return "csmol";
            }
            else if (fmt.equals("csrdf")) {
                return "cssdf";
            }
        }
        return fmt;
    }

    private void setCwd(File file) {
        // A directory becomes cwd as given and a file gives its parent. A null file or a path
        // without a parent leaves cwd unchanged.
        if (file != null) {
            if (file.isDirectory()) {
                cwd = file;
                return ;
            }
            String parent = file.getParent();
            if (parent != null)
                cwd = new File(parent);
        }
    }

    /* Performs the "Save as..." menu item.
    */
    private void saveAsPerformed(Object[] command) {
        // A missing molecule is replaced by an empty one so the dialog flow can continue. The
        // chooser is reopened while saveAs ends in SAVE_NO, which covers an unknown format, a
        // declined overwrite and "save changes to another file".
        Molecule mol = (Molecule) command[I_MOL];
        if (mol == null) {
            mol = new Molecule(); // sorry, forgot to attach the mol
        }
        molecule = mol;
        moleculeIsReaction = mol.isReaction();
        // A count of 1 keeps formats that need several molecules out of the filter list.
        JFileChooser fc = makeChooser(true, 1);
        do {
            saveAs(fc);
        }
        while (saveMode == SAVE_NO);
        return;
    }

    /* Performs the "Save" menu item.
    */
    private void savePerformed(Object[] command) {
        // Like saveAsPerformed, but the first attempt skips the chooser and targets the current
        // file.
        Molecule mol = (Molecule) command[I_MOL];
        if (mol == null) {
            mol = new Molecule(); // sorry, forgot to attach the mol
        }
        molecule = mol;
        moleculeIsReaction = mol.isReaction();

        if (moleculeFile != null) {
            saveMode = prepareSaving(moleculeFile);
            // When the user asks for another file, the command becomes "saveAs", so later
            // overwrite prompts and the run() second phase act as for save-as.
            if (saveMode == SAVE_NO) {
                this.command[I_CMD] = "saveAs";
                JFileChooser fc = makeChooser(true, 1);
                do {
                    saveAs(fc);
                } while (saveMode == SAVE_NO);
                return;
            }
            else if (saveMode == SAVE_CANCEL) {
                return;
            }
            if (inNewThread) {
                // The child holds its own reference to the molecule, so the parent drops its
                // reference.
                new LoadSave(this, moleculeFile);
                molecule = null; // little bit ugly, but works in this case
            }
            else {
                run(); // non threaded save in command line mode
            }
        }
        else {
            // With no current file the command is resubmitted as "saveAs". In threaded mode this
            // goes through another Timer tick.
            command[I_CMD] = "saveAs";
            callback("setCommand", command);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // Only Timer events are handled. The selection and multi-save flag are reset first,
        // because each command starts without a selection.
        if (evt.getSource() instanceof Timer) {
            Object[] com = command;
            icells = null; // no selection in general
            saveMoreMols = false;
            if (com[I_CMD].equals("open")) {
                File openFile = null;
                // A file supplied in the command is opened without showing a dialog.
                if ((command[I_FILE] != null) && (command[I_FILE] instanceof File))
                    openFile = (File) command[I_FILE];
                else {
                    // Clearing format stops initFilters from preselecting by the previous format.
                    // A specific filter chosen in the dialog fixes the format used to read; a
                    // cancel restores the old value.
                    String oldfmt = format; // in case of cancel
                    format = null; // avoid indirect include filter
                    JFileChooser fc = makeChooser(false, 1);
                    if (fc.showOpenDialog(molPanel) == JFileChooser.APPROVE_OPTION) {
                        openFile = fc.getSelectedFile();
                        FileFilter filter = fc.getFileFilter();
                        if (filter instanceof MolFileFilter) {
                            String fmt = ((MolFileFilter) filter).getFormat();
                            //not ambiguous filter
                            if (fmt != null && !fmt.equals("ALL_STRUCTURE_FILES")) {
                                format = fmt;
                            }
                        }
                    }
                    else {
                        format = oldfmt; // restoring previous format
                    }
                }
                if (openFile != null) {
                    // A four-element command is opened by a background child. A longer command
                    // only stores the file and passes this object to the panel with
                    // "setFileFromLoadSave"; nothing is read here.
                    if (command.length == 4) {
                        new LoadSave(this, openFile);
                    }
                    else {
                        moleculeFile = openFile;
                        molPanel.callback("setFileFromLoadSave", this);
                    }
                }
                return ;
            }
            else if (com[I_CMD].equals("saveAs")) {
                saveAsPerformed(com);
            }
            else if (com[I_CMD].equals("save")) {
                savePerformed(com);
            }
            else if (com[I_CMD].equals("saveAll") ||
                     com[I_CMD].equals("saveMore")
                     ) {
                // For saveMore the loop repeats the number dialog until the input is valid or
                // cancelled. numMol then becomes the size of the selection, so multi-record
                // formats are offered only when more than one molecule is picked.
                saveMoreMols = true;
                int numMol = ((Integer) com[I_MOLCOUNT]).intValue();
                if (command[I_CMD].equals("saveMore")) {
                    while (!enterMoreMolIndex(numMol)) {
                        continue ;
                    }
                    if (icells == null) {
                        return; // canceled
                    }
                    numMol = icells.length;
                }
                JFileChooser fc = makeChooser(true, numMol);
                do {
                    saveAs(fc);
                }
                while (saveMode == SAVE_NO);
            }
        }
    }

    private void saveAs(JFileChooser fc) {
        // The mode is reset to cancel before anything else, so closing the dialog ends the
        // caller's loop.
        int returnVal = fc.showSaveDialog(molPanel);
        saveMode = SAVE_CANCEL;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fc.getSelectedFile();
            if (selectedFile != null) {
                String fmt = format;
                setCwd(selectedFile);
                String name = MFileFormatUtil.getFileExtensionLC(selectedFile);
                MolFileFilter filter = null;
                FileFilter fcfilter = fc.getFileFilter();
                // With a format filter chosen, the format comes from the filter. If the typed name
                // has no extension or an unknown one, the filter's extension is appended; "out"
                // becomes "out." plus that extension, and name then holds it.
                if (fcfilter instanceof MolFileFilter) {
                    filter = (MolFileFilter) fcfilter;

                    fmt = filter.getFormat();
                    if (name == null ||
                        (MFileFormatUtil.getMostLikelyMolFormat("." + name)) ==
                        null) {
                        name = filter.getExtension();
                        selectedFile = new File(selectedFile.getPath() +
                                                "." + name);
                    }
                }
                // name can only be null here when the accept-all filter was used; the format name
                // is then appended as the extension.
                if (name == null) {
                    if (fmt != null) {
                        selectedFile = new File(selectedFile.getPath() + "." +
                                                fmt);
                    }
                }
                else if (filter != null && filter.accept(selectedFile)
                         ||
                         (fmt != null && fmt.equals("sybyl") &&
                          name.equals("mol")) // sybyl+mol vs.mol case
                         ) {
                    // nothing happens
                }
                else {
                    //Case of the <acceptAllFileFilter>:
                    //Selected the previously opened file.
                    fmt = MFileFormatUtil.getMostLikelyMolFormat("." +
                        name);
                }
                // With no format, an error is shown and SAVE_NO reopens the chooser.
                if (fmt == null) {
                    JOptionPane.showMessageDialog(null,
                        "Cannot determine output format from extension for file " +
                        selectedFile.getName(),
                        "Unknown output file format",
                        JOptionPane.ERROR_MESSAGE);
                    saveMode = SAVE_NO;
                    return;
                }
                //The Altered molecule's input format should be kept
                String inpFmt = (molecule != null) ?
                                molecule.getInputFormat() : null;
                // Keeps the molecule's input format when it is a subformat of the chosen one, as
                // decided by getSubFormat.
                format = getSubFormat(fmt, inpFmt);
                //Molecule is acquired from MolPanel
                if (saveMoreMols) {
                    saveMode = confirmOverwrite(selectedFile);
                }
                else {
                    saveMode = prepareSaving(selectedFile);
                }
                // The child constructor copies the converted strings before the fields below are
                // cleared, so clearing them does not affect the running save.
                if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
                    if (inNewThread) {
                        new LoadSave(this, selectedFile);
                    }
                    else {
                        // non threaded save in command line mode
                        this.moleculeFile = selectedFile;
                        run();
                    }
                }
                moleculeFooterStr = null;
                moleculeStr = null;
                moleculeHeaderStr = null;
            }
        }
    }

    public void run() {
        // Second phase, run on the event thread. It copies the child's results into the parent and
        // notifies the panel, so the parent's next "save" targets the new file and format.
        if (secondRun) {
            parent.moleculeFile = moleculeFile;
            parent.format = format;
            parent.cwd = cwd;
            parent.command = command;
            parent.molecule = molecule;
            parent.moleculeIsReaction = moleculeIsReaction;
            parent.importedMoleculeIndex = importedMoleculeIndex;
            molPanel.callback("setFileFromLoadSave", this);
            return ;
        }
        String cmd = (String) command[I_CMD];
        // open returns false only when the record-choice dialog is cancelled, and then nothing is
        // published. Error paths return true, which publishes a null molecule or file.
        if (cmd.equals("open")) {
            if (open(moleculeFile)) {
                secondRun = true;
                SwingUtilities.invokeLater(this);
            }
        }
        else if (cmd.startsWith("save")) {
            if (saveMoreMols) {
                // The panel writes several molecules itself. It receives the file, format, this
                // object, the molecule and the selection, under the command name "saveAll" or
                // "saveMore".
                Object[] param = new Object[5];
                param[0] = moleculeFile;
                param[1] = format;
                param[2] = this;
                param[3] = molecule;
                param[4] = icells;
                molPanel.callback((String) command[I_CMD], param);
            }
            else {
                // After a threaded save-as of a panel holding at most one molecule, a successful
                // write queues the second phase to publish the new file. A plain "save", or a
                // panel with several molecules, does not publish.
                boolean saved = save(moleculeFile);
                molecule = null;
                //is enough? avoid molecule attached in command line mode
                molPanel.callback("savePerformed", this);
                if (inNewThread && //multithreaded
                    saved && !cmd.equals("save") && //"save as ..."
                    (molPanel.getMolCount() <= 1)
                    ) {
                    secondRun = true;
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }

    private boolean open(File file) {
        // Reads the file in two passes. The first detects the format and the record positions; the
        // second rewinds the same descriptor and reads only the chosen record.
        setCwd(file);
        Molecule mol = new RgMolecule();
        MRecordImporter recordImporter = null;

        // The path may carry format options after the file name. They are split off so the file is
        // opened by its real path; with none, a fallback format is derived from the path.
        String[] parts = MFileFormatUtil.splitFileAndOptions(file.getPath());
        String[] userformatparts;
        if (parts[1] != null) { //temporary file foo.csv:header:word:false:utf;mrv=""
            userformatparts = MFileFormatUtil.splitFormatAndOptions(parts[1]);
            file = new File(parts[0]);
        }
        else {
            userformatparts = new String[2];
        }
        if (userformatparts[0] == null) {
            userformatparts[0] = MFileFormatUtil.getUnguessableFormat(parts[0]);
        }

        // The RandomAccessFile stays open after the first pass, because its descriptor is rewound
        // and reused for the second one. A progress monitor is shown while scanning.
        RandomAccessFile raf = null;
        MolInputStream mis = null;
        try {
            raf = new RandomAccessFile(file.getPath(), "r");
            FileInputStream fis = new FileInputStream(raf.getFD());

            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(
                molPanel,
                "Examining " + file.getPath(), fis
                );
            mis = new MolInputStream(new BufferedInputStream(pmis),
                                     userformatparts[0], null, file.getPath());
            format = mis.getFormat();
            String[] formatparts;
            // A detected format without a colon has no options. Example: "smiles" gives {"smiles",
            // null}. Values given with the path take precedence, and detected ones only fill the
            // gaps.
            if(format.indexOf(':')<0){
                formatparts = new String[2];
                formatparts[0] = format;
                formatparts[1] = null;
            }
            else
                formatparts = MFileFormatUtil.splitFormatAndOptions(format);
            if (userformatparts[0] == null) {
                userformatparts[0] = formatparts[0];
            }
            if (userformatparts[1] == null) {
                userformatparts[1] = formatparts[1];
            }
            try {
                recordImporter =
                    MolLoader.createImporter(mis, userformatparts[1],
                                             debug);
                // The NAME format importer is given the single-mode license environment.
                if (format != null && format.equals(MFileFormat.NAME.getName())) {
                    recordImporter.setOptions("licenseEnvironment=SingleModeLicenseEnvironment");
                }
            }
            catch (SecurityException s) {
                molPanel.getErrorDisplay().
                    firewallError(s, "file");
                molecule = null;
                return true;
            }
            catch (IncompatibleClassChangeError err) {
                molPanel.getErrorDisplay().
                    error(err);
                molecule = null;
                return true;
            }
        }
        catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(molPanel,
                    "File " + file.getName() + " not found",
                    "File not found",
                    JOptionPane.ERROR_MESSAGE);
            molecule = null;
            return true;
        }
        catch (IOException ioex) {
            molPanel.getErrorDisplay().
                    error("Cannot import file " + file.getName(), ioex);
            molecule = null;
            return true;
        }

        // examine stores a start and an end offset for each record, so the record count is size /
        // 2. It also replaces format with what the innermost reader recognized.
        IntVector fileFormatDocumentIndex = new IntVector();
        LongVector molpos = new LongVector();
        try {
            molpos = examine(recordImporter, molpos, fileFormatDocumentIndex, true);
        }
        catch (IOException ioex) {
            // A read error keeps the records found before it. Example: an error after three
            // complete records leaves six offsets and reports "Read error after molecule 3";
            // loading continues with those three. With none found, loading stops.
            int cellCount = molpos.size() / 2;
            String ioErrMsg = (cellCount == 0) ?
                "Cannot read file " + file.getName() :
                "Read error after molecule " + (cellCount);
            molPanel.getErrorDisplay().error(ioErrMsg, ioex);
            if (cellCount == 0) {
                moleculeFile = null;
                return true;
            }
        }

        int numMol = molpos.size() / 2;
        int molIndex = 0;

        // An empty file is still set on the panel as the current file, while the previously loaded
        // molecule is left as it was.
        if (numMol == 0) {
            JOptionPane.showMessageDialog(molPanel,
                    "Cannot read molecule from empty file",
                    "Empty file",
                    JOptionPane.WARNING_MESSAGE);
            moleculeFile = file;
            molPanel.setFile(file);
            return true;
        }
        else if (numMol > 1) {
            String str = "Please enter molecule number to load" +
                         " (1-" + (numMol) + ")";
            // The user picks a one-based number, and the zero-based index comes back. Cancel
            // returns false, so nothing is published.
            molIndex = enterMolIndex(str, "Load which molecule",
                                     numMol, -1);
            if (molIndex < 0) {
                return false;
            }
        }
        long recordStart;
        int documentIndex;
        if (molpos.size() > 0) {
            // The start offset of record i sits at position 2i. Example: the third record (index
            // 2) starts at molpos[4].
            recordStart = molpos.get(2 * molIndex);
        }
        else {
            recordStart = 0;
        }
        if (fileFormatDocumentIndex.size() > 0) {
            // Readers that find several documents report which document each record belongs to;
            // without that list, document 0 is used.
            documentIndex = fileFormatDocumentIndex.get(molIndex);
        }
        else {
            documentIndex = 0;
        }

        MRecordImporter recordImporter2 = null;
        try {
           // The first pass consumed the stream, so the shared descriptor is rewound. The user
           // format and options are joined with a colon for the second reader.
           raf.seek(0);

           FileInputStream fis = new FileInputStream(raf.getFD());

           String formatString = null;
           if (userformatparts[0]!=null && userformatparts[1]!=null) {
               formatString = userformatparts[0] + ":" + userformatparts[1];
           }
           else {
               formatString  = userformatparts[0];
           }
           mis = new MolInputStream(fis, formatString, null, file.getPath());

           // GUI settings stored in the file replace the panel's only when saving them is enabled
           // and the user agrees.
           boolean readGUIProperties = molPanel.getUserSettings().getSaveGUIPropertiesInMRV();
           if (readGUIProperties) {
              MPropertyContainer globalProperties = recordImporter.getGlobalProperties();
              if (globalProperties != null && globalProperties.size()>0 ) {
                  int answer = JOptionPane.showConfirmDialog(molPanel,
                          "The input file includes GUI settings for Marvin.\n" +
                          "Are you sure to overwrite current settings with the input file stored ones?",
                          "Overwrite GUI settings", JOptionPane.YES_NO_OPTION);
                  if (answer == JOptionPane.YES_OPTION) {
                      molPanel.setGlobalGUIProperties(globalProperties);
                  }
              }
           }

           recordImporter2 = MolLoader.createImporter(mis, userformatparts[1], debug);
           if (format != null && format.equals(MFileFormat.NAME.getName())) {
               recordImporter2.setOptions("licenseEnvironment=SingleModeLicenseEnvironment");
           }

           // Seeking is skipped when the record starts at offset 0, where the reader already
           // stands.
           if (recordStart != 0L) {
               recordImporter2.getRecordReader().
                            seek(recordStart, documentIndex, molIndex);
           }
           MDocument doc = recordImporter2.readDoc();
           if (doc != null) {
               // When readDoc returns null, mol stays the empty RgMolecule created at the start.
               mol = (Molecule) doc.getMainMoleculeGraph();
           }
           importedMoleculeIndex = molIndex;
        }
        catch (Exception ex) {
           // Any failure while reading the chosen record clears the file and still returns true.
           molPanel.getErrorDisplay().
                      error("Cannot read molecule " + (molIndex + 1), ex);
           moleculeFile = null;
           return true;
        }
        moleculeFile = file;
        this.molecule = mol;
        moleculeIsReaction = mol.isReaction();
        molPanel.setFile(moleculeFile);
        return true;
    }

    /* FIXME - optimize memory usage */
    private long countRecordsInFile(File file) {
        // Returns size / 2 of the scanned offsets, or -1 after an IOException. prepareSaving
        // treats -1 the same as a single record.
        LongVector molpos = new LongVector();
        try (FileInputStream fis = new FileInputStream(file)) {
            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(
                    molPanel,
                    "Examining " + file.getPath(), fis);
            // A null format is filled from the path and stays set for the later steps of the save.
            if (format == null)
                format = MFileFormatUtil.getUnguessableFormat(file.getPath());
            MolInputStream mis = new MolInputStream(pmis,
                    format, null, file.getPath());
            MRecordImporter  importer = MolLoader.createImporter(mis, null, debug);
            // we don't care about the position array nor document index
            // these are needed only by seek
            molpos = examine(importer, molpos, null, false);
            return molpos.size() / 2;
        }
        catch (IOException ioex) {
            System.err.println("Cannot count records in the file");
            return -1;
        }
    }

    /* Returns one of the SAVE_xxx values:
       - SAVE_CANCEL - File couldn't be written. Nothing should happen
                       as the necessary message is already given.
       - SAVE_NO   - File couldn't be saved (with present settings).
                     saveAs should be called again.
       - SAVE_OVERWRITE   - (For multiple structure files)
                     overwrite a given record in the file.
       - SAVE_RECREATE    - Overwrite the whole file.
       - SAVE_APPEND      - Append the structure to the file.
    */
    private int prepareSaving(File file) {
        // Converts the molecule to text, then decides from the target file's state how save() will
        // write it.
        Molecule mol = molecule;

        moleculeFooterStr = null;
        moleculeStr = null;
        moleculeHeaderStr = null;

        //Format may be null if it was loaded as native Marvin or CML format
        if (format == null) {
            format = mol.getInputFormat();
        }
        // A structure of at most two dimensions in xyz or pov asks for confirmation: Yes
        // continues, No returns to the chooser, and any other answer or closing the dialog
        // cancels.
        if ((mol.getDim() <= 2) &&
            (format.equals("xyz") || format.equals("pov"))) {
            String msg = "Are you sure you want to save this 2D structure in " +
                         format.toUpperCase() + " format?!?";
            int opt = JOptionPane.showConfirmDialog(molPanel,
                    msg,
                    "Don't save a 2D molecule in a 3D format",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            switch (opt) {
            case JOptionPane.YES_OPTION:
                break;
            case JOptionPane.NO_OPTION:
                return SAVE_NO;
            default:
                return SAVE_CANCEL;
            }
        }

        try {
            // The export module produces the three strings that save() combines. A module with a
            // license is given the single-mode environment, and the MRV exporter also gets the
            // panel's GUI properties when the panel saves them.
            MolExportModule exportmodule = MFileFormatUtil.createExportModule(format);
            if (exportmodule == null) {
                throw new Exception("Cannot load export module for `" + format + "'");
            }

            if (exportmodule instanceof Licensable) {
                ((Licensable)exportmodule).setLicenseEnvironment("SingleModeLicenseEnvironment");
            }

            boolean isMrvExport = (exportmodule instanceof MrvExport);
            if (molPanel.getSaveGlobalGUIProperties() && isMrvExport) {
                MPropertyContainer globalProperties = molPanel.getGlobalGUIProperties();
                ((MrvExport)exportmodule).setGlobalGUIProperties(globalProperties);
            }

            moleculeHeaderStr = (String) exportmodule.open(format);

            moleculeStr = (String) exportmodule.convert(mol);

            moleculeFooterStr = (String) exportmodule.close();
        }
        catch( SecurityException s ) {
           molPanel.getErrorDisplay().
               firewallError(s, null);
           molPanel.callback("setFileFromLoadSave", this);
           molecule = null;
           return SAVE_CANCEL;
        }
        catch( Throwable exc ){
           molPanel.getErrorDisplay().
               error("Cannot convert molecule to `" + format + "' format", exc);
           molPanel.callback("setFileFromLoadSave", this);
           molecule = null;
           return SAVE_CANCEL;
        }

        if (file.exists()) {
            // These formats can hold several records, so an existing file offers a choice of
            // replacing it, changing one record, saving elsewhere or appending.
            boolean isRecordSensitive =
                    format.equals("cml") ||
                    format.equals("mrv") ||
                    format.equals("sdf") ||
                    format.equals("cssdf") ||
                    format.equals("rdf") ||
                    format.equals("csrdf") ||
                    format.equals("smiles") ||
                    format.equals("abbrevgroup") ||
                    format.equals("smarts") ||
                    format.equals("cxsmiles") ||
                    format.equals("cxsmarts") ||
                    format.equals("inchi");

            if (isRecordSensitive) {
                long fileRecordCount = countRecordsInFile(file); // what if it's an empty file

                String message = "The file " + file.getName() + " already exists.\n\nDo you want to:";
                int answer = JOptionPane.CANCEL_OPTION;
                // The "overwrite a single structure" choice appears only when the file holds more
                // than one record, so the answer indexes differ between the two dialogs. Example:
                // answer 1 gives SAVE_OVERWRITE with two records and SAVE_NO with one.
                if (fileRecordCount > 1) {
                  String[] labels = new String[] {"Replace existing file", "Overwrite a single structure in existing file.", "Save changes to another file." , "Append structure to existing file."};

                  answer = MessagePanel.showOptionDialog(
                         molPanel, "Overwrite",
                         message,
                         labels, labels[0] );

                  switch (answer) {
                    case 0: return SAVE_RECREATE;
                    case 1: return SAVE_OVERWRITE;
                    case 2: return SAVE_NO;
                    case 3: return SAVE_APPEND;
                    default: return SAVE_CANCEL;
                  }
                }

                else {
                  String[] labels = new String[] {"Replace existing file", "Save changes to another file." , "Append structure to existing file."};

                  answer = MessagePanel.showOptionDialog(
                         molPanel, "Overwrite",
                         message,
                         labels, labels[0] );

                  switch (answer) {
                    case 0: return SAVE_RECREATE;
                    case 1: return SAVE_NO;
                    case 2: return SAVE_APPEND;
                    default: return SAVE_CANCEL;
                  }

                }

            }
            else {
                // Other formats ask only on "saveAs". A plain "save" overwrites silently, which
                // save() carries out through sdfOverwrite.
                if (command[I_CMD].equals("saveAs")) {
                    int c = JOptionPane.showConfirmDialog(molPanel,
                            "File " + file.getName() + " exists. Overwrite?",
                            "File exists",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    return (c == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
                }
                else {
                    return SAVE_OVERWRITE;
                }
            }
        }
        // A file that does not exist yet is created from scratch.
        return SAVE_RECREATE;
    }

    private int confirmOverwrite(File file) {
        // Used for multi-save, where no conversion happens here. Only the file's existence is
        // checked: Yes overwrites, No reopens the chooser.
        if (file.exists()) {
            int c = JOptionPane.showConfirmDialog(molPanel,
                    "File " + file.getName() + " exists. Overwrite?",
                    "File exists",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            return (c == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
        }
        else {
            return SAVE_RECREATE;
        }
    }

    private boolean save(File f) {
        // Writes according to saveMode and returns whether the write succeeded. An unknown mode
        // writes nothing.
        StringBuffer buf = new StringBuffer();

        switch (saveMode) {
        case SAVE_APPEND:
            // A null footer marks a plain-text format. The body is appended after checking that
            // the existing file ends with its own line break. Example: a file "A\r\nB" has the
            // line break "\r\n", and its last two bytes "\nB" do not match, so a "\n" is placed
            // before the body.
            if (moleculeFooterStr == null) { // means simple
                String eol = null;
                try (RandomAccessFile raf =
                            new RandomAccessFile(f, "r")) {
                    // For an empty file nothing is prepended, and eol stays null, so the
                    // three-argument write is used.
                    if (raf.length() != 0) {
                        eol = this.findEOL(raf);
                        if (eol != null) {
                            raf.seek(raf.length() - eol.length());
                            byte[] b = new byte[eol.length()];
                            if (raf.read(b) == -1 ||
                                !(new String(b).endsWith(eol))) {
                                buf.append("\n");
                            }
                        }
                        else { // there are no newlines in the file at all
                            buf.append("\n");
                        }
                    }
                }
                catch (IOException ioex) {
                    // A read failure is only printed; the append still goes ahead.
                    ioex.printStackTrace();
                }
                buf.append(moleculeStr);
                if (eol != null) {
                    return simpleWrite(f, buf.toString(), true, eol);
                }
                else {
                    return simpleWrite(f, buf.toString(), true);
                }
            }
            // else must be xml
            else if ((MFileFormatUtil.findFormats(format, 0L,0L)[0].getFlags() & MFileFormat.XML) != 0L
            ) {
                return appendToXml(f);
            }
            return false;
        case SAVE_RECREATE:
            // A full rewrite joins the non-null header, body and footer and writes them without
            // appending.
            if (moleculeHeaderStr != null) {
                buf.append(moleculeHeaderStr);
            }
            if (moleculeStr != null) {
                buf.append(moleculeStr);
            }
            if (moleculeFooterStr != null) {
                buf.append(moleculeFooterStr);
            }
            return simpleWrite(f, buf.toString(), false);
        case SAVE_OVERWRITE:
            return sdfOverwrite(f, moleculeStr);
        default:
            return false;
        }
    }

    // FIXME - let beldetia.marvin.io take care of this
    private boolean appendToXml(File f) {
        // Splices the new record into an existing XML file in place. It scans the record offsets,
        // adds any missing header, and inserts the body before the closing part that follows the
        // last record.
        RandomAccessFile raf = null;
        LongVector molpos = new LongVector();
        // obtain a random access reader first:
        try (FileInputStream fis =
                    new FileInputStream(f)) {
            ProgressMonitorInputStream pmis =
                    new ProgressMonitorInputStream(molPanel,
                    "Examining " + f.getPath(), fis);
            MolInputStream mis =
                    new MolInputStream(pmis, format,
                        null, f.getPath());
            MRecordImporter importer =
                        MolLoader.createImporter(mis, null, debug);
            molpos = this.examine(importer, molpos, null, false);
            // then open a real random access file:
            raf = new RandomAccessFile(f, "rw");
            // findEOL reads forward from the start of the file, so the file pointer is rewound
            // again afterwards.
            raf.seek(0);
            String eol = this.findEOL(raf);
            if (eol == null) {
                eol = SYSTEM_EOL;
                // can this ever happen?
            }
            raf.seek(0); // reset to original position
            // Only a header-aware reader supplies the declaration and root element this needs.
            // With any other reader, nothing is written and true is returned.
            if ((importer.getRecordReader() instanceof MHeaderReader)) {
                // FIXME - does not handle the case when only the first PI is missing
                MHeaderReader mreader = (MHeaderReader) importer.getRecordReader();
                String xmlDeclarationHeader = mreader.getXmlDeclarationHeader();
                StringBuffer buf = new StringBuffer();
                String rootElement = mreader.getRootElement();
                boolean standalone =
                        xmlDeclarationHeader != null &&
                        xmlDeclarationHeader.length() > 0;
                long pointer = 0;
                // With an XML declaration but no root element, the pointer moves from the end of
                // the declaration to just before the next '<', and an opening "<cml>" is inserted
                // there. Without a declaration, the export header goes in at offset 0: all of it
                // when there is no root element, otherwise only the part before "<cml".
                if (standalone) {
                  // look for the EOL that ends the 'xml pi(s)'
                    if (rootElement == null) {
                        pointer = xmlDeclarationHeader.length();
                        raf.seek(pointer - 1);
                        int c = -1;
                        while (((c = raf.read()) != -1) &&
                               (c != '<')) {
                            ++pointer;
                        }
                        if (pointer > xmlDeclarationHeader.length()) {
                            --pointer;
                        }
                        // insert the 'cml' tag
                        buf.append("<cml>\n");
                    }
                }
                else {
                    if (rootElement == null) {
                        buf.append(moleculeHeaderStr);
                    } else {
                        int cmlpos = moleculeHeaderStr.indexOf("<cml");
                        buf.append(moleculeHeaderStr.substring(0, cmlpos));
                    }
                }
                String defaultEncoding = Encoding.DEFAULT.name();
                // everytime the replaceBytes method is called
                // the file length may change.
                long prevFileLength = raf.length();
                if (buf.length() > 0) {
                    replaceFileContents(raf, pointer, pointer,
                            this.replaceEOL(buf.toString(),
                            eol).toString().getBytes(defaultEncoding));
                }
                long fileLength = raf.length();
                long lastPos =
                        molpos.get(molpos.size() - 1) +
                        (fileLength - prevFileLength);
                // Text after the last record, such as a closing tag, means the body goes just
                // before the next '<'. A line break is added first when that '<' sits right at
                // lastPos, and the footer follows only when the root element is not "cml".
                if (lastPos != fileLength) {
                    // insert a document before the :</cml> tag
                    pointer = lastPos;
                    raf.seek(pointer);
                    int c = -1;
                    while (((c = raf.read()) != -1) &&
                           (c != '<')) {
                        ++pointer;
                    }
                    buf = new StringBuffer();
                    if (pointer == lastPos) {
                        buf.append("\n");
                    }
                    buf.append(moleculeStr);
                    // if 'cml' root element
                    if (rootElement == null || !rootElement.equals("cml")) {
                        buf.append(moleculeFooterStr);
                    }
                    this.replaceFileContents(raf, pointer, pointer,
                            replaceEOL(buf.toString(),
                            eol).toString().getBytes(defaultEncoding));
                    raf.close();
                }
                else {
                    // When the file ends exactly at the last record, the body and footer are
                    // appended with the file's line break style.
                    buf = new StringBuffer();
                    buf.append(moleculeStr);
                    buf.append(moleculeFooterStr);
                    raf.close();
                    simpleWrite(f, buf.toString(), true, eol);
                }
            } // MHeaderReader
            else {
                raf.close();
                return true;
            }
        } // append to (xml) file
        catch (Exception exc) {
            // Any failure offers to overwrite the file with the body alone, without header or
            // footer.
            int c = JOptionPane.showConfirmDialog(molPanel,
                    "Cannot read file " + f.getName() + " in " +
                    format + " format.\n" +
                    "Overwrite?",
                    "Cannot read file",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (c == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    }
                    catch (IOException ioex) {
                    }
                }
                return simpleWrite(f, moleculeStr, false);
            }
            return false;
        }
        return true;
    }

    /**
     * Replaces one record of an existing multi-record file with str, matching the file's line
     * break style. The user picks the record when there are several.
     */
    private boolean sdfOverwrite(File f, String str) {
        RandomAccessFile raf = null;
        LongVector molpos = new LongVector();
        byte[] strbytes;
        try (FileInputStream fis =
                    new FileInputStream(f)) {
            ProgressMonitorInputStream pmis =
                    new ProgressMonitorInputStream(molPanel,
                    "Examining " + f.getPath(), fis);
            if (format == null) {
                format = MFileFormatUtil.getUnguessableFormat(f.getPath());
            }
            MolInputStream mis =
                    new MolInputStream(pmis, format, null, f.getPath());
            MRecordImporter importer =
                    MolLoader.createImporter(mis, null, debug);

            // we don't care about the document indexes
            molpos = this.examine(importer, molpos, null, false);
            raf = new RandomAccessFile(f, "rw");
            raf.seek(0);
            String eol = this.findEOL(raf);
            if (eol == null) {
                eol = SYSTEM_EOL;
            }
            StringBuffer strbuf = replaceEOL(str, eol);

            // For header-aware readers, the trailing line break added by replaceEOL is removed
            // again before splicing.
            if (importer.getRecordReader() instanceof MHeaderReader) {
                strbuf.setLength(strbuf.length() - eol.length());
            }

            str = strbuf.toString();
            strbytes = str.getBytes(Encoding.DEFAULT.name());
        }
        catch (Exception exc) {
            // If the failure happened before the conversion, str is still the original text when
            // it is written here.
            int c = JOptionPane.showConfirmDialog(molPanel,
                    "Cannot read file " + f.getName() + " in " +
                    format + " format.\n" +
                    "Overwrite?",
                    "Cannot read file",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (c == JOptionPane.YES_OPTION) {
                if (raf != null) {
                    try {
                        raf.close();
                    }
                    catch (IOException ioex) {
                    }
                }
                return simpleWrite(f, str, false);
            }
            return false;
        }

        int numOfMols = molpos.size() / 2;
        int molIndex = 0;
        if (numOfMols > 1) {
            String msg = "Please enter molecule number to overwrite";
            // On "save", the prompt suggests the record that was originally loaded; save-as offers
            // no default.
            int def = (command[I_CMD].equals("save")) ?
                      importedMoleculeIndex : // imported from "save"
                      -1;
            msg += " (1-" + numOfMols + ")";
            molIndex = enterMolIndex(msg, "Enter position",
                                     numOfMols, def);
            if (molIndex < 0) {
                // A cancelled choice closes the file and writes nothing.
                try {
                    raf.close();
                }
                catch (IOException ioex) {
                }
                return false;
            }
        }
        long replPos = 0,
             replEndPos = 0;
        // Record i spans molpos[2i] to molpos[2i+1]; example: the second record uses molpos[2] and
        // molpos[3]. With no records found, both offsets are 0 and the text is inserted at the
        // start of the file.
        if (numOfMols > 0) {
            replPos = molpos.get(2 * molIndex);
            replEndPos = molpos.get(2 * molIndex + 1);
        }
        try {
            replaceFileContents(raf, replPos, replEndPos, strbytes);
            raf.close();
        }
        catch (IOException e) {
            try {
                raf.close();
            }
            catch (IOException ioex) {
            }
            molPanel.getErrorDisplay().error("Cannot write file " + f.getName(), e);
            return false;
        }
        return true;

    }

    private StringBuffer replaceEOL(String str,
                                    String eol) {
        // Each "\n" becomes eol, and eol is added if the text does not already end with "\n".
        // Example: "a\nb" with "\r\n" gives "a\r\nb\r\n". A "\r" already in the text is kept as it
        // is.
        StringBuffer strbuf = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            strbuf.append((c == '\n') ? eol : (String.valueOf(c)));
        }
        if (!str.endsWith("\n")) {
            strbuf.append(eol);
        }
        return strbuf;
    }

    private String findEOL(RandomAccessFile raf) throws IOException {
        // Reads from the current file position up to the first CR or LF. The next character is
        // joined only if it is the other kind. Examples: "\r\n" gives "\r\n", "\n\n" gives "\n",
        // "\n\r" gives "\n\r". One byte past the break is consumed, and null means no line break
        // was found.
        String eol = "";
        int c;

        while ((c = raf.read()) != -1) {
            if ((c == '\r') || (c == '\n')) {
                eol += String.valueOf( (char) c);
                c = raf.read();
                if ((c == '\r') || (c == '\n')) {
                    if (c != eol.charAt(0)) {
                        eol += String.valueOf( (char) c);
                    }
                }
                break;
            }
        }
        if (eol.length() == 0) {
            eol = null;
        }
        return eol;
    }

    private String inputDialog(String msg,
                               String header,
                               int numMol,
                               int defIndex) {
        // default initialized only if 'overwrite' is called
        String def = defIndex >= 0 ? String.valueOf(defIndex + 1) : null;
        // A zero-based default index is shown one-based; -1 shows an empty field. Returns null on
        // cancel.
        return (String) JOptionPane.showInputDialog(molPanel,
                msg, header, JOptionPane.QUESTION_MESSAGE, null, null, def);
    }

    /* Returns <code>true</code> if the input was valid.
    */
    private boolean enterMoreMolIndex(int numMol) {
        // Returns true with icells null on cancel, and true with icells set on valid input. It
        // returns false, so the caller asks again, on a parse error or when no number is usable.
        icells = null;
        String str = inputDialog("Please enter molecule numbers to save" +
                          " (min: 1 max: " + numMol + ")." +
                          "\n( e.g.: 4-7,9,11 )",
                          "Save which molecules", numMol, -1);
        if (str == null) {
            return true;
        }
        // Example with numMol 10: "4-7,9,11" gives indices 3, 4, 5, 6 and 8, and 11 is only
        // reported as out of range. Range ends are clamped to 1 through numMol, and a reversed
        // range adds nothing.
        StringTokenizer st = new StringTokenizer(str, ",");
        try {
            TreeSet numbers = new TreeSet();
            while (st.hasMoreTokens()) {
                str = st.nextToken();
                int dash = str.indexOf("-");
                if (dash > -1) {
                    int first = Integer.parseInt(str.substring(0, dash)) - 1;
                    int last = Integer.parseInt(str.substring(dash + 1)) - 1;
                    if (first < 0) {
                        first = 0;
                    }
                    if (last >= numMol) {
                        last = numMol - 1;
                    }
                    for (int i = first; i <= last; ++i) {
                        numbers.add(new Integer(i));
                    }
                }
                else {
                    // Integer.decode also accepts hex prefixes and reads a leading zero as octal,
                    // so "010" selects molecule 8. Any surrounding spaces fail parsing.
                    int index = Integer.decode(str).intValue() - 1;
                    if (0 <= index && index < numMol) {
                        numbers.add(new Integer(index));
                    }
                    else {
                        System.err.println("Warning:" + (index + 1) +
                                           " is out of range (1-" +
                                           numMol + ").");
                    }
                }
            }
            // The TreeSet drops duplicates and sorts the indices in ascending order.
            if (numbers.size() <= 0) {
                return false;
            }
            icells = new int[numbers.size()];
            Iterator it = numbers.iterator();
            for (int i = 0; i < icells.length; ++i) {
                icells[i] = ( (Integer) it.next()).intValue();
            }
        }
        catch (NumberFormatException nfex) {
            JOptionPane.showMessageDialog(null,
                                          "Invalid input number(s)",
                                          "Input warning",
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /* Asks for a molecule index until a valid one is given.
       Returns -1 if the dialog is canceled.
    */
    private int enterMolIndex(String msg, String header,
                              int numMol, int defIndex) {
        // Non-numbers and out-of-range numbers just show the dialog again. Only cancel leaves the
        // loop with -1.
        String str;
        int index;
        do {
            try {
                str = inputDialog(msg, header, numMol, defIndex);
                // Cancel button is pressed
                if (str == null) {
                    return -1;
                }
                index = Integer.parseInt(str) - 1;
            }
            catch (NumberFormatException nfex) {
                index = -1;
            }
        }
        while ( ((index < 0) || (index >= numMol)));
        return index;
    }

    /**
     * Adds a start and an end offset for each record to molpos and returns it; on a read error
     * molpos keeps the records found before it. With post-processing on, format becomes the one
     * recognized by the innermost encapsulated reader.
     */
    private LongVector examine(MRecordImporter importer,
                               LongVector molpos,
                               IntVector recordIndices,
                               boolean simpleConverterPostProcessing)
                               throws MolFormatException, IOException {
        // The reader records the offsets; recordIndices may be null when document numbers are not
        // needed.
        MRecordReader reader =
                importer.getRecordReader();
        reader.detectRecordPositions(molpos, recordIndices);
        if (simpleConverterPostProcessing) {
            MRecordReader currentReader = reader;
            // Walks the chain of encapsulated readers, so format ends up as the innermost one's
            // recognized format.
            while (currentReader != null) {
                format = currentReader.getRecognizedFormat();
                currentReader = currentReader.getEncapsulatedReader();
            }
        }
        return molpos;
    }

    /* This function ensures that the new setting of format would not
       already define (in case of xml) the sub-format.*/
    private static String getSubFormat(String fmt, String molInpFmt) {
        // A missing argument yields the other one. When both are set, the molecule's input format
        // wins only if it is a subformat of fmt.
        if (fmt == null && molInpFmt == null) {
            return null;
        }
        if (fmt != null && molInpFmt == null) {
            return fmt;
        }
        if (fmt == null && molInpFmt != null) {
            return molInpFmt;
        }
        if (MFileFormatUtil.isSubFormatOf(molInpFmt, fmt)) {
            return molInpFmt;
        }
        return fmt;
    }

  /**
   * When the save dialog's filter changes, the typed name's extension is swapped for the new
   * filter's extension. This happens only if that filter rejects the name and some other format
   * filter accepts it. Example: "a.mol" becomes "a." plus the new extension.
   */
  private static class ExtensionHandler implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent e) {
      JFileChooser sender = (JFileChooser) e.getSource();
      if ("fileFilterChanged".equals(e.getPropertyName())) { //NOI18N
        String fileName = getFileName(sender);
        if (fileName == null) return;
        String ext = MFileFormatUtil.getFileExtensionLC(fileName);
        if (ext == null) return;
        FileFilter ff = sender.getFileFilter();
        File f = new File(sender.getCurrentDirectory(), fileName);
        if ((ff instanceof MolFileFilter)) {
          if (!sender.getFileFilter().accept(f)) {//accept ? we have to do nothing
            if (isValidExtension(sender, f)) {//is there any ff which fits to the file?
              String extension = ((MolFileFilter) ff).getExtension();
              // The cut is made at the last occurrence of the lower-cased extension, minus one
              // character for the dot.
              f = new File(sender.getCurrentDirectory(), fileName.substring(0, fileName.toLowerCase().lastIndexOf(ext) - 1) + "." + extension);
              sender.setSelectedFile(f);
            }
          }
        }


      }
    }

    private boolean isValidExtension(JFileChooser fc, File f) {
      // The accept-all filter is skipped, since it would accept any name.
      FileFilter[] fileFilters = fc.getChoosableFileFilters();
      for (int j = 0; j < fileFilters.length; j++) {
        if (fileFilters[j] != fc.getAcceptAllFileFilter() && fileFilters[j].accept(f)) {
          return true;
        }
      }
      return false;
    }

    private String getFileName(JFileChooser fc) {
      // Takes the selected file's name if there is one. Otherwise it reads the typed name from a
      // basic look and feel, or calls a "getFileName" method by reflection on other UIs; it
      // returns null if none of these apply.
      File f = fc.getSelectedFile();
      if (f != null && !f.isDirectory()) {
        return f.getName();
      } else if (f == null && fc.getUI() instanceof
              BasicFileChooserUI) {
        BasicFileChooserUI ui = (BasicFileChooserUI) fc.getUI();
        return ui.getFileName();
      } else {
        try {
          Method m =
                  fc.getUI().getClass().getMethod("getFileName",//NOI18N
                  null);
          if (m != null && m.getReturnType() == String.class) {
            return (String) m.invoke(fc.getUI(), null);
          }
        } catch (NoSuchMethodException exc) {
        } catch (SecurityException exc) {
        } catch (IllegalArgumentException exc) {
        } catch (IllegalAccessException exc) {
        } catch (InvocationTargetException exc) {
        }

      }
      return null;
    }
  }


}
