/*
 * Enumerates every assignment of the state array, where position i takes a value in
 * 0..baseNumber[i]-1, stepping through them like a mixed-radix counter with the last position
 * changing fastest. findFirst zeroes the state and returns the first assignment; each findNext
 * call advances from the previous result. find() walks pos to the end while counting steps against
 * stepCountLimit, and next() increments the digit at pos, carrying back toward position 0.
 */
package beldetia.marvin.util;

import java.lang.reflect.Method;

/**
 * Backtracking algorithm
 */
public class Backtracking {

    static public final long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;

    private long stepCountLimit = DEFAULT_STEP_LIMIT;
    /**
     * Never reset, not even by init(), so the limit counts steps over all searches of one
     * instance.
     */
    private long stepCount = 0L; // counts the steps taken in find()

    private boolean stepCountLimitReached = false;

    private boolean partialSolutionAllowed = false;

    private int partialSolutionLowerBound = 1;

    private int problemSize = 0;


    private Object problem = null;

    private Method good = null;

    private Method processBeforeNext = null;
    private Method processAfterNext = null;



    // possible values at the i-th stage

    /**
     * 0 .. baseNumber[i]-1
     */
    private int[] baseNumber = null;

    /**
     * Current digit per position; findFirst and findNext overwrite it in place.
     */
    private int[] state = null;

    /**
     * Set when position 0 overflows, meaning every assignment has been produced.
     */
    private boolean carry = false;

    // current position
    private int pos = 0;


    // ----------------------------------------
    //  Methods of class Backtracking
    // ----------------------------------------

    public Backtracking(int problemSize, Object problem, Method good) {
	this.problemSize = problemSize;
	this.problem = problem;
	this.good = good;

	allocate();
    }

    public Backtracking(int problemSize, Object problem, 
			int[] baseNumber, Method good) {
	this.problemSize = problemSize;
	this.problem = problem;
	this.baseNumber = baseNumber;
	this.good = good;

	allocate();

    }

    public void setBaseNumber(int i, int base) {
	baseNumber[i] = base;
    }

    public void setAllowPartialSolution(boolean flag) {
	partialSolutionAllowed = flag;
    }

    public void setPartialSolutionLowerBound(int lowerBound) {
	partialSolutionLowerBound = lowerBound;
    }

    public void setProcessBeforeNext(Method mth) {
	processBeforeNext = mth;
    }

    public void setProcessAfterNext(Method mth) {
	processAfterNext = mth;
    }

    public void setStepCountLimit(long stepCountLimit) {
	this.stepCountLimit = stepCountLimit;
    }

    public boolean isStepCountLimitReached() {
	return stepCountLimitReached;
    }

    public boolean findFirst() {
	// Clears the state and the limit flag before the first search.
	init();
	carry = false;
	pos = 0;

	while (!carry) {
	    if (find())
		return true;
	    else if (stepCountLimitReached)
		return false;
	    next();
	}

	return (pos == problemSize);
    }

    public boolean findNext() {
	if (stepCountLimitReached)
	    return false;
	if (!carry) 
	    next(); // start next search from the found solution

	while (!carry) {
	    if (find())
		return true;
	    else if (stepCount > stepCountLimit)
		return false;

	    next();
	}

	return false;
    }


    public int getPos() {
	return pos;
    }

    public int getValue() {
	return state[pos];
    }

    public int getValue(int pos) {
	return state[pos];
    }

    /**
     * Returns the live array, so a later findNext changes the values the caller holds.
     */
    public int[] getValues() {
	return state;
    }

    public int getBaseNumber(int pos) {
	return baseNumber[pos];
    }

    public boolean isMaxValueAtPos(int pos) {
	return state[pos] == (baseNumber[pos]-1);
    }

    /**
     * The product of all bases, computed in double so large products do not overflow int; bases
     * {2,3} give 6.
     */
    public double getComplexity() {
	double ret = 1.0;
	for (int i=0; i<problemSize; i++)
	    ret *= baseNumber[i];

	return ret;
    }

    public void dump() {
	System.out.println("--> Backtracking.dump()");

	System.out.println("partialSolutionAllowed ="+partialSolutionAllowed);
	System.out.println("partialSolutionLowerBound ="+partialSolutionLowerBound);
	System.out.println("problemSize ="+problemSize);
	
	System.out.print("baseNumber=[");
	for (int i=0; i<baseNumber.length; i++) 
	    System.out.print(baseNumber[i]+", ");
	System.out.println("]");

	System.out.print("state=[");
	for (int i=0; i<state.length; i++) 
	    System.out.print(state[i]+", ");
	System.out.println("]");


	System.out.println("carry ="+carry);
	System.out.println("pos = "+pos);

	System.out.println("<-- Backtracking.dump()");
    }



    // ----------------------------------------
    //  Privates
    // ----------------------------------------

    private boolean find() {
	
	// Each move of pos costs one step, so a full descent from 0 costs problemSize steps.
	while (pos != problemSize) {

	    stepCount++;
	    if (stepCount > stepCountLimit) {
		stepCountLimitReached = true;
		return false;
	    }

	    pos++;
	}

	// Leaves pos on the last position, which next() then increments.
	pos--;
	return true;
    }


    /**
     * If the digit at pos is below its maximum, it is incremented. Otherwise it is reset to 0 and
     * pos moves one position back. When position 0 is already at its maximum, carry is set
     * instead.
     */
    private void next() {
	do {

	    if (processBeforeNext != null) {
	    }

	    // Example with bases {2,3}, state {0,2} and pos 1: the 2 resets to 0 and pos becomes 0.
	    // Then state[0] becomes 1, giving {1,0}.
	    if (state[pos] < (baseNumber[pos]-1)) {
		state[pos]++;
		carry = false;

		return ;
	    } else if (pos == 0) {
		carry = true;
		return;
	    } else {
		// reset this position and step back to the previous one
		state[pos--] = 0;

		if (processAfterNext != null) {
		}
	    }

	}  while (true);
    }


    private void init() {
	for (int i=0; i<state.length; i++) {
	    state[i] = 0;
	}

	stepCountLimitReached = false;
    }


    private void allocate() {
	// A base array given to the constructor is kept. Otherwise every base starts at 0 and must be
	// set through setBaseNumber before searching.
	if (baseNumber == null) {
	    baseNumber = new int[problemSize];
	}
	
	state = new int[problemSize];

    }



}
