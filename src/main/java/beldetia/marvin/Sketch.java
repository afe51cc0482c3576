/*
 * Runs a molecule editor pane inside its own top-level frame, with every open frame kept in one
 * shared static list. main parses the command line and builds one frame per input, loading a file,
 * a directory, standard input or another string into each pane. Each frame takes the pane's menu
 * bar and adjusts it, and it does so again whenever the pane swaps its bar. close() hides a frame
 * and removes it from the list, and the last frame to close ends the process, first writing the
 * pane state when asked to. In OLE mode, close() can also print the molecule and an image file
 * path between text markers on standard output.
 */
package beldetia.marvin;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Sketch
extends JFrame
implements 	WindowListener, ActionListener, PropertyChangeListener, Serializable  {
	/**
	 * Every constructed frame, in creation order, shared by all frames and both actions: the
	 * constructor adds to it, close() removes from it, and the process exits once it is empty.
	 */
	static Vector sketchWindows = new Vector();
	/**
	 * The editor bean that fills the content pane; it also serves as the frame's key listener and
	 * sends it "close" action events and "file" property changes.
	 */
	MSketchPane sketchPane;
    /**
     * Target of the state write when the last frame closes; it stays null, so nothing is saved,
     * unless main's --serialize option set it.
     */
    private String outSerName;

	/**
	 * These markers wrap the molecule text and the image path on standard output, so a reading
	 * process can cut both out of the stream.
	 */
	private static final String BEGIN_DATA="<BEGIN_MARVIN_OLE_DATA>";
	private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
	private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
	private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";

	/**
	 * Set only by main's --olemode option, before any frame is built; it turns off exit
	 * confirmation and ini saving for new panes, keeps file names out of the title, and makes
	 * close() offer to print the molecule.
	 */
	private static boolean isOleMode = false;


	private final Action newWindowAction;
	private final Action exitAction;

	private static final ResourceBundle RESOURCES;
	static {
		// Chooses the property name by Java version, the older name for 1.3, and sets it before
		// any frame exists.
		System.setProperty(
			System.getProperty("java.version").startsWith("1.3") ?
			"com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar",
			"true");


		// A missing bundle ends the process with status 1, since the menu texts and the new-window
		// action read from it.
		ResourceBundle bundle = null;
		try {
			bundle = MarvinPane.getResourceBundle(Sketch.class.getName());
		} catch(MissingResourceException e) {
			System.err.println("Sketch.properties not found");
			System.exit(1);
		}
		RESOURCES = bundle;
	}
	
	/**
	 * When stateFile is not null, the pane is restored from that serialized file instead of being
	 * built from settings; a failed restore ends the process with status 1.
	 */
	Sketch(String stateFile, UserSettings settings,boolean isExperimentalSelected) {
		// The actions are created first so that initActions() can fill in their texts and key
		// strokes.
		newWindowAction = new NewWindowAction(this);
		exitAction = new ExitAction(this);

		Environment.installPlasticLookAndFeel(false);
		initActions();
		sketchWindows.addElement(this);
		setTitle("MarvinSketch "+VersionInfo.MARVIN_VERSION);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		if(stateFile != null) {
			sketchPane = loadBeanState(stateFile);
			if(sketchPane == null) System.exit(1);
		} else {	
		        Environment.setSkinEnabled(true);	
			sketchPane = new MSketchPane(settings);
			sketchPane.setExperimentalEnabled(isExperimentalSelected);
			// OLE-mode panes skip the exit confirmation and do not save their ini file.
			if(isOleMode)
				sketchPane.setConfirmExit(false);
			sketchPane.setSaveIniEnabled(!isOleMode);
		}
		addKeyListener(sketchPane);
		setContentPane(sketchPane);
		sketchPane.addActionListener(this);
		sketchPane.addPropertyChangeListener(this);
		// A new pane carries its own menu bar, which is customized and moved to the frame here; a
		// restored pane's bar was already moved in loadBeanState and is not customized.
		if(stateFile == null) {
			JMenuBar mbar =sketchPane.getJMenuBar();
			customizeMenuBar(mbar);
			sketchPane.setJMenuBar(null);
			setJMenuBar(mbar);
		}
		// Each time the pane replaces its menu bar, the new bar is customized, placed on the frame
		// and laid out again.
		sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
			public void menuBarChanged(JMenuBar mbar) {
				customizeMenuBar(mbar);
				setJMenuBar(mbar);
				validate();
			}
		});
		// A failed icon read only prints a stack trace, and the frame keeps its default icon.
		try {
			URL url=this.getClass().getResource("/beldetia/icons/marvin/msketch16.png");
			Image frameIcon=Toolkit.getDefaultToolkit().createImage((ImageProducer) url.getContent());
			setIconImage(frameIcon);
		} catch (IOException e) {
			// unable to open the icon image
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the first menu: a "new" item is replaced in place by a submenu holding that
	 * item, relabelled from "clearDesk", plus a new-window item. An exit item is appended after a
	 * separator when none exists, except on a Mac with the screen menu bar property equal to
	 * "true". A null bar or a bar with no menus is left alone.
	 */
	private void customizeMenuBar(JMenuBar mbar) {
		if(mbar == null || mbar.getMenuCount()==0) {
			return;
		}
		int i;
		boolean hasExitItem=false;
		JMenuItem item;
		JMenu menu = mbar.getMenu(0);
		boolean isMac = System.getProperty("os.name").indexOf("Mac")>=0;
		String moveOneOfItemsToAppleMenu = System.getProperty(
			System.getProperty("java.version").startsWith("1.3") ?
			"com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar");

		// select then deselect the first menu
		menu.setSelected(true);
		menu.setSelected(false);

		// remove(i) followed by insert(newMenu, i) keeps the item count, so i stays valid and the
		// next pass reaches the following item.
		for(i=0; i<menu.getItemCount(); i++) {
			// JMenu.getItem returns null for separators, which are skipped.
			if((item=menu.getItem(i)) == null) continue;
			String action = item.getActionCommand();
			if(action.equals("new")) {
				menu.remove(i);
				JMenu newMenu = BasicActions.createNewMenu();
				menu.insert(newMenu, i);
				newMenu.add(item);
				SwingUtil.initButton(item, RESOURCES, "clearDesk");
				newMenu.add(new ActionMenuItem(newWindowAction));
			} else if(action.equals("exit")) {
				hasExitItem=true;
			}
		}
		if(!hasExitItem && !(isMac && moveOneOfItemsToAppleMenu!=null && moveOneOfItemsToAppleMenu.equals("true"))) {
			menu.addSeparator();
			item = new ActionMenuItem(exitAction);
			menu.add(item);
			// The command is set so a later pass over the same bar sees an exit item and adds no
			// second one.
			item.setActionCommand("exit");
		}
	}

	/**
	 * Exit takes its texts from the shared BasicActions bundle and new-window from this class's
	 * bundle; they get command-key strokes Q and N.
	 */
	private void initActions() {
		SwingUtil.initAction(exitAction, BasicActions.RESOURCES, "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
		SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow", SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
	}

	/**
	 * Does nothing if the pane cancels the exit. Otherwise it shuts the pane, hides and disposes
	 * the frame, and removes it from the list; when the list is then empty, the process exits with
	 * status 0, or 1 if saving the state failed.
	 */
	final void close() {
		if(sketchPane.isExitCanceled()) return;

		if(isOleMode) {
			// Only a modified molecule prompts; a Yes prints the mrv text and then the image path,
			// each between its markers.
			if(sketchPane.isLoadedMolModified()) {
				int answer = JOptionPane.showConfirmDialog(this, "Would you like to update the Marvin OLE object?", "Update Marvin OLE", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(answer == JOptionPane.YES_OPTION) {
					System.out.print(BEGIN_DATA+sketchPane.getMol("mrv")+END_DATA);

					try {
						File f=createImageTempFile();
						System.out.print(BEGIN_IMAGE_PATH+f.getCanonicalPath()+END_IMAGE_PATH);
					} catch (Exception e) {
						// A failed image write prints only this message; the data block has
						// already been printed.
						System.err.println("Cannot create temporary file");
					}
				}
				

			}
		}
		
		sketchPane.exit();
		setVisible(false);
	        dispose();

		sketchWindows.remove(this);
		if(sketchWindows.size() == 0) {
			boolean ok = true;
			if(outSerName != null) {
				// The pane is detached from this frame before its state is written.
				sketchPane.removeActionListener(this);
				sketchPane.removePropertyChangeListener(this);
				ok = saveBeanState(outSerName);
			}
			System.exit(ok ? 0 : 1);
		}
	}
	
	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * The default close operation is DO_NOTHING_ON_CLOSE, so the window only goes away through
	 * close(), which can refuse.
	 */
	public void windowClosing(WindowEvent e) {
		close();
	}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	
	/**
	 * Only the pane's "close" command is handled; a null command or any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if(action != null) {
			if(action.equals("close")) close();
		}
	}

	/**
	 * A non-null "file" value puts the file name in front of the title, except in OLE mode, where
	 * the title stays plain.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals("file")) {
			File  file = (File)evt.getNewValue();
			if(file != null) {
				if(!isOleMode) setTitle(file.getName()+" - MarvinSketch "+VersionInfo.MARVIN_VERSION);
				else {
					setTitle("MarvinSketch "+VersionInfo.MARVIN_VERSION);
				}
			}
		}
	}
	
	/**
	 * Writes the pane wrapped in MSketch. The menu bar is handed back to the pane for the write so
	 * it is saved with it, then returned to the frame. Any failure prints a stack trace and
	 * returns false.
	 */
	private boolean saveBeanState(String name) {
		try {
			FileOutputStream fos = new FileOutputStream(name);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			JMenuBar mbar = getJMenuBar();
			sketchPane.setJMenuBar(mbar);
			setJMenuBar(null);
			oos.writeObject(new MSketch(sketchPane));
			setJMenuBar(mbar);
			sketchPane.setJMenuBar(null);
			oos.close();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Accepts either an MSketch wrapper or a bare MSketchPane. Any other object, a missing file or
	 * a read error gives null, which the constructor turns into exit status 1. The restored pane's
	 * menu bar moves onto this frame.
	 */
	private MSketchPane loadBeanState(String name) {
		try {
			FileInputStream fis = new FileInputStream(name);
			// Must be set before readObject so that restored frame references resolve to this
			// frame.
			loading = this;
			Object obj = (new ObjectInputStream(fis)).readObject();
			MSketchPane sketchPane;
			if(obj instanceof MSketch) {
				sketchPane = ((MSketch)obj).getMSketchPane();
			} else if(obj instanceof MSketchPane) {
				sketchPane = (MSketchPane)obj;
			} else {
				System.err.println("Cannot deserialize "+obj);
				return null;
			}

			setJMenuBar(sketchPane.getJMenuBar());
			sketchPane.setJMenuBar(null);
			fis.close();
			return sketchPane;
		} catch(FileNotFoundException e) {
			System.err.println(name+" not found");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The frame that loadBeanState is reading a state for. The frame itself stays out of a saved
	 * state (its windows, e.g. a dialog read back, cannot be written again); the menu bar's
	 * actions that point at it are read back pointing at this frame.
	 */
	private static Sketch loading;

	/**
	 * Any Sketch reached during serialization is written as a LoadingFrame instead of the frame
	 * itself.
	 */
	private Object writeReplace() {
		return new LoadingFrame();
	}

	/**
	 * On reading, readResolve swaps this placeholder for the frame held in loading.
	 */
	private static class LoadingFrame implements Serializable {
		private Object readResolve() {
			return loading;
		}
	}

	/**
	 * Packs the frame, centers it on the screen and shows it; callers queue it with invokeLater so
	 * this runs on the event thread.
	 */
	static class ShowWindow implements Runnable {
		private JFrame win;
		ShowWindow(JFrame win) {
			this.win = win;
		}
		public void run() {
			win.pack();
			win.setLocationRelativeTo(null);
			win.setVisible(true);
		}
	}
	
	/**
	 * Parses the options, then creates one frame per input, all sharing one UserSettings loaded
	 * once.
	 */
	public static void main(String args[]) {
		Vector inputs = new Vector();
		int debugLevel = 0;
		boolean isExperimentalSelected=false;
		String deserialize = null;
		String serialize = null;

		String help = "MarvinSketch "+MSketchPane.VERSION+", (C) 2000-2008 Example Corp.\n"+
			"Usage: msketch [options] [files or URLs...]\n"+
			"Options:\n"+
			"-h  --help     this help message\n"+
			"-              import a structure from standard input\n"+
			"--debug        debug mode\n"+
			"--serialize    write state into the file MarvinSketch.ser at exit\n"+
			"--deserialize  read state from the file MarvinSketch.ser at start";
		for(int i=0; i<args.length; i++) {
			if(args[i].startsWith("--")) {
				if(args[i].equals("--help")){
					System.out.println(help);
					return;
				} else if(args[i].equals("--debug")) debugLevel++;
				else if(args[i].equals("--serialize")) serialize = "MarvinSketch.ser";
				else if(args[i].equals("--deserialize")) deserialize = "MarvinSketch.ser";	
				else if(args[i].equals("--devel")) isExperimentalSelected=true;
				else if(args[i].equals("--desktoplauncher")) {} // accepted and ignored
				else if(args[i].equals("--olemode")) 
					isOleMode =true;
				else System.err.println("WARNING: Unknown option "+args[i]);

			} else if(args[i].equals("-")) {
				inputs.addElement("-");
			} else if(args[i].startsWith("-")) {
				// A single-dash group is read letter by letter: in "-xh", 'x' prints a warning,
				// then 'h' prints the help and returns.
				for(int j=1; j<args[i].length(); j++) {
					switch(args[i].charAt(j)) {
					case 'h':
						System.out.println(help);
						return;
					default:
						System.err.println("WARNING: Unknown option -"+args[i].charAt(j));
					}
				}
			} else {
				inputs.addElement(args[i]);
			}
		}
		
		// With no inputs, one empty string is queued so that one window still opens with nothing
		// loaded.
		if(inputs.size() == 0) inputs.addElement("");

                UserSettings settings = new UserSettings();

		settings.tryToLoad();
		for(int i=0; i<inputs.size(); i++) {
			String input = (String)inputs.elementAt(i);
			// Every frame restores from the same deserialize file and gets the same outSerName,
			// but only the last frame to close writes it.
			Sketch sketch = new Sketch(deserialize, settings,isExperimentalSelected);
			if(debugLevel > 0) {
				sketch.sketchPane.setDebug(debugLevel);
			}
			sketch.outSerName = serialize;
			// Showing is queued before the input is read, so the read below runs on the main
			// thread.
			SwingUtilities.invokeLater(new ShowWindow(sketch));
			boolean doshow = false;
			if(input.equals("-")) {
				MolImporter mi = null;
				try {	
					sketch.sketchPane.beginHourglass(); 
					mi = new MolImporter(System.in, null);
					Molecule m = new RgMolecule();
					MDocument doc = mi.readDoc(null, m);
					// A structure with fewer than 2 dimensions is cleaned to 2D coordinates before
					// it is shown.
					if(m.getDim() < 2) m.clean(2, null);
					sketch.sketchPane.setDocument(doc);
				} catch(IOException e) {
					sketch.sketchPane.showErrorDialog("Read error on the standard input:\n"+e.getMessage(), e); 
				} finally {
					if(mi != null) {
						try {
							mi.close();
						} catch(IOException ex) {
							ex.printStackTrace();
						}
					}
					// In finally, so the hourglass also ends after a read error.
					sketch.sketchPane.endHourglass();
				}
			} else if(input.length() != 0) {
				// A directory opens the file dialog there, an existing file is loaded as a file,
				// and any other string, such as a URL as the help text says, is passed on as text.
				File f = new File(input);
				if(f.isDirectory()) {					
					doshow=true;
					sketch.sketchPane.setDirectory(f);
				} else if(f.isFile()) sketch.sketchPane.setMol(f, null);
				else sketch.sketchPane.setMol(input);
			}
			if(doshow) sketch.sketchPane.showFileOpenDialog();
		}
		
	}

	// writes the current molecule as an EMF image into a temporary file
	private File createImageTempFile() throws IOException,MolFormatException,MolExportException,FileNotFoundException {
		// Creates an ole*.emf file in the default temp directory, parses the pane's mrv text back
		// into a molecule and exports it; the stream is closed in finally even if the export
		// fails.
		File f = File.createTempFile("ole",".emf");
		FileOutputStream outFile=new FileOutputStream(f);
		try {
			MolExporter exp=new MolExporter(outFile,"emf");
			exp.write(MolImporter.importMol(sketchPane.getMol("mrv")));
			exp.close();
		} finally {
			outFile.close();
		}
		return f;
	}

}
