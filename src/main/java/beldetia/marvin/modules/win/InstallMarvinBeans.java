/*
 * Downloads a fixed list of jars and one executable from a codebase URL into a local directory. A
 * file already present is skipped when its length equals the content length the server reports.
 * The constructor does all the work. main takes the codebase from its first argument and writes
 * into a per-user directory under the dotfile area.
 */
package beldetia.marvin.modules.win;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class InstallMarvinBeans {
    
    /**
     * Any architecture name other than 'x86' maps to the 64-bit name, which selects the native jar
     * variants listed below.
     */
    static String arch = System.getProperty("os.arch").equals("x86") ? "i586" : "amd64";
    
    /**
     * Each entry is resolved against both the codebase and dotLibDir, so the local layout mirrors
     * the remote one, subfolder entries included.
     */
    static String beansfiles[] = new String[] {
        "MarvinBeans.jar",
        "aloe.jar",
        "backport-util-concurrent.jar",
        "batik-core.jar",
        "chart.jar",
        "forms-1.1.0.jar",
        "freehep-base.jar",
        "freehep-graphics2d.jar",
        "freehep-graphicsio-emf.jar",
        "freehep-graphicsio-pdf.jar",
        "freehep-graphicsio.jar",
        "gluegen-rt.jar",
        "inchi-native-windows-1_1.jar",
        "izmcom-natives.jar",
        "izmcomjni.jar",
        "izmcomtlb.jar",
        "jextexp.jar",
        "jnbtools.jar",
        "jogl.jar",
        "jogl_1.1.0-rc2/gluegen-rt-natives-windows-"+arch+".jar",
        "jogl_1.1.0-rc2/jogl-natives-windows-"+arch+".jar",
        "looks-2.1.4.jar",
        "marvinOLEServer.exe"
    };
    

    public InstallMarvinBeans(URL codebase, File dotLibDir) throws MalformedURLException, IOException {
        for (int i = 0; i < beansfiles.length; i++) {
            URL url = new URL(codebase, beansfiles[i]);
            File dest = new File(dotLibDir, beansfiles[i]);
            if (dest.exists()) {
                // The connection is opened only to read the reported length. That length is -1
                // when the server gives none, which never equals a file length, so the file is
                // then downloaded again.
                URLConnection conn = url.openConnection();
                long rlen = conn.getContentLength();
                // release what was opened to read the length
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                } else if (rlen >= 0) {
                    conn.getInputStream().close();
                }
                // Length is the only freshness test, so a changed remote file of the same length
                // is not fetched again.
                if (dest.length() != rlen) {
                    Environment.downloadURL(url, dest);
                }
            } else {
                Environment.downloadURL(url, dest);
            }
        }
    }
    
    
    public static void main(String[] args) throws Exception{
        // Without a codebase argument, the program exits with status 1.
        if (args.length < 1) {
            System.err.println("Missing parameter.");
            System.exit(1);
        }
        URL codebase = new URL(args[0]);
        File dotLibDir = DotfileUtil.getDotFile("lib/marvinbeans");
        new InstallMarvinBeans(codebase, dotLibDir);
    }
    
}
