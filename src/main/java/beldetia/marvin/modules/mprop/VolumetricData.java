/*
 * Holds a three-dimensional grid of float values together with its origin, three axis vectors,
 * per-axis step and per-axis counts, and converts it to and from whitespace-separated cube-format
 * text. Parsing runs through the inner Parser, which fills the outer fields in file order: two
 * comment lines, the origin, three count-plus-vector lines, then the grid values. After parsing,
 * every length is multiplied by the bohr-to-angstrom factor, so the fields hold angstroms. Export
 * multiplies back by the inverse factor as it writes, without changing the fields. Export and
 * cloning assume grid is at least size[0] by size[1] by size[2].
 */
package beldetia.marvin.modules.mprop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Represents volumetric data.
 * It has been designed to store Gaussian cube files.
 */
public class VolumetricData extends MProp {
    
    // the separator string for export
    private final static String SEP = "\t";
    // default comments
    private final static String COMMENT1 = "Gaussian Cube file with atom data.";
    private final static String COMMENT2 = "No surface data provided.";
    
    // bohr = 0.5291772 angstroms
    private final static float BOHR_TO_ANGSTROMS_FACTOR = 0.5291772f;
    /**
     * This is the reciprocal of the factor above to the digits shown (1 / 0.5291772 ≈ 1.889726),
     * so an imported value that is exported again may differ in its last digits.
     */
    private final static float ANGSTROMS_TO_BOHR_FACTOR = 1.889726f;
    
    
    /**
     * The parser keeps each header line as read, and only '\n' ends a line, so any '\r' before it
     * stays in the text.
     */
    public String comment1 = COMMENT1;
    public String comment2 = COMMENT2;
    
    public float[] origo = new float[3];
    /**
     * axes[i] is the vector from the i-th count line of the file, and that line's count goes to
     * size[2-i], so row 0 pairs with size[2].
     */
    public float[][] axes = new float[3][3];
    /**
     * step[i] is copied from the diagonal entry axes[i][i] at parse time, so it equals the spacing
     * only for axes aligned with the coordinate axes; export does not write it.
     */
    public float[] step = new float[3];
    
    /**
     * The grid is indexed grid[x][y][z] with x < size[0], y < size[1] and z < size[2]; the text
     * lists z slowest and x fastest.
     */
    public float[][][] grid = null;
    public int[] size = new int[3];
    
    /**
     * The default instance has a 1x1x1 zero grid, unit axes and a zero origin, so export and
     * cloning find arrays of matching sizes before any data is set.
     */
    public VolumetricData() {
        setDummyData();
    }
    
    public VolumetricData(String sval) throws MolFormatException {
        this(sval, null);
    }
    
    /**
     * The parser must run before the unit conversion, because the conversion scales what the
     * parser stored. A malformed token raises MolFormatException, and pmon may be null.
     */
    public VolumetricData(String sval, MProgressMonitor pmon) throws MolFormatException {
        new Parser(sval, pmon).parseVolumetricData();
        convertAfterImport();
    }
    
    private void setDummyData() {
        comment1 = COMMENT1;
        comment2 = COMMENT2;
        size[0] = 1; size[1] = 1; size[2] = 1;
        axes[0][0] = 1; axes[1][1] = 1; axes[2][2] = 1;
        step[0] = 1; step[1] = 1; step[2] = 1;
        grid = new float[1][1][1];
        grid[0][0][0] = 0;
    }
    
    /**
     * This method is static and only scales the written value, so the stored angstrom fields stay
     * unchanged; for example, 1.0 angstrom is written as 1.889726.
     */
    private static float convertBeforeExport(float x) {
        return (x*ANGSTROMS_TO_BOHR_FACTOR);
    }
    
    private void convertAfterImport() {
        convert(BOHR_TO_ANGSTROMS_FACTOR);
    }
    
