/*
 * Builds, once at class initialisation, the flavor objects that the selection classes offer, and
 * links the MDL and EMF flavors to native clipboard names in the default SystemFlavorMap. Static
 * initialisers run in textual order, each adding its flavor to a shared list: mrv, mol, rxn, emf
 * (Windows only), image, plain text, string and smiles. findFormatDataFlavor scans that list to
 * map a format name back to its flavor, and StructureSelection reads the public fields directly.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.util.Vector;

public class DataFlavorFactory implements CopyOptConstants {
	
	/**
	 * Declared before every static block that adds to it; placed after them, it would still be
	 * null when those blocks run.
	 */
	private static final Vector flavors = new Vector();

  // Marvin specific data flavors

  public static final FormatDataFlavor mrvFormatFlavor;
  static {
    mrvFormatFlavor = new FormatDataFlavor("chemical/x-beldetia-marvinfile", "Marvin Document");
    mrvFormatFlavor.setFormat("mrv");
    flavors.add(mrvFormatFlavor);
  }
  /**
   * Field initialisers and static blocks run interleaved in order, so registration happens here
   * and the add follows in the next block.
   */
  public static final FormatDataFlavor molFormatFlavor = registerMdlRxnFlavor("mol");
  static {
    flavors.add(molFormatFlavor);
  }
  public static final FormatDataFlavor rxnFormatFlavor = registerMdlRxnFlavor("rxn");
  static {
    flavors.add(rxnFormatFlavor);
  }
  public static final FormatDataFlavor emfFormatFlavor;
  static {
    emfFormatFlavor = new FormatDataFlavor("image/emf", "Enhanced Meta File");
    emfFormatFlavor.setFormat("emf");
    if (Environment.MSWINDOWS) {
      // The EMF flavor joins the list only on Windows, so elsewhere findFormatDataFlavor("emf")
      // returns null.
      if (registerFlavor("ENHMETAFILE", emfFormatFlavor)) {
        flavors.add(emfFormatFlavor);
      }
    }
  }
	public static final FormatDataFlavor imageFormatFlavor;
  static {
    imageFormatFlavor = new FormatDataFlavor("image/x-java-image; class=java.awt.Image", "Image");
    imageFormatFlavor.setFormat("image");
    flavors.add(imageFormatFlavor);
  }
  public static final FormatDataFlavor plaintextFormatFlavor;
  static {
    plaintextFormatFlavor = new FormatDataFlavor("text/plain; charset=unicode; class=java.io.InputStream", "Plain Text");
    plaintextFormatFlavor.setFormat("PlainText");
    flavors.add(plaintextFormatFlavor);
  }
  public static final FormatDataFlavor stringFormatFlavor;
  static {
    stringFormatFlavor = new FormatDataFlavor(DataFlavor.stringFlavor.getMimeType(), DataFlavor.stringFlavor.getHumanPresentableName());
    stringFormatFlavor.setFormat("String");
    flavors.add(stringFormatFlavor);
  }
  public static final FormatDataFlavor smilesFormatFlavor;
  static {
  	smilesFormatFlavor = new FormatDataFlavor("chemical/x-daylight-smiles", "SMILES");
  	smilesFormatFlavor.setFormat("smiles");
  	flavors.add(smilesFormatFlavor);
  }
  // register MDL molfile and rxnfile flavors
  private static FormatDataFlavor registerMdlRxnFlavor(String format) {
    // On Windows and macOS, mol and rxn share one native name. setFlavorsForNative replaces the
    // flavors for a native, so after the rxn call that native maps back only to the rxn flavor.
    // Other platforms get the separate names MDL_MOL and MDL_RXN. Any other format returns null
    // with nothing registered.
    String nativeName = null;
    FormatDataFlavor flavor = null;
    if (format.equals("mol")) {
      flavor = new FormatDataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
      flavor.setFormat("mol");
      nativeName = "MDL_MOL";
      // platform specific native clipboard names
      if (Environment.MSWINDOWS) {
        nativeName = "MDLCT";
      }
      else if (Environment.MACOS) {
        nativeName = "swsC";
      }
    }
    else if (format.equals("rxn")) {
      flavor = new FormatDataFlavor("chemical/x-mdl-rxn", "RXN Molfile");
      flavor.setFormat("rxn");
      nativeName = "MDL_RXN";
      // platform specific native clipboard names
      if (Environment.MSWINDOWS) {
        nativeName = "MDLCT";
      }
      else if (Environment.MACOS) {
        nativeName = "swsC";
      }
    }
    else {
      return null;
    }
    SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
    map.setNativesForFlavor(flavor, new String[] {nativeName});
    map.setFlavorsForNative(nativeName, new DataFlavor[] {flavor});
    
    return flavor;
  }

  private static boolean registerFlavor(String nativeCode, DataFlavor flavor) {
    if (nativeCode!=null && flavor!=null) {
      SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
      // addUnencodedNativeForFlavor adds the native to the flavor's existing list; false is
      // returned only for a null argument.
      map.addUnencodedNativeForFlavor(flavor, nativeCode);
      return true;
    }
    return false;
  }

  public static Vector getSupportedFlavorsVector() {
    // Returns the shared list itself, so changes made by a caller alter later lookups.
    return flavors;
  }
  
  public static Vector createSelectedFlavorsVector(String[] formats) {
  	Vector vec = new Vector();
  	for (int i=0; i<formats.length; i++) {
  		// An unknown format adds a null entry, which keeps the result aligned index by index with
  		// formats.
  		vec.add(findFormatDataFlavor(formats[i]));
  	}
  	return vec;
  }
  
  public static FormatDataFlavor findFormatDataFlavor(String format) {
  	System.err.println("findFormatDataFlavor("+format+")");
  	for (int i = 0; i < flavors.size(); i++) {
  		// Linear scan where the first match wins; the comparison is case-sensitive, so "plaintext"
  		// does not find "PlainText".
  		if (format.equals(((FormatDataFlavor)flavors.get(i)).getFormat())) {
  			return (FormatDataFlavor)flavors.get(i);
  		}
  	}
  	return null;
  }
}
