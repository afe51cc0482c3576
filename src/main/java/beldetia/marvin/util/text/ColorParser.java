package beldetia.marvin.util.text;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A utility class to parse Color values.
 */
public class ColorParser {
    /**
     * Tokens alternate name and six-digit hex value; the static block reads them in pairs, so an
     * odd token count fails when the class loads.
     */
    private static final String COLORSTR =
        "black 000000 white FFFFFF red FF0000 yellow FFFF00 " +
        "lime 00FF00 aqua 00FFFF blue 0000FF fuchsia FF00FF " +
        "gray 808080 silver C0C0C0 maroon 800000 olive 808000 " +
        "green 008000 teal 008080 navy 000080 purple 800080 " +
        "brown 5c3317 darkgreen 006400";
    private static final Hashtable COLORHASH = new Hashtable();
    static {
        for (StringTokenizer tok = new StringTokenizer(COLORSTR); tok.hasMoreTokens();) {
            String name = tok.nextToken();
            int c = Integer.parseInt(tok.nextToken(), 16);
            // Color(int) takes the low 24 bits as RGB with full opacity.
            COLORHASH.put(name, new Color(c));
        }
        // add known Java Color constants, too:
        COLORHASH.put("cyan", Color.cyan);
        COLORHASH.put("darkgray", Color.darkGray);
        COLORHASH.put("lightgray", Color.lightGray);
        COLORHASH.put("magenta", Color.magenta);
        COLORHASH.put("orange", Color.orange);
        COLORHASH.put("pink", Color.pink);
    }

    /**
     * Parses the given color string into the corresponding Color value.
     * @return the parsed Color value
     * @exception IllegalArgumentException if the color string is invalid
     */
    public static Color parseColor(String colorStr) throws IllegalArgumentException {
        // Lowercasing makes names case-insensitive; hex digits parse in either case. A null
        // argument throws NullPointerException here.
        colorStr = colorStr.trim().toLowerCase();
        if (colorStr.startsWith("#")) { // RRGGBB HTML-style color
            String val = colorStr.substring(1);
            // Only the full six-digit form is accepted, so "#fff" is rejected.
            if (val.length() != 6) {
                throw new IllegalArgumentException("color #"+val + " is not a 6-digit hexadecimal value");
            }
            int c;
            try {
                c = Integer.parseInt(val, 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("color #"+val + " is not a valid hexadecimal value");
            }
            return new Color(c);
        } else { // known color name?
            // Names are looked up before hex, so a six-letter name is never parsed as a number.
            Color c = (Color)COLORHASH.get(colorStr);
            if (c != null) {
                return c;
            } else if (colorStr.length() == 6) { // RRGGBB color
                int cval;
                try {
                    cval = Integer.parseInt(colorStr, 16);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("color #"+colorStr + " is not a valid hexadecimal value");
                }
                return new Color(cval);
            } else {
                throw new IllegalArgumentException("color "+colorStr + " is neither a known color name" +
                                                   " nor a 6-digit hexadecimal value");
            }
        }
    }

    /**
     * Returns a 6-digit hexadecimal HTML-style color matching the given argument.
     */
    public static String toString(int col) {
        // Masking drops alpha; padding then keeping the last six digits gives e.g. 0x00FF00 ->
        // "000000ff00" -> "#00ff00". Output is lowercase.
        String str = "000000"+Integer.toString((col & 0xFFFFFF),16);
        return "#"+str.substring(str.length()-6, str.length());
    }

    /**
     * Returns a 6-digit hexadecimal HTML-style color matching the given argument.
     */
    public static String toString(Color col) {
        // A null color yields null instead of a string.
        return (col == null) ? null : toString(col.getRGB());
    }
}
