/*
 * Draws one segment of a curved or straight arrow with optional heads by overriding the polyline
 * painter's connect. The end points are transformed, calcArrowHeads returns adjusted end points
 * and fills its array arguments with head geometry and the arc angle, each end then gets an
 * optional skip shift and head outline, and draw_ArrowTail_Line_Arc draws the tail together with
 * the heads.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Specialized Java2D painter for MRArrow drawings.
 *
 */
public class MRArrowPainter extends MPolylinePainter {
	
	@Override
	protected void connect(MPolyline mo, Graphics2D g, CTransform3D t, int startIndex, int endIndex,
						   DPoint3 p1, DPoint3 p2, double strokew)
	{
		MRArrow mra=(MRArrow)mo;

		MPoint mp1=mra.getPoint(startIndex);
		mp1.getLocation(p1,t);
		MPoint mp2=mra.getPoint(endIndex);
		mp2.getLocation(p2,t);

		double[] arw=new double[2];
		double scale=Math.abs(t.getScale());

		// skips stays null unless an end has a nonzero skip, which is then converted to screen
		// units.
		double[] skips=null;
		if(mra.getSkip(0)!=0 || mra.getSkip(1)!=0){
			skips=new double[2];
			for(int i=0;i<2;i++){
				skips[i]=mra.getSkip(i)*scale;
			}
		}

		// The transformed originals are kept because p1 and p2 are replaced by the adjusted
		// points.
		DPoint3 p1orig=p1;
		DPoint3 p2orig=p2;
		// The arc angle's sign follows the transform's orientation, so the curve bends the same
		// way on screen.
		double sign = t.determinant2D()>0 ? -1.0 : 1.0;
		double angle=sign*mra.getArcAngle();
		DPoint3[] q1=new DPoint3[2];
		DPoint3[] q2=new DPoint3[2];
		double[] angle1=new double[1];
		double[] ct=new double[2];
		DPoint3[] p12new=calcArrowHeads(mra,p1orig,p2orig,scale,angle,q1,q2,arw,angle1,ct);
		angle=angle1[0];
		p1=p12new[0];
		p2=p12new[1];

		// arrow head outline coordinates, one four-vertex array per arrow end
		double[][] headXs=new double[2][], headYs=new double[2][];

		Stroke oldstroke = g.getStroke();

		for(int i=0;i<2;i++){
			headXs[i]=new double[4];
			headYs[i]=new double[4];

			DPoint3 pback= q1!=null ? q1[i] : null;
			DPoint3 pfront=q2!=null ? q2[i] : null;

			if(skips!=null){
				double d=shiftEndPoint(mra,skips[i],p1orig,p2orig,p1,p2,i,pfront,pback,sign);
				// Each end's shift reduces the arc angle by the amount shiftEndPoint returns.
				angle-=d;
			}
			// A zero arw entry means that end has no head.
			if(arw[i]!=0.0){
				int arrowFlags;
				// A back-pointing head swaps its front and back points and uses the mirrored
				// flags.
				if((mra.getArrowFlags(i) & MPolyline.ARROW_BACK_FLAG)!=0){
					DPoint3 tmp=pfront;
					pfront=pback;
					pback=tmp;
					arrowFlags=getMirroredArrowFlags(mra,i);
				}else{
					arrowFlags=mra.getArrowFlags(i);
				}
				// Types 2 and 3 only compute the outline here; both paths fill headXs/headYs for
				// the final draw.
				if(mra.getType()!=3 && mra.getType()!=2){
					LinePainter.drawArrowHead(g,pback,pfront,ct[i],headXs[i],headYs[i],arrowFlags);
				}else{
					LinePainter.calculateArrowHead(pback,pfront,ct[i],headXs[i],headYs[i],arrowFlags);
				}
			}
		}

		// The tail uses butt caps; the previous stroke is restored afterward.
		Stroke stroke = new BasicStroke((float) strokew,
										BasicStroke.CAP_BUTT,
										BasicStroke.JOIN_MITER);
		g.setStroke(stroke);

		LinePainter.draw_ArrowTail_Line_Arc(g,p1,p2,angle,headXs,headYs,mra.getType(),scale,strokew);

		g.setStroke(oldstroke);
	}

}
