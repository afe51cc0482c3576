/*
 * A mutable holder for the settings and running state of a coordinate optimization, extending
 * Status. It keeps the limits (time, steps, gradient RMS, ring evaluations), the ring and
 * randomization flags, a Molecule, index and coordinate arrays, counters, an RMSD and a list of
 * ConstraintInfo entries. Each accessor reads or assigns one field directly, so arrays, the Vector
 * and the Molecule are shared by reference with the caller rather than copied. The class itself
 * does nothing with these values; the code that fills it in and reads it back decides what they
 * mean.
 */
package beldetia.marvin.modelling.alignment;

import beldetia.struc.Molecule;

import java.util.Vector;

public class StatusEngineering extends Status {
    private int rotatableBondsInRings;
    private int rotatableRingSize;
    /**
     * Named like a constant, but it is a plain mutable instance field changed through its setter;
     * it holds 0.0 until that setter is called.
     */
    private double WEIGHT_FOR_RING_ANGLE_CONSTRAINTS;
    private boolean treatRings;
    private boolean findOneSolution;
    /**
     * The limits below keep Java's defaults (0 or 0.0) until set, and nothing in this class checks
     * or enforces them.
     */
    private int timeLimit;
    private int stepLimit;
    private double gradientRMSLimit;
    private Molecule m;
    private boolean randomize;
    private int ringEvalCountLimit;
    private boolean bondLengthCheck;

    private int optimizationScheme;
    /**
     * This array and the three coordinate arrays below hold exactly the references passed to their
     * setters, so a later change to a caller's array shows up here too.
     */
    private int[][] atoms;
    private double[][] cOrig;
    private double[][] cRandom;
    private double[][] crd;

    /**
     * The counters are only stored; time is a long while timeLimit is an int, and no unit is fixed
     * here.
     */
    private int stepCount;
    private long time;

    /**
     * A raw Vector that stays null until setConstraints is called; addConstraint appends
     * ConstraintInfo objects to it.
     */
    private Vector constraints;
    private int[] skippedAtoms;
    private double rmsd;

    public double getRmsd() {
        return rmsd;
    }

    public void setRmsd(double rmsd) {
        this.rmsd = rmsd;
    }

    public double[][] getCrd() {
        return crd;
    }

    public void setCrd(double[][] crd) {
        this.crd = crd;
    }


    public double getWEIGHT_FOR_RING_ANGLE_CONSTRAINTS() {
        return WEIGHT_FOR_RING_ANGLE_CONSTRAINTS;
    }

    public Vector getConstraints() {
        return constraints;
    }

    public void setConstraints(Vector constraints) {
        this.constraints = constraints;
    }

    public int[] getSkippedAtoms() {
        return skippedAtoms;
    }

    public void setSkippedAtoms(int[] skippedAtoms) {
        this.skippedAtoms = skippedAtoms;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }


    public void setWEIGHT_FOR_RING_ANGLE_CONSTRAINTS(double WEIGHT_FOR_RING_ANGLE_CONSTRAINTS) {
        this.WEIGHT_FOR_RING_ANGLE_CONSTRAINTS = WEIGHT_FOR_RING_ANGLE_CONSTRAINTS;
    }

    public int[][] getAtoms() {
        return atoms;
    }

    public void setAtoms(int[][] atoms) {
        this.atoms = atoms;
    }

    public boolean isBondLengthCheck() {
        return bondLengthCheck;
    }

    public void setBondLengthCheck(boolean bondLengthCheck) {
        this.bondLengthCheck = bondLengthCheck;
    }

    public double[][] getCOrig() {
        return cOrig;
    }

    public void setCOrig(double[][] cOrig) {
        this.cOrig = cOrig;
    }

    public double[][] getCRandom() {
        return cRandom;
    }

    public void setCRandom(double[][] cRandom) {
        this.cRandom = cRandom;
    }

    public boolean isFindOneSolution() {
        return findOneSolution;
    }

    public void setFindOneSolution(boolean findOneSolution) {
        this.findOneSolution = findOneSolution;
    }

    public double getGradientRMSLimit() {
        return gradientRMSLimit;
    }

    public void setGradientRMSLimit(double gradientRMSLimit) {
        this.gradientRMSLimit = gradientRMSLimit;
    }

    public Molecule getM() {
        return m;
    }

    public void setM(Molecule m) {
        this.m = m;
    }

    public int getOptimizationScheme() {
        return optimizationScheme;
    }

    public void setOptimizationScheme(int optimizationScheme) {
        this.optimizationScheme = optimizationScheme;
    }

    public boolean isRandomize() {
        return randomize;
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    public int getRingEvalCountLimit() {
        return ringEvalCountLimit;
    }

    public void setRingEvalCountLimit(int ringEvalCountLimit) {
        this.ringEvalCountLimit = ringEvalCountLimit;
    }

    public int getRotatableBondsInRings() {
        return rotatableBondsInRings;
    }

    public void setRotatableBondsInRings(int rotatableBondsInRings) {
        this.rotatableBondsInRings = rotatableBondsInRings;
    }

    public int getRotatableRingSize() {
        return rotatableRingSize;
    }

    public void setRotatableRingSize(int rotatableRingSize) {
        this.rotatableRingSize = rotatableRingSize;
    }

    public int getStepLimit() {
        return stepLimit;
    }

    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isTreatRings() {
        return treatRings;
    }

    public void setTreatRings(boolean treatRings) {
        this.treatRings = treatRings;
    }

   /**
    * Precondition: setConstraints must have supplied a Vector first, otherwise the call to add
    * throws NullPointerException.
    */
   public void addConstraint(StatusEngineering.ConstraintInfo ci) {
       constraints.add(ci);
   }

    /**
     * Holds one constraint entry; only d has a setter, and the other four fields are set once by
     * the constructor.
     */
    public static class ConstraintInfo {
        double d;
        double d0;
        double weight;
        double distanceLimit;
        boolean isRigid;

        /**
         * d is not a parameter, so it stays 0.0 until setD is called.
         */
        public ConstraintInfo(double d0, double weight, double distanceLimit, boolean isRigid) {
            this.d0 = d0;
            this.weight = weight;
            this.distanceLimit = distanceLimit;
            this.isRigid = isRigid;
        }

        public void setD(double d) {
            this.d = d;
        }

        public double getD() {
            return d;
        }

        public double getD0() {
            return d0;
        }

        public double getDistanceLimit() {
            return distanceLimit;
        }

        public boolean isIsRigid() {
            return isRigid;
        }

        public double getWeight() {
            return weight;
        }
    }
}
