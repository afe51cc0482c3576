/*
 * Places a molecule on the system clipboard in one or several forms: structure text, SMILES, a
 * rendered AWT image, a graphics stream produced by an export module, or an OLE object on Windows.
 * Each copy method wraps its data in a Transferable, either alone or combined in a MixedSelection,
 * and hands it to the clipboard with one shared no-op owner. StructureSelection calls back
 * getMolStr only when a flavor is requested, so it converts whatever molecule is held at that
 * moment, and setMol can change it. Rendering builds a new MolPainter on the panel painter's
 * common settings, rotation transform and scale, sized to the molecule's bounds.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Class controlling copy actions: counts which data flavors
 * must be provided to the clipboard and can create a stream
 * to a Transferable object.
 */
public class CopyControl implements CopyOptConstants, CallbackIface {

  /**
   * Single owner shared by every clipboard write here; its lostOwnership does nothing, so losing
   * the clipboard to another application needs no cleanup.
   */
  private static EmptyClipboardOwner staticClipOwner = new EmptyClipboardOwner();

  private Molecule mol = null;
  private MolPanel molPanel = null;
  private MolPainter painter = null;
  /**
   * Above zero, copyAsOLE reports to standard error when the OLE module cannot be loaded.
   */
  private int debug = 1;

  /**
   * Looks up the system clipboard on each call rather than keeping a reference.
   */
  public static Clipboard getMClipboard() {
    return Toolkit.getDefaultToolkit().getSystemClipboard();
  }

  /**
   * The panel supplies the error display and the context for loading modules; the painter supplies
   * rendering settings, transform and scale.
   */
  public CopyControl(Molecule m, MolPanel p, MolPainter mp) {
    mol = m;
    molPanel = p;
    painter = mp;
  }

  public void setMol(Molecule m) {
  	mol = m;
  }
  
  public Molecule getMol() {
  	return mol;
  }

  /**
   * Package-private because StructureSelection calls it when a structure flavor is requested. The
   * name "smiles" goes through the SMILES converter and takes the first element of its result; any
   * other name is passed to Molecule.toFormat. A conversion failure is reported to the panel's
   * error display and gives null, which callers treat as nothing to copy.
   */
  String getMolStr(String iformat) {
    String r = null;
    String[] ret;
    try {
      if (iformat.equals("smiles")) {
        ret = MFileFormatUtil.convertToSmilingFormat(mol);
        if (ret != null) {
          r = ret[0];
        }
      } else {
        r = mol.toFormat(iformat);
      }
      return r;

    } catch (SecurityException e) {
      molPanel.getErrorDisplay().error("SMILES module cannot be loaded", e);
    } catch (Throwable e) {
      molPanel.getErrorDisplay().error("Cannot convert molecule to SMILES", e);
    }
    return null;
  }

  /**
   * Converts the molfile into MDLCT format: every line is written
   * preceded by a byte holding its length.
   */
  static byte[] convertMolfileToMDLCT(String mfile) {
    // Example: "ab\r\ncd" gives the bytes 2,a,b,2,c,d. At the '\r' the two-character line is
    // written, the following '\n' differs from it so the pair is consumed as one break, and the
    // unterminated tail "cd" is written after the loop.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Holds the start index of the current line.
    int length = 0;
    for (int i=0; i<mfile.length(); i++) {
      char c = mfile.charAt(i);
      if (c=='\n' || c=='\r') {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so this length byte,
        // like each character written below, covers 0 to 255.
        buffer.write(i-length);
        for (int j=length; j<i; j++) {
          buffer.write( mfile.charAt(j));
        }
        if (i+1<mfile.length()) {
          c = mfile.charAt(i+1);
          // A CR LF or LF CR pair counts as one line end, but two equal characters such as "\n\n"
          // are two breaks and yield an empty line with a zero length byte.
          if ((c=='\n' || c=='\r') && c!=mfile.charAt(i)) {
            i++;
          }
        }
        length = i+1;
      }
    }
    // Writes a last line that has no terminator; a string ending in a break leaves length equal to
    // its size, and nothing more is written.
    if (length<mfile.length()) {
      buffer.write(mfile.length()-length);
      for (int j=length; j<mfile.length(); j++) {
        buffer.write( mfile.charAt(j));
      }
    }
    return buffer.toByteArray();
  }

