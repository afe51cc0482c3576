package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.DPoint3;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Candidate directions of an atom-map label around one atom, and the bond lines it must not cross.
 */
public class AtomMappingAngleProvider {
    private static final double[] COMPASS = {45, 135, 315, 225, 90, 0, 270, 180};

    private final List<Double> angles = new ArrayList<Double>();
    private final List<Line2D> bonds = new ArrayList<Line2D>();
    private final boolean[] wide;

    /**
     * Candidates are the middles of the gaps between the bonds, the widest gap first, then the
     * eight compass directions from the upper right.
     */
    public AtomMappingAngleProvider(LabelingSubject subject) {
        DPoint3 p = subject.getLocation();
        DPoint3[] ligands = subject.getLigands();
        double[] dirs = new double[ligands.length];
        wide = new boolean[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            dirs[i] = Angles.angleBetweenTwoPointsWithFixedPoint(ligands[i].x, ligands[i].y, p.x, p.y, p.x, p.y);
            bonds.add(new Line2D.Double(p.x, p.y, ligands[i].x, ligands[i].y));
            wide[i] = subject.hasWiderLigandAround(Math.toDegrees(dirs[i]));
        }
        Arrays.sort(dirs);
        List<double[]> gaps = new ArrayList<double[]>();
        for (int i = 0; i < dirs.length; i++) {
            double next = i + 1 < dirs.length ? dirs[i + 1] : dirs[0] + 2 * Math.PI;
            gaps.add(new double[] {next - dirs[i], dirs[i]});
        }
        gaps.sort((a, b) -> Double.compare(b[0], a[0]));
        for (double[] gap : gaps) {
            angles.add((gap[1] + gap[0] / 2) % (2 * Math.PI));
        }
        for (double a : COMPASS) {
            angles.add(Math.toRadians(a));
        }
    }

    public Angles getDefaultAngle() {
        return Angles.ANGLE_45;
    }

    /** Candidate angles in radians, in the order of preference. */
    public List<Double> getAnglesForAtomMap() {
        return angles;
    }

    /** Screen lines from the atom to its neighbours. */
    public List<Line2D> getBondLines() {
        return bonds;
    }

    /** Tells whether the i-th bond line is drawn wider than a plain line. */
    public boolean isWideBond(int i) {
        return wide[i];
    }
}
