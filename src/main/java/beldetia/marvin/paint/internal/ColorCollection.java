package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Colours of the painters.
 */
public class ColorCollection {

    public static final Color LIGHT_GREEN = new Color(128, 255, 128);
    public static final Color DARK_GREEN = new Color(0, 128, 0);

    /** CPK colours of the common elements, by atomic number (others: null). */
    private static final Color[] CPK = new Color[54];
    static {
        CPK[1] = Color.GRAY;
        CPK[7] = new Color(48, 80, 248);
        CPK[8] = new Color(230, 0, 0);
        CPK[9] = new Color(0, 170, 0);
        CPK[15] = new Color(255, 128, 0);
        CPK[16] = new Color(200, 160, 0);
        CPK[17] = new Color(0, 170, 0);
        CPK[35] = new Color(166, 41, 41);
        CPK[53] = new Color(148, 0, 148);
    }

    /**
     * Tells whether a colour is closer to white than to black.
     */
    public static boolean isLight(Color c) {
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() > 127.5;
    }

    /**
     * CPK colour of an element, or the given default for carbon and the elements without one.
     */
    public static Color getCpkColor(int atno, Color def) {
        Color c = atno > 0 && atno < CPK.length ? CPK[atno] : null;
        return c != null ? c : def;
    }
}
