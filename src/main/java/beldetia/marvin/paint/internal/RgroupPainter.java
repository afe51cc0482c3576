/*
 * Draws an "R<id>=" label left of every member of each R-group definition of a query.
 * paintRgroupLabels walks the definitions by index, gets their members through
 * getRgroupMoleculeList and places each label from the member's transformed atom locations.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

/**
 * Painting helpers of R-group queries.
 */
public class RgroupPainter {

    /**
     * Gets the members of an R-group definition.
     * @param rgroupIndex index of the definition in the query
     */
    public static List<Molecule> getRgroupMoleculeList(RgMolecule mol, int rgroupIndex) {
        // Arrays.asList gives a fixed-size list backed by the returned array.
        return Arrays.asList(mol.getRgroupMembers(rgroupIndex));
    }

    /**
     * Writes "R<i>n</i>=" left of each member of each R-group definition.
     */
    static void paintRgroupLabels(Graphics2D g, RgMolecule mol, MolPainterTransformations tr, Font font, Color c) {
        g.setFont(font);
        g.setColor(c);
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            String label = "R" + mol.getRgroupId(i) + "=";
            for (Molecule m : getRgroupMoleculeList(mol, i)) {
                // Starts at MAX_VALUE so the first atom's x replaces it; an atomless member keeps
                // it, hence the guard below.
                double left = Double.MAX_VALUE;
                double y = 0;
                for (int k = 0; k < m.getAtomCount(); k++) {
                    DPoint3 p = m.getAtom(k).getLocation();
                    tr.transform(p);
                    left = Math.min(left, p.x);
                    // Mean y built term by term: y values 10 and 30 give 5 + 15 = 20.
                    y += p.y / m.getAtomCount();
                }
                if (m.getAtomCount() > 0) {
                    double w = font.getStringBounds(label, g.getFontRenderContext()).getWidth();
                    // The text ends one font size left of the leftmost atom, and the baseline
                    // drops 0.36 font size to centre it on the mean y. Example: left 100, width
                    // 20, size 12 gives x = 68.
                    g.drawString(label, (float) (left - w - font.getSize2D()), (float) (y + 0.36 * font.getSize2D()));
                }
            }
        }
    }
}
