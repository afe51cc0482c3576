package beldetia.marvin.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The user's settings, kept as a properties file in the directory .beldetia of the user's home.
 * Values that are not set have defaults. Template sets (keys tmpls128 to tmpls255, value
 * "&lt;sep&gt;name&lt;sep&gt;path") are written to the file as soon as they are put, so that every
 * window can reload them.
 */
public class UserSettings {
    private static final String MY_TEMPLATES_KEY = "tmpls128";
    private static final String MY_TEMPLATES_NAME = "My Templates";

    private final File file = new File(getDirectory(), "marvin.ini");
    private final Properties properties = new Properties();

    private static File getDirectory() {
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    private static String getMyTemplatesPath() {
        return new File(getDirectory(), "mytemplates.mrv").getPath();
    }

    /**
     * Reads the settings file, if there is one; a read error is reported and leaves the defaults.
     */
    public void tryToLoad() {
        Properties p = read();
        if (p != null) {
            properties.clear();
            properties.putAll(p);
        }
    }

    /**
     * Reads the template sets from the settings file again, if there is one.
     */
    public void tryToLoadTemplates() {
        Properties p = read();
        if (p != null) {
            for (Iterator it = p.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                if (key.startsWith("tmpls")) {
                    properties.setProperty(key, p.getProperty(key));
                }
            }
        }
    }

    private Properties read() {
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
            return p;
        } catch (IOException e) {
            System.err.println("Cannot read user settings from " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes all settings to the settings file, creating its directory if needed.
     */
    public void save() throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "MarvinSketch user settings");
        }
    }

    /**
     * Sets a value and saves the file; a write error is reported.
     */
    public void put(String key, String value) {
        properties.setProperty(key, value);
        try {
            save();
        } catch (IOException e) {
            System.err.println("Cannot save user settings to " + file + ": " + e.getMessage());
        }
    }

    public String getDefaultSaveFormat() {
        return properties.getProperty("defaultSaveFormat", "mrv");
    }

    public boolean getSaveGUIPropertiesInMRV() {
        return Boolean.valueOf(properties.getProperty("saveGUIPropertiesInMRV")).booleanValue();
    }

    /**
     * What a copy puts on the clipboard: the words text, bitmap, emf and ole.
     */
    public String getCopyOpts() {
        return properties.getProperty("copyOpts", getDefaultCopyOpts());
    }

    /**
     * The format of the text a copy puts on the clipboard; "DEFAULT" means MRV.
     */
    public String getCopyFormat() {
        return properties.getProperty("copyFormat", "DEFAULT");
    }

    public static String getDefaultCopyOpts() {
        return "text,bitmap";
    }

    public static String getMyTemplatesKey() {
        return MY_TEMPLATES_KEY;
    }

    /**
     * The default My Templates set as the two tokens "name path", both quoted.
     */
    public static String getDefaultMyTemplatesValue() {
        return "\"" + MY_TEMPLATES_NAME + "\" \"" + getMyTemplatesPath() + "\"";
    }

    /**
     * The My Templates set as "&lt;sep&gt;name&lt;sep&gt;path".
     */
    public String getMyTemplatesValue() {
        return properties.getProperty(MY_TEMPLATES_KEY,
                "|" + MY_TEMPLATES_NAME + "|" + getMyTemplatesPath());
    }
}
