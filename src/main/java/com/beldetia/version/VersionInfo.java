package com.beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version and build facts of the program. The version is that of
 * {@link beldetia.marvin.VersionInfo}; the internal version id and the build date and time come
 * from the build stamp in <code>build.properties</code>, which the Maven build fills in.
 */
public class VersionInfo {

    private static final Properties build = new Properties();

    static {
        try (InputStream in = VersionInfo.class.getResourceAsStream("build.properties")) {
            build.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getVersion() {
        return beldetia.marvin.VersionInfo.MARVIN_VERSION;
    }

    public static String getInternalVersionId() {
        return build.getProperty("internalVersionId");
    }

    public static String getBuildDate() {
        String s = build.getProperty("buildStamp");
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
    }

    /**
     * @return the build time of day, <code>HH:mm:ss</code> (UTC)
     */
    public static String getBuildTime() {
        String s = build.getProperty("buildStamp");
        return s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12, 14);
    }

    public static String getBuildTimestampStr() {
        return getBuildDate() + " " + getBuildTime() + " UTC";
    }

    public static String getJavaVersionStr() {
        return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ", "
                + System.getProperty("java.vm.name") + ")";
    }

    public static String getOsVersionStr() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
                + System.getProperty("os.arch") + ")";
    }
}
