/*
 * Places the native COM bridge library and its license file in a versioned per-user directory,
 * extracting them from a natives jar. That jar is either downloaded from a codebase URL or read
 * from the local codebase directory. configure must be called before install, because install uses
 * the directory that configure sets. configure throws SecurityException when the environment is
 * flagged as untrusted.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class Jacozoom {
    
    /**
     * A verziószám a library könyvtárának útvonalában szerepel.
     */
    public static final String JACOZOOM_VERSION = "1_0";
    
    /**
     * This field is set only by configure and stays null until then.
     */
    private static File jacozoomDir = null;
    
    private static String libname = "izmjnicom.dll";
    private static String license = "21100624.LIC";
    
    
    
    /**
     * A <tt>Jacozoom</tt> telepítő módot konfigurálja.
     * Hívása szükséges a <tt>Jacozoom</tt> használata
     * első lépéseként.
     */
    public static void configure() throws SecurityException {
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: JacoZoom library is not accessible");
        }
        jacozoomDir = DotfileUtil.getDotFile("lib/jacozoom-"+JACOZOOM_VERSION);
    }
    
    
    /**
     * Kiírja a library-t reprezentáló állományokat a kívánt helyre
     * @return az izmjnicom.dll File példánya.
     * @throws IOException ha a library nem létezik vagy nem hozható létre
     */
    public static File install() throws IOException {
        if (!jacozoomDir.exists()) {
           if (!jacozoomDir.mkdirs()) {
               throw new IOException("Cannot create "+jacozoomDir.getAbsolutePath());
           }
        }

        File libfile = new File(jacozoomDir, libname);
        File licfile = new File(jacozoomDir, license);
        
        // Under Web Start, a codebase directory given as a URL takes precedence over the
        // environment's codebase. When neither yields a URL, the jar is read from the local
        // codebase directory without downloading.
        URL codebase = Environment.getCodeBase();
        File jarfile = null;
        String codebasedir = FindCodeBase.getCodeBaseDir();
        String jarname = getNativeJarName(codebasedir);
        if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codebasedir)) {
            codebase = new URL(codebasedir);
        }
        if (codebase != null) { 
            URL jarurl = new URL(codebase, jarname);
            jarfile = new File(jacozoomDir, jarname);
            // When a codebase URL exists, the jar is downloaded on every call, even if the library
            // and license were already extracted.
            Environment.downloadURL(jarurl, jarfile);
        } else {
            jarfile =  new File(codebasedir, jarname);
        }
        // Files are extracted only when missing, so an existing library or license is kept even if
        // the jar is newer. The canRead checks then catch a failed extraction.
        if (!libfile.exists()) {
            InstallFromJar.extractFromJar(jarfile, libname, jacozoomDir);
        }
        if (!libfile.canRead()) {
            throw new IOException("Cannot find "+libfile.getAbsolutePath());
        }
        if (!licfile.exists()) {
            InstallFromJar.extractFromJar(jarfile, license, jacozoomDir);
        }
        if (!licfile.canRead()) {
            throw new IOException("Cannot find "+licfile.getAbsolutePath());
        }
        return libfile;
    }
    
    
    /**
     * Under Web Start with a non-URL codebase directory, the name gets an 'RM' prefix; for
     * example, 'izmcom-natives.jar' becomes 'RMizmcom-natives.jar'.
     */
    public static String getNativeJarName(String codebasedir) throws IOException {
        String jarname = "izmcom-natives.jar";
        if (Environment.JAVAWEBSTART && !FindCodeBase.isURL(codebasedir)) {
            jarname = "RM"+jarname;
        }
        return jarname;
    }
    
    
}
