package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;

/** Utility functions for Graphics. */
public class GraphicsUtil {

    /** Line cap type. */
    public static final int CAP_BUTT   = 0;
    public static final int CAP_ROUND  = 1;
    public static final int CAP_SQUARE = 2;

    // code when the system has java.awt.Graphics2D.
    private static CallbackIface JAVA11UTIL;
    /**
     * Each helper is null when the runtime is excluded or its class cannot be instantiated. Every
     * method below checks for null and then falls back to integer Graphics calls or returns null.
     */
    private static CallbackIface JAVA12UTIL;

    static{
	String version = System.getProperty("java.version");
	String os = System.getProperty("os.name");
	String vendor = System.getProperty("java.vendor");
	// Graphics2D is treated as absent on 1.0 runtimes and on the listed vendor's 1.1.2 runtime and
	// its 1.1.5 runtime on Mac OS.
	boolean noGraphics2D = version.startsWith("1.0") ||
	    (vendor.equals("Netscape Communications Corporation") &&
	     (version.equals("1.1.2") ||
	      (version.equals("1.1.5") && os.equals("Mac OS"))));
	if(noGraphics2D){
            JAVA11UTIL = null;
	} else {
            CallbackIface cbi = null;
            try {
                // Loaded by name. Any exception, including a missing class, is swallowed and
                // leaves the helper null.
                cbi = (CallbackIface) Class.forName("beldetia.marvin.util.U11").newInstance();
            } catch (Exception e) {}
            JAVA11UTIL = cbi;
	}
	// The U12 helper is only attempted for versions that start with neither 1.0 nor 1.1.
	if(version.startsWith("1.0") || version.startsWith("1.1")){
            JAVA12UTIL = null;
	} else {
            CallbackIface cbi = null;
            try {
                cbi = (CallbackIface) Class.forName("beldetia.marvin.util.U12").newInstance();
            } catch (Exception e) {}
            JAVA12UTIL = cbi;
	}
    }
    
    /**
     * Creates a font with the given (possibly fractional) size.
     */
    public static Font newFont(String name, int style, float sz) {
        // The Font constructor takes only an int size, so a fractional size is applied afterwards
        // with deriveFont. For example, 10.5 builds a size-11 font and derives 10.5 from it, while
        // 12.0 returns the constructed font directly.
        Font f = new Font(name, style, Math.round(sz));
        return Math.round(sz) == sz ? f : deriveFont(f, sz);
    }

    /**
     * Creates a new font which has a size which is specified as a factor of the size of the
     * given {@code baseFont}.
     * @param baseFont the font on which the new font is Based
     * @param factor the factor of the base font
     * @return a new font which has the size of {@code baseFont * baseFontSizeFactor}.
     */
    public static Font scaleFont(Font baseFont, double factor) {
        // A factor of exactly 1.0 returns the same instance. For example, size 12 with factor 1.5
        // gives 18.0.
        return factor == 1.0 ? baseFont :
            deriveFont(baseFont, (float)(getSizeFloat(baseFont) * factor));
    }

    /**
     * Same as Font.deriveFont(float) for java version >= 1.3
     */
    public static Font deriveFont(Font f, float sz) {
        // The same Font object is returned when the size already matches, so callers may get their
        // own argument back.
        if (getSizeFloat(f) == sz) {
            return f;
        }
        Object ret;
        try {
            Method mth = Font.class.getMethod(
                    "deriveFont", new Class[] {Float.TYPE} );
            ret = mth.invoke(f, new Object[] {new Float(sz)});
        } catch (Exception e) {
            // If the reflective call fails, the size is rounded to an int, so 10.4 becomes 10. f
            // itself is reused when it already has that size.
            int iSz = Math.round(sz);
            ret = f.getSize() == iSz ? f : new Font(f.getName(), f.getStyle(), iSz);
        }
        return (Font) ret;
    }
    
    /**
     * Same as Font.getFamily() for java version >= 1.3
     */
    public static String getFontFamily(Font f) {
        try {
            Method mth = Font.class.getMethod(
                    "getFamily", (Class[]) null);
            return (String)mth.invoke(f, (Object[]) null);
        } catch (Exception e) {
            // If the reflective call fails, the logical font name stands in for the family.
            return f.getName();
        }
    }

