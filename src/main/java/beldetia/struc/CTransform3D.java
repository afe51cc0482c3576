package beldetia.struc;

/**
 * 3D affine transformation as a 4x4 matrix acting on column vectors (the last row is
 * 0 0 0 1).
 */
public class CTransform3D implements Cloneable, java.io.Serializable {
    /** Matrix elements, row by row. */
    private final double[][] m = new double[4][4];

    /**
     * Creates the identity transformation.
     */
    public CTransform3D() {
        for (int i = 0; i < 4; ++i) {
            m[i][i] = 1;
        }
    }

    /**
     * Sets a pure translation.
     */
    public void setTranslation(double dx, double dy, double dz) {
        setIdentity();
        m[0][3] = dx;
        m[1][3] = dy;
        m[2][3] = dz;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Sets a rotation by the given angle (radians) around the axis (ax, ay, az) through the
     * origin.
     */
    public void setRotation(double ax, double ay, double az, double angle) {
        setIdentity();
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            return;
        }
        ax /= len;
        ay /= len;
        az /= len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m[0][0] = t * ax * ax + c;
        m[0][1] = t * ax * ay - s * az;
        m[0][2] = t * ax * az + s * ay;
        m[1][0] = t * ax * ay + s * az;
        m[1][1] = t * ay * ay + c;
        m[1][2] = t * ay * az - s * ax;
        m[2][0] = t * ax * az - s * ay;
        m[2][1] = t * ay * az + s * ax;
        m[2][2] = t * az * az + c;
    }

    /**
     * Makes the linear part of this transformation act around the given center instead of the
     * origin.
     */
    public void setRotationCenter(DPoint3 c) {
        DPoint3 p = new DPoint3(c);
        transform(p);
        m[0][3] += c.x - p.x;
        m[1][3] += c.y - p.y;
        m[2][3] += c.z - p.z;
    }

    /**
     * Sets a uniform scaling around the origin.
     */
    public void setScale(double s) {
        setIdentity();
        m[0][0] = m[1][1] = m[2][2] = s;
    }

    /**
     * Gets the scale factor (cube root of the determinant of the linear part, sign kept).
     */
    public double getScale() {
        return Math.cbrt(determinant3D());
    }

    /**
     * Determinant of the xy part; negative for a mirroring transformation.
     */
    public double determinant2D() {
        return m[0][0] * m[1][1] - m[0][1] * m[1][0];
    }

    private double determinant3D() {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /**
     * Multiplies this by t from the right: this = this * t, so t acts first.
     */
    public void mul(CTransform3D t) {
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < 4; ++k) {
                    r[i][j] += m[i][k] * t.m[k][j];
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(r[i], 0, m[i], 0, 4);
        }
    }

    /**
     * Transforms a point in place.
     */
    public void transform(DPoint3 p) {
        double x = m[0][0] * p.x + m[0][1] * p.y + m[0][2] * p.z + m[0][3];
        double y = m[1][0] * p.x + m[1][1] * p.y + m[1][2] * p.z + m[1][3];
        double z = m[2][0] * p.x + m[2][1] * p.y + m[2][2] * p.z + m[2][3];
        p.x = x;
        p.y = y;
        p.z = z;
    }

    private void setIdentity() {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                m[i][j] = i == j ? 1 : 0;
            }
        }
    }

    @Override
    public Object clone() {
        CTransform3D t = new CTransform3D();
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(m[i], 0, t.m[i], 0, 4);
        }
        return t;
    }
}