  /**
   * Draws the molecule, or its whole document when it belongs to one, onto an image exactly the
   * size of its bounds. The image comes from the dynamically loaded CreateImage module, which
   * receives the size and the background colour as an RGB integer.
   */
  Image createImage() {
    MolPainter mp = new MolPainter(painter.getCommon());
    CTransform3D tr = painter.getRTransform();
    // The rotation transform is reused with its scale set to 1.0, while the panel's zoom is passed
    // separately through setScale.
    tr.setScale(1.0);
    mp.setRTransform(tr);
    double scale = painter.getScale();
    mp.setScale(scale);
    mp.setCentralized(true);
    mp.setBoundsFor(mol, false);
    Rectangle r1 = mp.getBoundsFor(new Molecule[] {mol}, scale);
    Dimension d = new Dimension(r1.width, r1.height);
    mp.setScreen(d);
    CallbackIface createImage = (CallbackIface)MarvinModule.load("CreateImage", molPanel);
    Object[] args = new Object[2];
    args[0] = d;
    args[1] = new Integer(mp.getCommon().getBackground().getRGB());
    Image image = (Image)createImage.callback(null, args);
    Graphics2D g = (Graphics2D)image.getGraphics();
    MDocument doc = mol.getDocument();
    if (doc!=null) {
      mp.paintDocument(g, doc, null);
    } else {
      mp.paintMolecule(g, mol);
    }
    return image;
  }

  /**
   * Wraps the exported bytes in a stream, or returns null when no export was produced.
   */
  public ByteArrayInputStream createGraphicsStream(String format) {
    byte[] bytes = createGraphicsStreamArray(format);
    if (bytes != null) {
      return new ByteArrayInputStream(bytes);
    }
    return null;
  }

  public byte[] createGraphicsStreamArray(String format) {
    return createGraphicsStreamArray(format, 1);
  }

  /**
   * coef multiplies only the canvas size: bounds of 200 by 100 with coef 2 give a 400 by 200
   * canvas. Returns null when the export module for the format cannot be created, whether it
   * throws MolExportException or yields null; otherwise the module turns the ExportGraphics into
   * bytes through its doExportImage callback.
   */
  public byte[] createGraphicsStreamArray(String format, int coef) {
    MolPainter mp = null;
    // 3D rendering styles are replaced by a simpler one for EMF export
    if (format.equals("emf") && painter.getCommon().getRenderingStyle()>MolPainterCommon.STICKS) {
      // The substitute rendering is set on a new MolPainterCommon built from the current one, not
      // on the panel painter's own common object.
      mp = new MolPainter(new MolPainterCommon(painter.getCommon()));
      if (painter.getCommon().getRenderingStyle() == 393216)
        mp.getCommon().setRendering("sticks");
      else
        mp.getCommon().setRendering("wireframe");
    } else
      mp = new MolPainter(painter.getCommon());
    CTransform3D tr = painter.getRTransform();
    tr.setScale(1.0);
    mp.setRTransform(tr);
    double scale = painter.getScale();
    mp.setScale(scale);
    mp.setCentralized(true);
    mp.setBoundsFor(mol, false);
    Rectangle r = mp.getBoundsFor(new Molecule[] {mol}, scale);
    Dimension d = new Dimension(r.width*coef, r.height*coef);
    mp.setScreen(d);
    CallbackIface exportModule = null;
    try {
      exportModule = (CallbackIface)MFileFormatUtil.createExportModule(format);
    } catch (MolExportException ex) {
    	
    }
    if (exportModule == null) {
      return null;
    }
    ExportGraphics eg = new ExportGraphics(d, mp.getCommon().getBackground());
    // The graphics context comes from the export module, so painting into g records the drawing
    // for that module before doExportImage is called.
    Graphics2D g = eg.getGraphics2D(exportModule);
    MDocument doc = mol.getDocument();
    if (doc!=null) {
      mp.paintDocument(g, doc, null);
    } else {
      mp.paintMolecule(g, mol);
    }
    Object[] args = new Object[1];
    args[0] = eg;
    return (byte[])exportModule.callback("doExportImage", args);
  }

  public void copyAsGraphicsStream() {
    GraphicsStreamSelection gs = new GraphicsStreamSelection(this);
    getMClipboard().setContents(gs, staticClipOwner);
  }