    /**
     * same as Font.getSize2D() for java version >= 1.3
     */
    public static float getSizeFloat(Font f) {
        try {
            Method mth = Font.class.getMethod(
                    "getSize2D", (Class[]) null);
            return ((Float)mth.invoke(f, (Object[]) null)).floatValue();
        } catch (Exception e) {
            // If the reflective call fails, the integer point size is returned.
            return f.getSize();
        }
    }
    
    /**
     * same as FontMetrics.getStringBounds(String,Graphics).getWidth()
     */
    public static double doubleStringWidth(FontMetrics fm, String s, Graphics g) {
        try {
            Method mth = FontMetrics.class.getMethod(
                   "getStringBounds",
                   new Class[]{String.class, Graphics.class});
            // Fractional width from getStringBounds. Any failure falls back to the integer
            // stringWidth.
            return ((Rectangle2D) mth.invoke(fm, new Object[] {s, g})).getWidth();
        } catch (Exception e) {}
        return fm.stringWidth(s);
    }

    public static Object setClip(Graphics g, Object shape) {
        if(JAVA11UTIL != null){
            return JAVA11UTIL.callback("setClip", new Object[]{g,shape});
        }
        return null;
    }
    
    public static void setAntialias(Graphics g, boolean on) {
        if(JAVA12UTIL != null){
            // Argument order is part of each callback's contract and varies between them; here the
            // flag comes before g.
            JAVA12UTIL.callback("antialias", new Object[]{on ? Boolean.TRUE : Boolean.FALSE, g});
        }
    }

    /** 
     * Sets the Stroke for the Graphics2D context. Does nothing if Graphics2D is not available. 
     * No <code>Stroke</code> object can be passed to the method because the argument class 
     * <code>java.awt.Graphics2D</code> is not available in our base level.
     *
     * @param	g	the Graphics object (must be a <code>Graphics2D</code>)
     * @param   st      the desired <code>Stroke</code>
     * @return	the previous <code>Stroke</code> object.
     */
    public static Object setStroke(Graphics g, Object st) {
        if(JAVA12UTIL != null){
            return JAVA12UTIL.callback("setStroke", new Object[]{g,st});
        }
        return null;
    }
    
    /** 
     * Utility method for setting the stroke width in the Graphics2D context. 
     * Uses the given width and a constant cap type <code>CAP_SQUARE</code>.
     * @see #setStroke(Graphics g, double s, int cap)
     * 
     * @param	g	the Graphics object (must be a <code>Graphics2D</code>)
     * @param   s       the stroke width
     * @return	the previous <code>Stroke</code> object.
     */
    public static Object setStroke(Graphics g, double s) {
        return setStroke(g, s, CAP_SQUARE);
    }

    /** 
     * Utility method for setting the stroke width in the Graphics2D context.
     * Uses the given width and cap type.
     * 
     * @param	g	the Graphics object (must be a <code>Graphics2D</code>)
     * @param   s       the stroke width
     * @param   cap     the cap type: {@link #CAP_BUTT}, {@link #CAP_ROUND} or {@link #CAP_SQUARE}
     * @return	the previous <code>Stroke</code> object.
     */	
    public static Object setStroke(Graphics g, double s, int cap) {
        if(JAVA12UTIL != null){
            // Width and cap are boxed because the callback takes an Object array.
            return JAVA12UTIL.callback("setStroke", new Object[]{g, new Double(s), new Integer(cap)});
        }
        return null;
    }


    /** 
     * Sets the <code>AffineTransform</code> for the Graphics2D context. 
     * Does nothing if Graphics2D is not available. 
     *
     * @param	g	the Graphics object (must be a <code>Graphics2D</code>)
     * @param   t       the desired <code>AffineTransform</code>
     */	
    public static void setTransform(Graphics g, Object t) {
        if(JAVA12UTIL != null){
            JAVA12UTIL.callback("setTransform", new Object[]{t,g});
        }
    }

