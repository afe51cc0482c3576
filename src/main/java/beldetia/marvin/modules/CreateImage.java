package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Module that creates an image to paint a copied structure into. The callback argument is
 * {Dimension size, Integer background RGB}; the answer is an image of that size filled with the
 * background.
 */
public class CreateImage implements CallbackIface {

    public Object callback(String msg, Object arg) {
        Object[] args = (Object[]) arg;
        Dimension d = (Dimension) args[0];
        BufferedImage image = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1),
                                                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(((Integer) args[1]).intValue()));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }
}
