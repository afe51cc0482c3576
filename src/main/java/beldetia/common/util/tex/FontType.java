package beldetia.common.util.tex;

/**
 * Font sizes of the structure labels.
 */
public enum FontType {
    /** atom symbols */
    Normal,
    /** indexes, maps, charges, H counts */
    Small
}