    /**
     * There is no unit flag, so each call scales again; only the parsing constructor calls it,
     * once.
     */
    private void convert(float factor) {
        // scale the origin, the steps and the axes by the given unit conversion factor
        for(int i = 0; i < 3; ++i) {
            origo[i] *= factor;
            step[i] *= factor;
            
            for(int j = 0; j < 3; ++j) {
                axes[i][j] *= factor;
            }
        }
    }
    
    
    /**
     * Writes the two comment lines, the origin, the three count-plus-axis lines and then the grid;
     * line and limit are not read. The header order mirrors the parser, so row 0 of axes goes out
     * with size[2], as it came in. Counts are written as stored, which is non-negative after
     * parsing. The origin line carries only three coordinates, matching what the parser reads.
     */
    public String convertToString(String line, int limit) throws MolExportException {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(comment1 + "\n" + comment2);
        
        // this is the origin of the coordinate system - at line 3
        strBuf.append("\n" + convertBeforeExport(origo[0]) + SEP + convertBeforeExport(origo[1]) + SEP + convertBeforeExport(origo[2]));
        // the sizes are written in the reversed order
        // third size
        strBuf.append("\n" + size[2] + SEP + convertBeforeExport(axes[0][0]) + SEP + convertBeforeExport(axes[0][1]) + SEP + convertBeforeExport(axes[0][2]));
        // second size
        strBuf.append("\n" + size[1] + SEP + convertBeforeExport(axes[1][0]) + SEP + convertBeforeExport(axes[1][1]) + SEP + convertBeforeExport(axes[1][2]));
        // first size
        strBuf.append("\n" + size[0] + SEP + convertBeforeExport(axes[2][0]) + SEP + convertBeforeExport(axes[2][1]) + SEP + convertBeforeExport(axes[2][2]));
        
        // no atom block
        
        strBuf.append("\n");
        // The header already ends with a newline, so the first grid value starts on its own line.
        strBuf.append(convertGridToString());
        return new String(strBuf);
    }
    
    
    /**
     * Writes values in the same order the parser reads them (z outer, x inner), six per line, in
     * scientific notation with five fraction digits. Locale.ROOT keeps '.' as the decimal mark
     * under any default locale, so Float.parseFloat can read the text back. A positive value gets
     * two leading spaces and any other value gets one, so signs line up: 0.5 gives '  5.00000E-01'
     * and -0.5 gives ' -5.00000E-01'.
     */
    public String convertGridToString() {
        final DecimalFormat decFormat = new DecimalFormat("0.00000E00", new DecimalFormatSymbols(Locale.ROOT));
        StringBuffer strBuf = new StringBuffer();
        int counter = 0;

        for(int z = 0; z < size[2]; ++z)
            for(int y = 0; y < size[1]; ++y)
                for(int x = 0; x < size[0]; ++x) {
                    
                    // place the numbers in a formatted, column-like manner
                    strBuf.append(grid[x][y][z] > 0? "  " : " ");
                    strBuf.append(decFormat.format(grid[x][y][z]));
                    
                    // The counter runs across plane boundaries, so one line can hold values from
                    // two z-planes; for example, a 4x1x2 grid gives a line of six values and then
                    // a line of two.
                    ++counter;
                    // insert a new line after each 6 values
                    if(counter == 6) {
                        strBuf.append("\n");
                        counter = 0;
                    }
                }
        
        // there should be a newline character at the end of the buffer after the last value
        if(strBuf.charAt(strBuf.length()-1) != '\n')
            strBuf.append("\n");
        
        // When the value count is a multiple of six, the loop has already ended the text with
        // '\n', so the check above adds none.
        return strBuf.toString();
    }
    
    
    //--- implementation of abstract methods ---
    public Object getPropValue() {
        // Returns the object itself, so callers share its public arrays; cloneProp gives an
        // independent copy.
        return this;
    }

