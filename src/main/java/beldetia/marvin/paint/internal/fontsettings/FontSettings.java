package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * The label fonts of one painting: the atom symbol font and a smaller one for the other labels.
 */
public class FontSettings {
    private final Font font;
    private final Font smallFont;
    private final FontRenderContext frc;

    /**
     * @param font the atom symbol font; the small font is 0.7 times its size
     */
    public FontSettings(Font font, FontRenderContext frc) {
        this.font = font;
        this.smallFont = font.deriveFont(font.getSize2D() * 0.7f);
        this.frc = frc;
    }

    public Font getFont(FontType type) {
        return type == FontType.Small ? smallFont : font;
    }

    public Font getSmallFont() {
        return smallFont;
    }

    /**
     * Bounds of a text drawn from the origin on its baseline: its advance width and the height of
     * capitals and digits (0.72 times the font size) above the baseline.
     */
    public Rectangle2D getBounds(String text, FontType type) {
        Font f = getFont(type);
        double h = 0.72 * f.getSize2D();
        return new Rectangle2D.Double(0, -h, f.getStringBounds(text, frc).getWidth(), h);
    }
}
