/*
 * A rectangle sketch mode whose drawn object is a bracket. A template MBracket held in bracket is
 * cloned for each new bracket. Its properties are copied onto a temporary bracket painted during
 * the drag. bracket is reset to the module's MObject on construction, copying, initMObject and
 * deserialization.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BracketSM extends RectangleSM {

	private static final long serialVersionUID = -9218518807593387331L;

	private MBracket bracket;

	/**
	 * The given type string is stored as the template's "type" attribute.
	 */
	public BracketSM(String type) {
		this(new MBracket());
		bracket = (MBracket)getMObject();
		bracket.setAttribute("type", type);
	}

	public BracketSM(BracketSM other) {
		super(other);
		bracket = (MBracket)getMObject();
	}

	protected BracketSM(MBracket bracket) {
		super(bracket);
		this.bracket = bracket;
	}

	public void initMObject(MObject mobject) {
		super.initMObject(mobject);
		this.bracket = (MBracket)mobject;
	}

	public MBracket getBracket() {
		return bracket;
	}

	public Object clone() {
		return new BracketSM(this);
	}

	/**
	 * Only the clone is changed; the template keeps its own coordinates. The flattening check
	 * tests bit 1 of the T option.
	 */
	protected MRectangle newRectangle() {
		MBracket b = (MBracket)bracket.clone();
		// 3D brackets are flattened
		if ((b.getTOption() & 1) != 0) {
			b.transformTo2D();
		}
		return b;
	}

	public void paintTemporaryObject(Graphics2D g) {

		MolEditor edit = getEditor();
		MolPainter painter = edit.getPainter();

		DPoint3 start = startPoint.getLocation();
		DPoint3 end = getEndPoint().getLocation();

		// assure top left starting
		if (end.x < start.x) {
			// Start gets the smaller x and end the larger; below, start gets the larger y. For
			// example, start (2,1) and end (0,3) become start (0,3) and end (2,1).
			double tmp = start.x;
			start.x = end.x;
			end.x = tmp;
		}
		if (end.y > start.y) {
			double tmp = start.y;
			start.y = end.y;
			end.y = tmp;
		}

		CTransform3D rt = painter.getTransformMatrix();

		MBracket temp = new MBracket(new MPoint(start), new MPoint(end));
		if (bracket != null) {
			bracket.copyProperties(temp);
		}

		temp.paint(g, rt, 0, 
				painter.getCommon().getForeground(),
				null, null);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeByte(0);
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		byte version = s.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
		}
		// writeObject does not store the field, so it is derived again from the module's MObject.
		this.bracket = (MBracket)getMObject();

	}
}
