package beldetia.marvin.util;

import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A component that is installed locally: its jar is downloaded from the
 * code base or looked up locally and extracted into a directory under the
 * dot file directory.
 */
public class InstalledComponent {

    /**
     * Builds the installed name from the arguments, e.g. "foo" and "1.0" give "foo-1.0", or
     * "foo-linux-x64-1.0" when architecture dependent on 64-bit Linux. Each call returns a new
     * instance with its own cached directory.
     */
    public static InstalledComponent get(String name, String version,
            boolean architectureDependent) {

        if (architectureDependent) {
            name += "-" + getArchitectureID() + "-" + version;
        } else {
            name += "-" + version;
        }
        return new InstalledComponent(name);
    }


    /**
     * The data model bits are used only on Linux. If the property is absent, string concatenation
     * yields "linux-xnull".
     */
    private static String getArchitectureID() {
        String bits = System.getProperty("sun.arch.data.model");
        if (Environment.LINUX) {
            return "linux-x" + bits;
        } else if (Environment.MSWINDOWS) {
            return "windows";
        } else if (Environment.MACOS) {
            return "macosx";
        } else {
            return "unknown";
        }
    }

    /**
     * Returns the local directory where the component is installed.
     * @return the local directory where the component is installed
     * @throws IOException IO error during creation of a new install
     * directory
     */
    public synchronized File getInstalledDir() throws IOException {
        // Installs at most once per instance. The method is synchronized so that concurrent
        // callers on one instance share a single install.
        if (installedDir == null) {
            install();
        }
        return installedDir;
    }

    /**
     * Creates a new <code>InstalledComponent</code> instance.
     * @param name the name of the component.
     */
    private InstalledComponent(String name) {
        this.name = name;
    }

    private String name;
    private String className = null;
    private File installedDir = null;


