package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

/**
 * The transformation from molecule space to the screen of one painter state, and back.
 */
public class MolPainterTransformations {
    private final CTransform3D matrix;
    private final double scale;
    /** Screen image of the origin and inverse of the linear part, row by row. */
    private final double[] origin = new double[3];
    private final double[][] inv = new double[3][3];

    /**
     * @param matrix molecule space to screen
     * @param scale  pixels per Angstrom
     */
    public MolPainterTransformations(CTransform3D matrix, double scale) {
        this.matrix = matrix;
        this.scale = scale;
        DPoint3 o = new DPoint3();
        matrix.transform(o);
        origin[0] = o.x;
        origin[1] = o.y;
        origin[2] = o.z;
        double[][] a = new double[3][3];
        for (int j = 0; j < 3; j++) {
            DPoint3 e = new DPoint3(j == 0 ? 1 : 0, j == 1 ? 1 : 0, j == 2 ? 1 : 0);
            matrix.transform(e);
            a[0][j] = e.x - o.x;
            a[1][j] = e.y - o.y;
            a[2][j] = e.z - o.z;
        }
        double det = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
                - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // cofactor of a[j][i] over the determinant
                int r1 = (j + 1) % 3, r2 = (j + 2) % 3, c1 = (i + 1) % 3, c2 = (i + 2) % 3;
                inv[i][j] = (a[r1][c1] * a[r2][c2] - a[r1][c2] * a[r2][c1]) / det;
            }
        }
    }

    /**
     * Pixels per Angstrom.
     */
    public double getTransformScale() {
        return scale;
    }

    /**
     * Transforms a point to the screen in place and returns its screen x, y.
     */
    public Point2D transform(DPoint3 p) {
        matrix.transform(p);
        return new Point2D.Double(p.x, p.y);
    }

    /**
     * Transforms a screen point back to molecule space in place.
     */
    public void invTransform(DPoint3 p) {
        double x = p.x - origin[0], y = p.y - origin[1], z = p.z - origin[2];
        p.x = inv[0][0] * x + inv[0][1] * y + inv[0][2] * z;
        p.y = inv[1][0] * x + inv[1][1] * y + inv[1][2] * z;
        p.z = inv[2][0] * x + inv[2][1] * y + inv[2][2] * z;
    }

    /**
     * The molecule space to screen transformation.
     */
    public CTransform3D getTransformMatrix() {
        return matrix;
    }
}
