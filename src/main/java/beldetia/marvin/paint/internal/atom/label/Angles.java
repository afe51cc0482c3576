package beldetia.marvin.paint.internal.atom.label;

/**
 * Label directions around an atom, counterclockwise on the screen from the x axis.
 */
public enum Angles {
    ANGLE_45(45),
    ANGLE_180(180);

    private final double degrees;

    Angles(double degrees) {
        this.degrees = degrees;
    }

    public double asRadian() {
        return Math.toRadians(degrees);
    }

    /**
     * Angle (0..2 pi) at the fixed point from the direction of the second point to the direction of
     * the first, counterclockwise on the screen (y grows downwards). When the second point is the
     * fixed point itself, the x axis is the reference.
     */
    public static double angleBetweenTwoPointsWithFixedPoint(double x1, double y1, double x2, double y2,
            double fixX, double fixY) {
        double a = Math.atan2(fixY - y1, x1 - fixX);
        if (x2 != fixX || y2 != fixY) {
            a -= Math.atan2(fixY - y2, x2 - fixX);
        }
        double full = 2 * Math.PI;
        return ((a % full) + full) % full;
    }
}
