/*
 * Holds a mutable 3D point or vector with public coordinates, planar and spatial distances, and
 * equality on exact coordinate values.
 */
package beldetia.struc;

/**
 * A point or vector in 3D space.
 */
public class DPoint3 implements Cloneable, java.io.Serializable {
    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Distance from another point in the xy plane.
     */
    public double distance2D(DPoint3 p) {
        // The z coordinates are ignored, so points that differ only in z are at distance 0.
        return Math.hypot(x - p.x, y - p.y);
    }

    public double distance(DPoint3 p) {
        double dz = z - p.z;
        return Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) + dz * dz);
    }

    @Override
    public Object clone() {
        return new DPoint3(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        // Coordinates are compared exactly, with no tolerance for rounding.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // Multiplication binds tighter than ^, so this is hash(x) ^ (31 * hash(y)) ^ (961 *
        // hash(z)).
        return Double.hashCode(x) ^ 31 * Double.hashCode(y) ^ 961 * Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