  /**
   * Does nothing outside Windows. The OLE module receives this object in its oleToClipboard
   * callback and does the clipboard work itself.
   */
  public void copyAsOLE() {
    if (!Environment.MSWINDOWS) {
      return;
    }
    CallbackIface oleCb = (CallbackIface)MarvinModule.load("common.swing.OleCopy", molPanel);
    if (oleCb != null) {
      oleCb.callback("oleToClipboard", this);
    } else {
      if (debug>0) {
        System.err.println("OLE copy is not supported");
      }
    }
  }

  public void copyAsStructure() {
    StructureSelection st = new StructureSelection(this);
    getMClipboard().setContents(st, staticClipOwner);
  }

  public void copyAsPlainText() {
    // A molecule with no recorded input format is copied as mrv.
    String iformat = mol.getInputFormat();
    if (iformat == null) {
      iformat = "mrv";
    }
    String r = getMolStr(iformat);
    if (r!=null) {
      copyAsString(r);
    }
  }

  public void copyAsSmiles() {
    String r = getMolStr("smiles");
    if (r!=null) {
      copyAsString(r);
    }
  }

  public static void copyAsString(String txt) {
    StringSelection string = new StringSelection (txt);
    getMClipboard().setContents(string, staticClipOwner);
  }

  public static void copyAsImage(Image image) {
    ImageSelection imgSel = new ImageSelection(image);
    getMClipboard().setContents(imgSel, staticClipOwner);
  }

  /**
   * Only image, emf, structure, smiles and ole are recognised here; other names, including
   * PlainText, are skipped. The image is rendered at once, while structure and emf selections
   * produce their data on request. A SMILES entry is added only if conversion succeeds.
   */
  private void copyMixed(String[] formats) {
    Vector tVector = new Vector();
    boolean ole = false;
    for (int i=0; i<formats.length; i++) {
      if (formats[i].equals("image")) {
        Image image = createImage();
        ImageSelection imgSel = new ImageSelection(image);
        tVector.add(imgSel);
      } else if (formats[i].equals("emf")) {
        GraphicsStreamSelection gs = new GraphicsStreamSelection(this);
        tVector.add(gs);
      } else if (formats[i].equals("structure")) {
        StructureSelection st = new StructureSelection(this);
        tVector.add(st);
      } else if (formats[i].equals("smiles")) {
        String r = getMolStr("smiles");
        if (r!=null) {
          StringSelection string = new StringSelection (r);
          tVector.add(string);
        }
      } else if (formats[i].equals("ole")) {
        ole = true;
      }
    }
    MixedSelection st = new MixedSelection();
    for (int k=0; k<tVector.size(); k++) {
      st.addTransferable ((Transferable)tVector.get(k));
    }
    getMClipboard().setContents(st, staticClipOwner);
    // OLE runs after the mixed contents have been placed on the clipboard.
    if (ole) {
      copyAsOLE();
    }
  }

  /**
   * More than one name goes to copyMixed; a single name goes to the matching copy method, and an
   * unknown name does nothing. An empty array throws ArrayIndexOutOfBoundsException at formats[0].
   */
  public void copy(String[] formats) {
    if (formats.length>1) {
      copyMixed(formats);
      return;
    }
    String fmt = formats[0];
    if (fmt.equals("image")) {
      copyAsImage(createImage());
    } else if (fmt.equals("emf")) {
      copyAsGraphicsStream();
    } else if (fmt.equals("structure")) {
      copyAsStructure();
    } else if (fmt.equals("smiles")) {
      System.err.println("copyAsSmiles()");
      new Exception().printStackTrace();
      copyAsSmiles();
    } else if (fmt.equals("PlainText")) {
      copyAsPlainText();
    } else if (fmt.equals("ole")) {
      copyAsOLE();
    }
  }
  
  
  // implementation of CallbackIface
	public Object callback(String cbName, Object args) {
		// Only the callback name copy with a String argument triggers a copy, as a one-element
		// format list; every call returns null.
		if (cbName.equals("copy")) {
			if (args instanceof String) {
				copy(new String[]{(String)args});
			}
		}
		return null;
	}

  static class EmptyClipboardOwner implements ClipboardOwner {
        public EmptyClipboardOwner() {}

        public void lostOwnership(Clipboard clip, Transferable contents) {}
  }
}