    private void install() throws IOException {

        if (Environment.UNTRUSTED) {
            throw new SecurityException(
                        "Non secure context: " + name + " component cannot be installed locally");
        }

        // An existing final directory counts as a finished install, because this code only creates
        // it by renaming a completed temporary directory.
        File futureInstalledDir = DotfileUtil.getDotFile("lib/" + name);
        if (futureInstalledDir.exists()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, name + " is already installed in " + futureInstalledDir);
            }
            installedDir = futureInstalledDir;
            return;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Starting installation of " + name + " into " + futureInstalledDir);
        }

        // Tries lib/name.tmp0, .tmp1 and so on, and skips any index that already exists or that
        // another installer creates first, so each concurrent installer works in a directory of its
        // own. The loop ends only through break or an exception.
        for (int i = 0;;i++) {
            File tmpDir = DotfileUtil.getDotFile("lib/" + name + ".tmp" + i); // temporary installation directory
            if (!tmpDir.exists()) {
                if (tmpDir.mkdirs()) {
                    // succeeded to create the temporary install dir, we are locker of this directory
                } else if (tmpDir.exists()) {
                    continue; // another installer created it first
                } else {
                    throw new IOException("Cannot create " + tmpDir.getAbsolutePath());
                }

                try {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "Installing " + name + " into " + tmpDir + " first");
                    }

                    URL codebase = Environment.getCodeBase();
                    if (codebase != null) {
                        appletInstall(tmpDir, codebase);
                    } else { // Java Webstart or Java Application
                        nonAppletInstall(tmpDir);
                    }

                    // The rename publishes the whole install in one step. A failed rename throws,
                    // unless another installer has published the final directory meanwhile.
                    if (tmpDir.renameTo(futureInstalledDir)) {
                        installedDir = futureInstalledDir;
                        tmpDir = null; // tmpDir is now installedDir!
                    } else if (futureInstalledDir.exists()) {
                        installedDir = futureInstalledDir;
                    } else {
                        throw new IOException("Cannot rename " + tmpDir + " to " + futureInstalledDir);
                    }
                }
                finally {
                    // Non-null only when the rename did not happen, so the published directory is
                    // never deleted here.
                    if (tmpDir != null) {
                        deleteAll(tmpDir); // throw away the temporary install dir we were working on
                    }
                }

                break; // success;

            }
        } // loop until success

    }

    /** Deletes the file, or the directory with all it holds; links are deleted, not followed. */
    private static void deleteAll(File file) {
        File[] files = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    /**
     * Tries the class-specific lookup first and swallows anything it throws. It falls back to the
     * general code base directory.
     */
    private String getCodeBaseDir() {
        String codeBaseDir = null;
        try {
            codeBaseDir = FindCodeBase.getCodeBaseDir(className);
        } catch (Throwable thw) {}
        if (codeBaseDir == null) {
            codeBaseDir = FindCodeBase.getCodeBaseDir();
        }
        return codeBaseDir;
    }


    private void nonAppletInstall(File tmpDir) throws IOException {
        String codeBaseDir = getCodeBaseDir();
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Non-applet install of " + name + " from codeBaseDir=" + codeBaseDir);
        }
        // Under Web Start with a URL code base, the jar is downloaded the same way as for an
        // applet.
        if (Environment.JAVAWEBSTART && FindCodeBase.isURL(codeBaseDir)) {
            URL codebase = new URL(codeBaseDir);
            appletInstall(tmpDir, codebase);
            return;
        }

        File localJar = findLocalJar(codeBaseDir);
        InstallFromJar.extractJar(localJar, tmpDir);
    }

    /**
     * Looks up the component's jar file in and around the code base directory
     * and in the context class loader's URLs.
     * @param codeBaseDir the code base directory
     * @return localJar
     * @throws IOException if the local Jar cannot be found
     */
    public File findLocalJar(String codeBaseDir) throws IOException {
        // Under Web Start the jar name gets the "RM" prefix, e.g. "RMfoo-1.0.jar".
        String localJarName = getJarName(Environment.JAVAWEBSTART ? "RM" : null);
        // Search order is codeBaseDir/lib, then codeBaseDir, then codeBaseDir/../lib, then the
        // class loader URLs. The first existing file wins.
        File localJar = new File(codeBaseDir + "/lib", localJarName);
        if (exists(localJar)) {
            return localJar;
        }
        localJar = new File(codeBaseDir, localJarName);
        if (exists(localJar)) {
            return localJar;
        }

        localJar = new File(codeBaseDir + File.separator + ".." +
                File.separator + "lib", localJarName);
        if (exists(localJar)) {
            return localJar;
        }

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        logger.log(Level.FINE, "Classloader" + cl.getClass().toString());
        if (cl instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) cl).getURLs()) {
                // Only file URLs are considered, and the jar name is matched as a substring of the
                // path.
                if ("file".equals(url.getProtocol()) &&
                        url.getFile().contains(localJarName)) {
                    logger.log(Level.FINE, "URL:" + url.getPath());
                    try { // the URL path is percent-encoded, e.g. a space as %20
                        localJar = new File(url.toURI());
                    } catch (URISyntaxException e) {
                        localJar = new File(url.getFile());
                    }
                    if (exists(localJar)) {
                        return localJar;
                    }
                }
            }
        } else {
            logger.log(Level.FINE, "Classloader is not instance of URLClassLoader");
        }

        throw new IOException("I'm sorry, I could not find " + localJarName);
    }


    private boolean exists(File file) {
        boolean res = file.exists();
        if (!res && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, file.getPath() + " does not exist");
        }
        return res;
    }

    private void appletInstall(File tmpDir, URL codebase) throws IOException {
        String jarName = getJarName(null);
        URL remotejar = new URL(codebase, jarName);
        // The jar is downloaded into tmpDir itself, so it is still inside the installed directory
        // after the rename.
        File localjar = new File(tmpDir, jarName);
        Environment.downloadURL(remotejar, localjar);
        InstallFromJar.extractJar(localjar, tmpDir);
    }

    /**
     * Returns the jar file name. A prefix can be specified, e.g. for Java Webstart.
     * @param prefix Prefix, which appended before the jar name string
     * @return jar-file name
     */
    private String getJarName(String prefix) {
        String jarName = name + ".jar";
        if (prefix != null) {
            jarName = prefix + jarName;
        }
        return jarName;
    }


    private static final Logger logger =
            Logger.getLogger(InstalledComponent.class.getName());

}
