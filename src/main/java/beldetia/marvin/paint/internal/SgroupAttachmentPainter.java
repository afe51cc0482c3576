package beldetia.marvin.paint.internal;

import beldetia.marvin.sketch.modules.SgroupUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Painter for framed S-group attachment point labels.
 * The label color and the font are given at construction.
 */
public class SgroupAttachmentPainter {

    private static final Color ATTACH_FRAME_COLOR = new Color(0, 204, 51);

    private Graphics2D graphics;
    private Color labelColor;
    private FontMetrics fontMetrics;
    private CTransform3D transformMatrix;
    private double scale;
    private DPoint3[] screenCoords;
    private MoleculeGraph molecule;

    public SgroupAttachmentPainter(Graphics2D graphics, Color labelColor, Font font, FontMetrics fontMetrics,
            CTransform3D transformMatrix, double scale, DPoint3[] screenCoords, MoleculeGraph molecule) {
        this.graphics = graphics;
        graphics.setFont(font);
        this.labelColor = labelColor;
        this.fontMetrics = fontMetrics;
        this.transformMatrix = transformMatrix;
        this.scale = scale;
        this.screenCoords = screenCoords;
        this.molecule = molecule;
    }

    /**
     * Paints Sgroup attachment points on the atoms in the graphics set at object construction.
     * Colors and font properties are the ones given at construction.
     */
    public void paintSgroupAttachmentPoints() {

        Color oldColor = graphics.getColor();
        MolAtom [] atoms = molecule.getAtomArray(); 
        for (MolAtom atom : atoms) {
            List <Integer> attachmentPoints;
            if ((attachmentPoints = SgroupUtil.getFreeAttachmentPoints(atom)) != null) {
                //paint attachment box on atom
                DPoint3 pAtom = (DPoint3)screenCoords[molecule.indexOf(atom)].clone();
                //get placement of label
                DPoint3 attachmentPlaceCoords = 
                    getPlacementForAttach(atom, pAtom, transformMatrix, scale, true);
                paintFramedLabels(attachmentPlaceCoords, attachmentPoints);
            }
        }
        graphics.setColor(oldColor);
    }

    private static DPoint3 getPlacementForAttach(MolAtom atom, DPoint3 pAtom, CTransform3D transformMatrix,
            double scale, boolean isPainting) {
        double[] bwght = new double[3];
        atom.bondweights(bwght, transformMatrix);
        // move anti-parallel/average of neighbour bonds
        double r = Math.sqrt(bwght[0] * bwght[0] + bwght[1] * bwght[1] + bwght[2] * bwght[2]);
        if (r <= 0.0015400000000000001) { // no neighbours
            // move the text to the default position
            bwght[0] = 0;
            bwght[1] = -0.5 * scale;
            bwght[2] = 0;
        } else {
            double c = -0.60 * scale / r;
            bwght[0] *= c;
            bwght[1] *= c;
            bwght[2] *= c;
        }
        return isPainting ? new DPoint3(pAtom.x + bwght[0], pAtom.y - bwght[1], pAtom.z)
                : new DPoint3(pAtom.x + bwght[0], pAtom.y + bwght[1], pAtom.z);
    }

    private void paintFramedLabels(DPoint3 attachmentPlaceCoords, List<Integer> attachmentPoints) {
        int asc = fontMetrics.getAscent();
        double labelYCoord = attachmentPlaceCoords.y + (asc - 0.5 * (asc + fontMetrics.getDescent()));
        //TODO magic numbers, correct them!!!
        int rectYCoord = (int)(labelYCoord - (labelYCoord - attachmentPlaceCoords.y) * 2. - 1);
        int rectheight = (int) (labelYCoord - rectYCoord + 1.);
        double xCoord = attachmentPlaceCoords.x - 0.5 * fontMetrics.stringWidth(attachmentPoints.get(0).toString());

        for (Integer attachPoint : attachmentPoints) {
            String attachPointStr = attachPoint.toString();
            //draw rectangle
            graphics.setColor(ATTACH_FRAME_COLOR);
            graphics.drawRect((int) xCoord - 1, rectYCoord, fontMetrics.stringWidth(attachPointStr) + 1, rectheight);
            //draw the attachmentpoint string
            graphics.setColor(labelColor);
            graphics.drawString(attachPointStr, (int) xCoord, (int) labelYCoord);
            xCoord += fontMetrics.stringWidth(attachPointStr) + 4;
        }
    }

    /**
     * Calculates the bounds of the highlighted frame on an atom which
     * stands for list of attachmentpoints.
     * @param atom the atom for which the bounds are to be calculated
     * @param attachmentPoints list of attachmentpoints
     * @param p the coordinates of the atom of which the bounds are to be calculated
     * @param transformMatrix the transformation matrix needed to place the label
     * @param scale the scale of the 3D to 2D transformation
     * @param fontMetrics font metrics of the painter
     * @param onept one point in molecule space
     * @param painterScale scaling of the portion of the painter
     * @return a <tt>Rectangle2D</tt> object which describes the bounds of the frame
     */
    public static Rectangle2D calcSgroupAttachmentBounds(MolAtom atom, List<Integer> attachmentPoints, DPoint3 p, 
            CTransform3D transformMatrix, double scale, FontMetrics fontMetrics, double onept, double painterScale) {
        DPoint3 attachmentPlaceCoords = getPlacementForAttach(atom, p, transformMatrix, scale, false);
        String attachPointStr = attachmentPoints.get(0).toString();
        double x = attachmentPlaceCoords.x - onept * 0.5 * (fontMetrics.stringWidth(attachPointStr) & 0xffff);

        double asc = fontMetrics.getAscent();
        double dsc = fontMetrics.getDescent();
        
        double y = attachmentPlaceCoords.y - onept * 0.5 * (asc - dsc + 6);
        double height = onept * (asc - dsc + 6);
        double width = onept * 1.5 + 0.3 / painterScale;
        for (Integer attachPoint : attachmentPoints) {
            attachPointStr = attachPoint.toString();
            width += onept * (0.5 + fontMetrics.stringWidth(attachPointStr))
            + 4.5 / painterScale;
        }
        return new Rectangle2D.Double(x, y, width, height);
    }
}
