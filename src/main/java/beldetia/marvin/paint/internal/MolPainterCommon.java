package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Display settings that several molecule painters share (a panel's painter and its copies for
 * export, the template buttons).
 */
public class MolPainterCommon {

    /** Rendering styles; values above STICKS are 3D styles. */
    public static final int WIREFRAME = 131072;
    public static final int STICKS = 262144;

    private Color background = Color.white;
    private Color foreground = Color.black;
    private Color selectionColor = new Color(0, 102, 255);
    private int renderingStyle = WIREFRAME;
    private double wireThickness = 0.064;
    private double stickThickness = 0.2;
    private double bondSpacing = 0.18;
    private double boldBondWidth = 0.3;
    private boolean attachmentPointsVisible = true;
    private final boolean atomMappingVisible = true;
    private int atomNumberingType = 0;
    private boolean explicitH = false;
    private int dispopts = 0;
    private boolean cpk = false;
    private final String implicitH = "heteroterm";

    public MolPainterCommon() {
    }

    /**
     * Copies the settings of another instance.
     */
    public MolPainterCommon(MolPainterCommon c) {
        background = c.background;
        foreground = c.foreground;
        selectionColor = c.selectionColor;
        renderingStyle = c.renderingStyle;
        wireThickness = c.wireThickness;
        stickThickness = c.stickThickness;
        bondSpacing = c.bondSpacing;
        boldBondWidth = c.boldBondWidth;
        attachmentPointsVisible = c.attachmentPointsVisible;
        atomNumberingType = c.atomNumberingType;
        explicitH = c.explicitH;
        dispopts = c.dispopts;
        cpk = c.cpk;
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public int getRenderingStyle() {
        return renderingStyle;
    }

    /**
     * Sets the rendering style: "wireframe" (thin lines) or "sticks" (thick bonds).
     */
    public void setRendering(String s) {
        renderingStyle = "sticks".equalsIgnoreCase(s) ? STICKS : WIREFRAME;
    }

    /**
     * Width of the bond lines in Angstroms.
     */
    public double getLineThickness() {
        return renderingStyle == STICKS ? stickThickness : wireThickness;
    }

    public void setWireThickness(double d) {
        wireThickness = d;
    }

    /**
     * Distance of the lines of a multiple bond, as a fraction of the bond length.
     */
    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double d) {
        bondSpacing = d;
    }

    /**
     * Width of a wedge's wide end in Angstroms.
     */
    public double getBoldBondWidth() {
        return boldBondWidth;
    }

    public boolean isAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    public void setAttachmentPointsVisible(boolean b) {
        attachmentPointsVisible = b;
    }

    public boolean isAtomMappingVisible() {
        return atomMappingVisible;
    }

    /**
     * What the atom number labels show: 0 nothing; bit 1 the atom indexes; bit 2 the graph
     * invariants (equivalent atoms have the same number).
     */
    public int getAtomNumberingType() {
        return atomNumberingType;
    }

    public void setAtomNumberingType(int type) {
        atomNumberingType = type;
    }

    /**
     * Whether the implicit hydrogens are drawn as hydrogen atoms.
     */
    public boolean isExplicitH() {
        return explicitH;
    }

    public void setExplicitH(boolean b) {
        explicitH = b;
    }

    public int getDispopts() {
        return dispopts;
    }

    /**
     * Display option bits, see {@link beldetia.marvin.paint.DispOptConsts}.
     */
    public void setDispopts(int opts) {
        dispopts = opts;
    }

    /**
     * "cpk" colours atom labels by element; anything else draws them in the foreground colour.
     */
    public void setColorScheme(String s) {
        cpk = "cpk".equalsIgnoreCase(s);
    }

    public boolean isCpkColoring() {
        return cpk;
    }

    /**
     * Which atoms show their implicit hydrogens: "off", "hetero" (hetero atoms), "heteroterm"
     * (hetero and terminal atoms) or "all".
     */
    public String getImplicitH() {
        return implicitH;
    }
}
