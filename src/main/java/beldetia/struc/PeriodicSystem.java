package beldetia.struc;

/**
 * The periodic table of elements 1 to 109: symbols, names, masses, positions, Pauling
 * electronegativities, oxidation states and the standard valences used for implicit
 * hydrogens.
 */
public class PeriodicSystem {
    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca "
            + "Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd "
            + "In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os "
            + "Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf "
            + "Db Sg Bh Hs Mt").split(" ");

    private static final String[] NAMES = ("Hydrogen Helium Lithium Beryllium Boron Carbon "
            + "Nitrogen Oxygen Fluorine Neon Sodium Magnesium Aluminum Silicon Phosphorus Sulfur "
            + "Chlorine Argon Potassium Calcium Scandium Titanium Vanadium Chromium Manganese Iron "
            + "Cobalt Nickel Copper Zinc Gallium Germanium Arsenic Selenium Bromine Krypton "
            + "Rubidium Strontium Yttrium Zirconium Niobium Molybdenum Technetium Ruthenium "
            + "Rhodium Palladium Silver Cadmium Indium Tin Antimony Tellurium Iodine Xenon Cesium "
            + "Barium Lanthanum Cerium Praseodymium Neodymium Promethium Samarium Europium "
            + "Gadolinium Terbium Dysprosium Holmium Erbium Thulium Ytterbium Lutetium Hafnium "
            + "Tantalum Tungsten Rhenium Osmium Iridium Platinum Gold Mercury Thallium Lead "
            + "Bismuth Polonium Astatine Radon Francium Radium Actinium Thorium Protactinium "
            + "Uranium Neptunium Plutonium Americium Curium Berkelium Californium Einsteinium "
            + "Fermium Mendelevium Nobelium Lawrencium Rutherfordium Dubnium Seaborgium Bohrium "
            + "Hassium Meitnerium").split(" ");

    /** Standard atomic weights; mass number of the longest-lived isotope where none exists. */
    private static final double[] MASSES = {1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007,
        15.999, 18.998, 20.180, 22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948,
        39.098, 40.078, 44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546,
        65.38, 69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224,
        92.906, 95.95, 98, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71, 121.76,
        127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24, 145, 150.36,
        151.96, 157.25, 158.93, 162.50, 164.93, 167.26, 168.93, 173.05, 174.97, 178.49, 180.95,
        183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59, 204.38, 207.2, 208.98, 209, 210,
        222, 223, 226, 227, 232.04, 231.04, 238.03, 237, 244, 243, 247, 247, 251, 252, 257, 258,
        259, 266, 267, 268, 269, 270, 269, 278};

    /** Pauling electronegativities in tenths (truncated), 0 where unknown. */
    private static final int[] ELECTRONEG = {22, 0, 9, 15, 20, 25, 30, 34, 39, 0, 9, 13, 16,
        19, 21, 25, 31, 0, 8, 10, 13, 15, 16, 16, 15, 18, 18, 19, 19, 16, 18, 20, 21, 25, 29, 30,
        8, 9, 12, 13, 16, 21, 19, 22, 22, 22, 19, 16, 17, 19, 20, 21, 26, 26, 7, 8, 11, 11, 11,
        11, 11, 11, 12, 12, 11, 12, 12, 12, 12, 11, 12, 13, 15, 23, 19, 22, 22, 22, 25, 20, 16,
        23, 20, 20, 22, 0, 7, 9, 11, 13, 15, 13, 13, 12, 13, 13, 13, 13, 13, 13, 13, 13, 0, 0,
        0, 0, 0, 0, 0};

    /** Common oxidation states, by element, separated by spaces. */
    private static final String[] OXSTATES = ("-1,1|0|1|2|3|-4,2,4|-3,2,3,4,5|-2|-1|0|1|2|3|-4,4|"
            + "-3,3,5|-2,2,4,6|-1,1,3,5,7|0|1|2|3|2,3,4|2,3,4,5|2,3,6|2,3,4,6,7|2,3|2,3|2,3|1,2|"
            + "2|3|2,4|-3,3,5|-2,4,6|-1,1,5|2|1|2|3|4|3,5|2,3,4,5,6|7|2,3,4,6,8|2,3,4|2,4|1|2|3|"
            + "2,4|-3,3,5|-2,4,6|-1,1,5,7|2,4,6|1|2|3|3,4|3,4|3|3|2,3|2,3|3|3,4|3|3|3|2,3|2,3|3|"
            + "4|5|2,3,4,5,6|2,4,6,7|2,3,4,6,8|2,3,4,6|2,4|1,3|1,2|1,3|2,4|3,5|2,4|-1,1,3,5,7|2|"
            + "1|2|3|4|4,5|3,4,5,6|3,4,5,6|3,4,5,6|3,4,5,6|3|3,4|3|3|3|2,3|2,3|3|4|5|6|7|8|0")
            .split("\\|");

    /** Atomic number of the last element of each period. */
    private static final int[] PERIOD_ENDS = {2, 10, 18, 36, 54, 86, 118};

    private PeriodicSystem() {
    }

    public static int getElementCount() {
        return SYMBOLS.length;
    }

    private static boolean isElement(int z) {
        return z >= 1 && z <= SYMBOLS.length;
    }

    public static String getSymbol(int z) {
        return isElement(z) ? SYMBOLS[z - 1] : null;
    }

    public static String getName(int z) {
        return isElement(z) ? NAMES[z - 1] : null;
    }

    public static double getMass(int z) {
        return isElement(z) ? MASSES[z - 1] : 0;
    }

    /**
     * Gets the atomic number of an element symbol (case sensitive), or 0 if unknown.
     */
    public static int findAtomicNumber(String symbol) {
        for (int i = 0; i < SYMBOLS.length; ++i) {
            if (SYMBOLS[i].equals(symbol)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Gets the period (row) of an element, 1 to 7; lanthanides and actinides are in 6 and 7.
     */
    public static int getRow(int z) {
        int row = 1;
        while (z > PERIOD_ENDS[row - 1]) {
            ++row;
        }
        return row;
    }

    /**
     * Gets the group (column) of an element, 1 to 18; lanthanides and actinides are in 3.
     */
    public static int getColumn(int z) {
        int row = getRow(z);
        int k = z - (row == 1 ? 0 : PERIOD_ENDS[row - 2]);
        int len = PERIOD_ENDS[row - 1] - (row == 1 ? 0 : PERIOD_ENDS[row - 2]);
        if (len == 2) {
            return k == 1 ? 1 : 18;
        }
        if (len == 8) {
            return k <= 2 ? k : k + 10;
        }
        if (len == 18) {
            return k;
        }
        // periods with the f block: 15 lanthanides or actinides in column 3
        return k <= 2 ? k : k <= 17 ? 3 : k - 14;
    }

    /**
     * Pauling electronegativity in tenths, 0 if unknown.
     */
    public static int getElectronegativity(int z) {
        return isElement(z) ? ELECTRONEG[z - 1] : 0;
    }

    public static int[] getOxidationStates(int z) {
        if (!isElement(z) || OXSTATES[z - 1].equals("0")) {
            return new int[0];
        }
        String[] s = OXSTATES[z - 1].split(",");
        int[] ox = new int[s.length];
        for (int i = 0; i < s.length; ++i) {
            ox[i] = Integer.parseInt(s[i]);
        }
        return ox;
    }

    /**
     * Gets the standard valences of a main group element (H, B to F and their heavier
     * homologues up to At) at a charge, in increasing order; empty for other atoms. A charge
     * makes the atom count like its neighbour in the period (N+ like C, O- like F).
     */
    static int[] getValences(int z, int charge) {
        if (z == 1) {
            return new int[] {charge == 0 ? 1 : 0};
        }
        int col = isElement(z) && z < 87 ? getColumn(z) : 0;
        if (col < 13 || (col == 13 && z != 5) || z == 2 || col == 18) {
            return new int[0];
        }
        int e = col - 10 - charge;
        if (e <= 0 || e >= 8) {
            return new int[] {0};
        }
        if (e <= 4) {
            return new int[] {e};
        }
        int n = getRow(z) == 2 ? 1 : e - 3;
        int[] v = new int[n];
        for (int i = 0; i < n; ++i) {
            v[i] = 8 - e + 2 * i;
        }
        return v;
    }
}
