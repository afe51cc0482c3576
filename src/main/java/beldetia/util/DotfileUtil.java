package beldetia.util;

import java.io.File;

/**
 * Files of the per-user program directory: <code>~/.beldetia</code> where the file separator
 * is "/", else <code>~/beldetia</code>.
 */
public class DotfileUtil {

    /**
     * @param relPath path relative to the program directory, "/" separated
     * @return the file; neither it nor its directories are created
     */
    public static File getDotFile(String relPath) {
        String dir = File.separator.equals("/") ? ".beldetia" : "beldetia";
        return new File(new File(System.getProperty("user.home"), dir), relPath);
    }
}