    public String getPropType() {
        return "VolumetricData";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * Copies into a fresh default instance and allocates a new grid from size, so the copy shares
     * no array with this object. The grid copy walks this grid's own lengths, so those lengths
     * must not exceed size.
     */
    public MProp cloneProp() {
        VolumetricData volDatProp = new VolumetricData();
        
        // comments
        volDatProp.comment1 = comment1;
        volDatProp.comment2 = comment2;
        
        int i, j;
        
        // deep clone all the 1D arrays
        for(i = 0; i < origo.length; ++i)
            volDatProp.origo[i] = origo[i];
        
        for(i = 0; i < axes.length; ++i)
            for(j = 0; j < axes[i].length; ++j)
                volDatProp.axes[i][j] = axes[i][j];
        
        for(i = 0; i < step.length; ++i)
            volDatProp.step[i] = step[i];
        
        for(i = 0; i < size.length; ++i)
            volDatProp.size[i] = size[i];
        
        // have to deep clone the grid matrix as well
        volDatProp.grid = new float[size[0]][size[1]][size[2]];
        
        for(i = 0; i < grid.length; ++i) {
            for(j = 0; j < grid[i].length; ++j) {
                System.arraycopy(grid[i][j], 0, volDatProp.grid[i][j], 0, grid[i][j].length);
            }
        }
        return volDatProp;
    }
    
    //-----------------------------
    // The parser of the VolumetricData object implementation
    //-----------------------------
    class Parser {
        /**
         * This is the index of the next unread character in sval. readInteger and readFloat leave
         * it at the first character of the next token, while readLine leaves it just after the
         * '\n'.
         */
        int pos = 0;
        
        String sval = null;
        int len = 0;
        
        MProgressMonitor pmon = null;
        
        /**
         * sval must not be null, because its length is taken at once.
         */
        Parser(String sval, MProgressMonitor pmon) {
            this.sval = sval;
            this.len = sval.length();
            this.pmon = pmon;
        }
        
        /**
         * Progress goes from 0 to 5 after the origin, to 10 after the axes, then up by plane, and
         * ends at 100.
         */
        void parseVolumetricData() throws MolFormatException {
            initProgress();
            
            parseComments();
            // This skip is needed because readLine stops right after the '\n', while readFloat
            // expects pos to be at the start of a token. An indented origin line would otherwise
            // give an empty token and a MolFormatException.
            pos = findWordStart();
            
            parseOrigo();
            setProgress(5);
            
            parseAxes();
            setProgress(10);
            
            parseGrid();
            setProgress(100);
        }
        
        void parseComments() throws MolFormatException {
            comment1 = readLine();
            comment2 = readLine();
        }
        
        void parseOrigo() throws MolFormatException {
            origo[0] = readFloat();
            origo[1] = readFloat();
            origo[2] = readFloat();
        }
        
        /**
         * For example, counts of 10, 20 and 30 on the three lines, in that order, give size = {30,
         * 20, 10}.
         */
        void parseAxes() throws MolFormatException {
            for(int i = 0; i < 3; ++i) {
                // the values are in a reversed order in the file, take the absolute value
                size[2-i] = Math.abs(readInteger());
                
                axes[i][0] = readFloat();
                axes[i][1] = readFloat();
                axes[i][2] = readFloat();
                
                // the grid spacings are [0][0], [1][1] and [2][2]
                step[i] = axes[i][i];
            }
        }
                
        /**
         * Reads exactly size[0]*size[1]*size[2] floats, and any text after them is ignored. Too
         * few values end in a MolFormatException, because at the end of input the token is empty.
         */
        void parseGrid() throws MolFormatException {
            // new grid
            grid = new float[size[0]][size[1]][size[2]];

            int z = 0, y = 0, x = 0;
            // The span of 90 is split among the z-planes by integer division. For example, size[2]
            // = 30 gives steps = 3, so progress runs 10, 13, ..., 97 before the caller sets 100.
            // Above 90 planes, steps is 0 and progress stays at 10.
            int steps = 90/size[2];
            for(z = 0; z < size[2]; ++z) {
                for(y = 0; y < size[1]; ++y) {
                    for(x = 0; x < size[0]; ++x) {
                        grid[x][y][z] = readFloat();
                    }
                }
                
                // the progress is set only once per plane
                setProgress(10 + z*steps);
            }
        }
        
        

        /**
         * Returns the index of the first whitespace at or after pos, or len; it does not move pos.
         */
        private int findWordEnd() {
            int nextindex = pos;
            while (nextindex < len && !Character.isWhitespace(sval.charAt(nextindex))) {
                ++nextindex;
            }
            return nextindex;
        }
        
        
        /**
         * Returns the index of the first non-whitespace character at or after pos, or len; it does
         * not move pos.
         */
        private int findWordStart() {
            int nextindex = pos;
            while (nextindex < len && Character.isWhitespace(sval.charAt(nextindex))) {
                ++nextindex;
            }
            return nextindex;
        }

        private int findLineEnd() {
            int nextindex = pos;
            while (nextindex < len && sval.charAt(nextindex) != '\n') {
                ++nextindex;
            }
            return nextindex;
        }
        
        /**
         * Reads one whitespace-delimited token as an int and moves pos to the start of the next
         * token. On failure, the error names the token and its start index.
         */
        private int readInteger() throws MolFormatException {
            int pos0 = pos;
            pos = findWordEnd();
            int integer;
            try {
                integer = Integer.parseInt(sval.substring(pos0, pos));
            } 
            catch(NumberFormatException e) {
                throw new MolFormatException(sval.substring(pos0, pos) + " - integer expected at position: " + pos0);
            }
            
            pos = findWordStart();
            
            return integer;
        }

        /**
         * Uses the same token handling as readInteger, but Float.parseFloat also accepts forms
         * such as '1e-3' or a trailing 'f'.
         */
        private float readFloat() throws MolFormatException {
            int pos0 = pos;
            pos = findWordEnd();
            float value;
            try {
                value = Float.parseFloat(sval.substring(pos0, pos));
            } 
            catch(NumberFormatException e) {
                throw new MolFormatException(sval.substring(pos0, pos) + " - float expected at position: " + pos0);
            }
            
            pos = findWordStart();
            return value;
        }

        /**
         * Returns the text up to, but not including, the next '\n' and moves pos past it. At the
         * end of input it returns the rest, possibly empty, without throwing.
         */
        private String readLine() throws MolFormatException {
            int pos0 = pos;
            pos = findLineEnd();
            String line = sval.substring(pos0, pos);
            if (pos < len) {
                ++pos;   //skip LF
            }
            return line;
        }
        
        private void initProgress() {
            if(pmon != null)
                pmon.initProgressMonitor("Reading volumetric data", 0, 100);
        }
        
        private void setProgress(int value) {
            if(pmon != null)
                pmon.setProgressValue(value);
        }
    }
}
