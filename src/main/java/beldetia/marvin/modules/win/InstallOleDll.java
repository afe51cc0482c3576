/*
 * Loads and registers a native COM bridge library, recording the outcome in a static state byte.
 * The constructor calls init while the state is 0 and converts an unsupported platform, or any
 * IOException, into InstantiationException. A failed attempt leaves the state at 0, so the next
 * construction tries again. Registration finds its target method by reflection, so this class
 * links without that library on the classpath.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.lang.reflect.Method;

public class InstallOleDll {
    
    private static String dllpath = null;
    private static Method runRoyaltyFreeMethod = null;
    
    /**
     * The state values are 0 for not yet attempted, 1 for unsupported platform, and 2 for loaded
     * and registered.
     */
    private static  byte init = 0;
    
    
    public InstallOleDll() throws InstantiationException {
        if (init == 0) {
            try {
                init();
            } catch (IOException e) {
                throw new InstantiationException("Cannot register JacoZoom:"+e.getMessage());
            }
        }
        if (init == 1) {
           throw new InstantiationException("Unsupported platform for JacoZoom");
        }
    }
    
    /**
     * The library must be extracted and loaded first, because registerDll passes its canonical
     * path to the registration method. The state is set to 2 only after every step succeeds.
     */
    private static void init() throws IOException {
        if (Environment.isOLECopyPlatform()) {
            Jacozoom.configure();
            dllpath = Jacozoom.install().getCanonicalPath();
            System.load(dllpath);
            registerDll(643128833);
            init = 2;
        } else {
            init = 1;
        }
    }


    /**
     * Both the lookup failure and the invocation failure become IOException. The int is boxed as a
     * Long because reflection passes arguments as objects, and the method's second parameter is a
     * primitive long.
     */
    private static void registerDll(int realtime) throws IOException {
        try {
            runRoyaltyFreeMethod = Class.forName("com.inzoom.comjni.Dll").getMethod("runRoyaltyFree", new Class[]{String.class, Long.TYPE});
        } catch (Throwable exc) {
            throw new IOException("Cannot load com.inzoom.comjni.Dll.runRoyaltyFreeMethod(String,long)" + exc.getMessage());
        }
        try {
            if (dllpath != null && runRoyaltyFreeMethod != null) {
               Long realtimeLong=new Long(realtime);
               runRoyaltyFreeMethod.invoke(null, new Object[]{dllpath,realtimeLong});
            }
        } catch (Throwable exc) {
            throw new IOException("Registration of OLE Dll was unsuccessful.");
        }
    }
}