    /** 
     * Creates a <code>java.awt.geom.AffineTransform</code> object using the given parameters. 
     * Does nothing if Graphics2D is not available. 
     * 
     * @param g the Graphics2D context
     * @param m00 see the javadoc of <code>java.awt.geom.AffineTransform</code>
     * @param m10 see the javadoc of <code>java.awt.geom.AffineTransform</code>
     * @param m01 see the javadoc of <code>java.awt.geom.AffineTransform</code>
     * @param m11 see the javadoc of <code>java.awt.geom.AffineTransform</code>
     * @param m02 see the javadoc of <code>java.awt.geom.AffineTransform</code>
     * @param m12 see the javadoc of <code>java.awt.geom.AffineTransform</code>
     */    
    public static Object setAffineTransform(Graphics g, 
            double m00, double m10, double m01, double m11, double m02, double m12) {
        if(JAVA12UTIL != null){
            // The six entries are ordered m00, m10, m01, m11, m02, m12, which is the flat-matrix
            // order that AffineTransform(double[]) accepts.
            return JAVA12UTIL.callback("setAffineTransform", 
                new Object[]{new double[]{m00, m10, m01, m11, m02, m12}, g});
        }
        return null;
    }


    /** Draw String with background color. */
    public static void drawString(Graphics g, Color back, String str, double x, double y) {
        // The box reaches from ascent above the baseline to descent below it and is as wide as
        // stringWidth. For example, y=100 with ascent 12 and descent 3 fills from y 88 with height
        // 15. The foreground color is restored afterwards.
        if (back != null) {
            Color forgr = g.getColor();
            FontMetrics fmetr = g.getFontMetrics();
            int ascent = fmetr.getAscent();
            int width = fmetr.stringWidth(str);
            int descent = fmetr.getDescent();
            g.setColor(back);
            g.fillRect((int)Math.round(x),
                       (int)Math.round(y-ascent),
                        width, ascent+descent);
            g.setColor(forgr);
        }

        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawString", new Object[] {str, g, new double[] {x,y}});
        } else {
            g.drawString(str, (int)Math.round(x), (int)Math.round(y));
        }
    }

    public static void drawPolygon(Graphics g, double[] x, double[] y, int n) {

        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawPolygon", new Object[] {g,x,y,new int[] {n}});
        } else {
            // The fallback copies exactly four points, so x and y need at least four entries and n
            // must be at most 4.
            int[] xint = new int[4];
            int[] yint = new int[4];
            for (int i=0; i<4; i++) {
                xint[i] = (int)Math.round(x[i]);
                yint[i] = (int)Math.round(y[i]);
            }
            g.drawPolygon(xint, yint, n);
        }
    }

    public static void fillPolygon(Graphics g, double[] x, double[] y, int n) {

        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("fillPolygon", new Object[] {g,x,y,new int[] {n}});
        } else {
            int[] xint = new int[4];
            int[] yint = new int[4];
            for (int i=0; i<4; i++) {
                xint[i] = (int)Math.round(x[i]);
                yint[i] = (int)Math.round(y[i]);
            }
            g.fillPolygon(xint, yint, n);
        }
    }

    public static void drawLine(Graphics g, double x1, double y1, double x2, double y2) {

        if (JAVA12UTIL != null) {
            JAVA12UTIL.callback("drawLineDouble", new Object[] {g, new double[] {x1, y1, x2, y2}});
        } else {
            g.drawLine((int)Math.round(x1),(int)Math.round(y1),
                       (int)Math.round(x2),(int)Math.round(y2));
        }
    }

    public static void drawEllipse(Graphics g, double x, double y, double r, double ro) {

        if(JAVA12UTIL != null){
            JAVA12UTIL.callback("drawEllipseDouble", new Object[] {g,new double[] {x,y,r,ro}});
        }else{
            // Each edge is rounded separately, so both edges fall on the nearest pixel.
            int lx = (int)Math.round(x-r);
            int ly = (int)Math.round(y-r);
            int uy = (int)Math.round(y+r);
            int ux = (int)Math.round(x+r);
            g.drawOval(lx, ly, ux-lx, uy-ly);
        }
    }

    public static void drawParallelLines(Graphics g,
                                  double x1, double y1,
                                  double x2, double y2,
                                  double rx1, double ry1,
                                  double rx2, double ry2) {

        double[] arr = new double[] {x1, y1, x2, y2, rx1, ry1, rx2, ry2};
        
        if(JAVA12UTIL != null){
            JAVA12UTIL.callback("draw2ParallelLines", new Object[] {g, arr});
            return;
        }
        
        // Rounds the first line and moves the others to keep their offset from it, so the lines
        // stay parallel after rounding.
        paralleline(arr);

        // The casts are exact here because paralleline already left whole numbers, except for
        // degenerate lines.
        g.drawLine((int)arr[0], (int)arr[1], (int)arr[2], (int)arr[3]);
        g.drawLine((int)arr[4], (int)arr[5], (int)arr[6], (int)arr[7]);

    }
    
    public static void drawParallelLines(Graphics g,
                                  double x1, double y1,
                                  double x2, double y2,
                                  double rx1, double ry1,
                                  double rx2, double ry2,
                                  double sx1, double sy1,
                                  double sx2, double sy2) {
        double[] arr = new double[] {x1, y1, x2, y2, rx1, ry1, rx2, ry2, sx1, sy1, sx2, sy2};
        
        if(JAVA12UTIL != null){
            JAVA12UTIL.callback("draw3ParallelLines", new Object[] {g, arr});
            return;
        }

        paralleline(arr);

        g.drawLine((int)arr[0], (int)arr[1], (int)arr[2], (int)arr[3]);
        g.drawLine((int)arr[4], (int)arr[5], (int)arr[6], (int)arr[7]);
        g.drawLine((int)arr[8], (int)arr[9], (int)arr[10], (int)arr[11]);
    }
        
    /**
     * Rounds the first line in place and moves the other lines so that they keep
     * their position relative to the rounded first line.
     */
    private static void paralleline(double[] arr) {
        // the first line before rounding
        double rx = arr[0];
        double ry = arr[1];
        double rxr = arr[2];
        double ryr = arr[3];

        double xrs = rxr - rx;
        double yrs = ryr - ry;
        double rlen = Math.sqrt(xrs * xrs + yrs * yrs);
        arr[0] = Math.round(rx);
        arr[1] = Math.round(ry);
        arr[2] = Math.round(rxr);
        arr[3] = Math.round(ryr);

        double nxrs = arr[2] - arr[0];
        double nyrs = arr[3] - arr[1];
        double len = Math.sqrt(nxrs * nxrs + nyrs * nyrs);

        // If the line has zero length before or after rounding, the other lines are left unrounded
        // and the int casts truncate them.
        if ((rlen != 0) &&
            (len != 0)) {

            double rcos = xrs / rlen;
            double rsin = yrs / rlen;
            double ncos = nxrs / len;
            double nsin = nyrs / len;

            for (int i = 4; i < arr.length; i += 4) {
                double x = arr[i];
                double y = arr[i + 1];
                double xs = arr[i + 2];
                double ys = arr[i + 3];
                // Each endpoint is expressed as along- and across-components in the original
                // line's frame: start points relative to the first start, end points relative to
                // the first end. It is then rebuilt on the rounded line. For example, first line
                // (0.4,0)-(10.4,0) and second start (0.4,2): the first becomes (0,0)-(10,0), xnew
                // is 0, ynew is -2, and the new start is (0,2).
                double xnew = (x - rx) * rcos + (y - ry) * rsin;
                double xsnew = (xs - rxr) * rcos + (ys - ryr) * rsin;
                double ynew = (x - rx) * rsin - (y - ry) * rcos;
                double ysnew = (xs - rxr) * rsin - (ys - ryr) * rcos;

                arr[i + 0] = 
                    Math.round(arr[0] + ncos * xnew + nsin * ynew);
                arr[i + 1] = 
                    Math.round(arr[1] + nsin * xnew - ncos * ynew);
                arr[i + 2] = 
                    Math.round(arr[2] + ncos * xsnew + nsin * ysnew);
                arr[i + 3] = 
                    Math.round(arr[3] + nsin * xsnew - ncos * ysnew);
            }
        }
    }

}
