package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A graphic object of a document (point, line, arrow, bracket...). It is drawn by the painter
 * class named after it in the painter package: <code>MRArrow</code> by
 * <code>beldetia.marvin.paint.internal.graphics.MRArrowPainter</code>; a class without its own
 * painter uses the painter of its nearest superclass that has one.
 */
public class MObject implements Cloneable, java.io.Serializable {
    private static final String PAINTER_PACKAGE = "beldetia.marvin.paint.internal.graphics.";
    /** Painter object and its paint method by MObject class. */
    private static final ConcurrentHashMap<Class<?>, Object[]> PAINTERS =
            new ConcurrentHashMap<Class<?>, Object[]>();

    private boolean selected;
    private Color lineColor;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Gets the line color, or null for the default.
     */
    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public int getPointCount() {
        return 0;
    }

    /**
     * Gets a defining point of the object.
     */
    public MPoint getPoint(int i) {
        throw new IndexOutOfBoundsException("no point " + i);
    }

    /**
     * Transforms the defining points.
     * @param t the transformation
     * @param opt options (not used by the plain objects)
     * @param rtr the view transformation (not used by the plain objects)
     */
    public void transform(CTransform3D t, int opt, CTransform3D rtr) {
        for (int i = 0; i < getPointCount(); ++i) {
            MPoint p = getPoint(i);
            DPoint3 loc = p.getLocation();
            t.transform(loc);
            p.setLocation(loc);
        }
    }

    /**
     * Paints the object with its painter.
     * @param g the graphics
     * @param t transformation to screen coordinates
     * @param f painting flags (bit 1 = antialiasing)
     * @param c default color
     * @param selc color of selected objects
     * @param focusc highlight color, or null
     */
    public void paint(Graphics2D g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        Object[] painter = PAINTERS.computeIfAbsent(getClass(), MObject::findPainter);
        try {
            ((Method) painter[1]).invoke(painter[0], this, g, t, f, c, selc, focusc);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot paint " + getClass().getName(), e);
        }
    }

    private static Object[] findPainter(Class<?> cls) {
        for (Class<?> k = cls; k != Object.class; k = k.getSuperclass()) {
            try {
                Class<?> pc = Class.forName(PAINTER_PACKAGE + k.getSimpleName() + "Painter");
                Method m = pc.getMethod("paint", MObject.class, Graphics2D.class,
                        CTransform3D.class, int.class, Color.class, Color.class, Color.class);
                return new Object[] {pc.getDeclaredConstructor().newInstance(), m};
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no painter for " + cls.getName());
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
