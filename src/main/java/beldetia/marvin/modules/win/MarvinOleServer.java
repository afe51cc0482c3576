/*
 * Registers or unregisters a native OLE server executable by running it with a command-line
 * switch, and reads from the Windows registry where the server and its document CLSID are
 * registered. A single shared instance comes from currentMarvinOleServer. It locates the
 * executable once and caches the path, and it caches registry reads. INVALID_VALUE marks a failed
 * lookup, so the failure is also cached and reported as null. Under Web Start, the executable is
 * first refreshed into a per-user library directory through InstallMarvinBeans; otherwise it must
 * lie in the codebase directory.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class MarvinOleServer {
    
    private static final String OLESERVER_REGPATH = "HKCR\\MarvinOLE.Document\\protocol\\StdFileEditing\\server\\";
    private static final String OLESERVER_CLID    = "HKCR\\MarvinOLE.Document\\CLSID\\";
    private static final String OLESERVEREXE =  "marvinOLEServer.exe";
    
    /**
     * This marker means "looked up and not found", as distinct from null, which means "not looked
     * up yet".
     */
    private static final String INVALID_VALUE = "invalid_value";
    
    private static boolean DEBUG = false;
    
    private String registeredOLEServerPath = null;
    private String currentOLEServerPath = null;
    
    /**
     * The instance is created on the first call to currentMarvinOleServer and reused afterwards.
     */
    private static MarvinOleServer  moleserv = null;
    
    private String MarvinDocClsid = null;
    
    public static MarvinOleServer currentMarvinOleServer() {
        if (moleserv == null) {
            moleserv = new MarvinOleServer();
        }
        return moleserv;
    }
    
    /**
     * Példányosítja a currentOLEServerPath-t
     *
     * <br>JWS esetén a marvinbeans könyvtárba tölti le az állományokat,
     * egyébként a codebase könyvtárban keresi az exe-t.
     */
    private void initCurrentOLEServerPath() throws IOException {
        if (currentOLEServerPath != null) {
            return;
        }
        // The marker is set before the lookup, so if the lookup throws, the path stays
        // INVALID_VALUE. Later calls then return at once, and runOLEServerExe reports "not
        // available" instead of trying again.
        currentOLEServerPath = INVALID_VALUE;
        
        String codeBaseDir = FindCodeBase.getCodeBaseDir();
        File exefile = null; 
        
        URL urlCodeBase = null;
        if (Environment.JAVAWEBSTART) {            
            // itt egy példányt csinálunk, ahová ki kéne rakni/ellenőrizni a frissességét
            File dotLibDir = DotfileUtil.getDotFile("lib/marvinbeans");
            exefile = new File(dotLibDir, OLESERVEREXE);
            // ha már létezett, a frissítés hibája nem végzetes
            boolean FileExists = exefile.exists();

            // ha a codeBaseDir nem URL, a JWS codebase lib könyvtárát használjuk
            if (FindCodeBase.isURL(codeBaseDir)) {
                urlCodeBase = new URL(codeBaseDir);
            } else {
                // When the codebase directory is a local path, the download base is resolved as
                // 'lib' relative to the Web Start codebase URL.
                codeBaseDir = FindCodeBase.getJwsCodeBase();
                urlCodeBase = new URL(codeBaseDir);
                urlCodeBase = new URL(urlCodeBase, "lib");
            }
	        
            // mindig (meg)hívjuk, hogy az állományok frissek legyenek
            try {
                // A failed refresh is fatal only when the executable was not already present;
                // otherwise the old copy is used and the error is printed.
                new InstallMarvinBeans(urlCodeBase, dotLibDir);
            } catch(IOException e) {
                if(!FileExists) {
                    throw e;
                } else {
                    System.err.println("Cannot update " + dotLibDir.getAbsolutePath() + " :\n" + e.getMessage());
                }
            }
        } else {
            exefile = new File(codeBaseDir, OLESERVEREXE);
        }
        // This check comes after any download, so under Web Start the file may just have been
        // fetched.
        if (!exefile.exists()) {
            throw new IOException("Cannot find " + exefile.getAbsolutePath());
        }
        currentOLEServerPath = exefile.getCanonicalPath();
    }
    
    /**
     * Regisztrálja az OLE Servert.
     * Ha szükséges, létrehozza a jar.properties állományt.
     */
    public void register() throws IOException, InterruptedException {
        // Before registering, this writes a 'marvinjar.name=<jar>' line to jar.properties in the
        // codebase directory. It does so only when that file is missing and beldetia/marvin/Sketch
        // is loaded from a jar other than MarvinBeans.jar. A write failure is only printed, and
        // registration continues.
        String codeBaseDir = FindCodeBase.getCodeBaseDir();
        File nt = new File(codeBaseDir, "jar.properties");
        if (!nt.exists()) {
            String jarname = FindCodeBase.getJarName("beldetia/marvin/Sketch");
            if (jarname != null && !jarname.equals("MarvinBeans.jar")) {
               String strjarname = "marvinjar.name="+jarname;
               try {
                   BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(nt));
                   bos.write(strjarname.getBytes(), 0, strjarname.length());
                   bos.close();
               } catch (IOException e) {
                  System.err.println("Cannot create "+nt.getAbsolutePath());
               }
            }
        }
        String regstring = "/Register";
        runOLEServerExe(regstring);
    }
    
    public void unregister() throws IOException, InterruptedException {
        String unregstring = "/unregister";
        runOLEServerExe(unregstring);
    }
    
    /**
     * The switch is appended after a single space. The cached registered path is cleared when the
     * registry is readable, so getRegisteredOLEServerPath reads it again after the command. I/O
     * errors and interrupts are rethrown with the command text, and the command's output is
     * printed only when DEBUG is set.
     */
    private void runOLEServerExe(String runerHint) throws IOException, InterruptedException {
        if (!Environment.isOLEServerPlatform()) {
            throw new UnsupportedPlatformException("OLE Server (un)registration is not supported.");
        }
	    
        initCurrentOLEServerPath();
        if (currentOLEServerPath.equals(INVALID_VALUE)) {
            throw new IOException("marvinOLEServer.exe is not available.");
        }
 
        String proc = currentOLEServerPath;
        if (runerHint != null) {
            proc += " "+runerHint;
        }
        // a regisztrált útvonalat újra kell olvasni
        if (WinReg.currentWinReg().isAvailable()) { 
            registeredOLEServerPath = null;
        }            
        try {
            String error = WinReg.runCommand(proc);
            if (DEBUG) {
                System.err.println("command:"+proc+"\n"+error);
            }
        } catch (IOException ioe) {
            throw new IOException("Unknow I/O exception by running the following command:"+proc+"\n");
        } catch (InterruptedException ie) {
            throw new InterruptedException("Running of "+proc+" halt.");
        }
    }
    
    
    
    
    /**
     * Megmondja, hogy a registry-ben milyen elérési úton hivatkozik az OLE Server már.
     * Ez nem azonos az éppen futatni kivánt megoldás útvonalával
     * @return null, ha nem létezik.
     */
    public String getRegisteredOLEServerPath() {
        // The last five characters of the registry value are dropped before the rest is made
        // canonical. A value of five characters or fewer, or a missing value, is cached as not
        // registered. Once set, the cached result is reused until runOLEServerExe clears it.
        if (registeredOLEServerPath == null) {
            String value = WinReg.currentWinReg().readReg(OLESERVER_REGPATH);
            if (value != null && value.length() >  5) {
                String path = value.substring(0, value.length() - 5);
                File fpath = new File(path);
                try {
                    registeredOLEServerPath = fpath.getCanonicalPath();
                } catch (IOException ioe) {
                    registeredOLEServerPath = INVALID_VALUE;
                }
            } else {
                registeredOLEServerPath = INVALID_VALUE;
            }
        }
        if (registeredOLEServerPath.equals(INVALID_VALUE)) {
            return null;
        }
        return registeredOLEServerPath;
    }
    
    /**
     * Visszaadja a Marvin OLE dokumentum registry-ben tárolt CLSID-jét.
     *
     * @return a CLSID, ha a registry elérhető és a Marvin be van regisztrálva, null egyébként
     */
    public String getMarvinDocClsid() {
        // With the registry readable and nothing cached, the first and last characters of the
        // value are removed; for example, '{ABC}' gives 'ABC'. With the registry unreadable, the
        // marker is stored, so the method returns null.
        if (MarvinDocClsid ==  null && WinReg.currentWinReg().isAvailable()) {
            String value = WinReg.currentWinReg().readReg(OLESERVER_CLID);
            StringBuffer strBuff = new StringBuffer(value == null ? "" : value);
            if (strBuff.length() != 0) {
                strBuff.deleteCharAt(strBuff.length()-1);
                strBuff.deleteCharAt(0);
                MarvinDocClsid = strBuff.toString();
            } else {
                MarvinDocClsid = INVALID_VALUE;
            }
        } else if (!WinReg.currentWinReg().isAvailable()) {
            MarvinDocClsid = INVALID_VALUE;
        }
        if (MarvinDocClsid.equals(INVALID_VALUE)) {
            return null;
        }
        return MarvinDocClsid;
    }
}
