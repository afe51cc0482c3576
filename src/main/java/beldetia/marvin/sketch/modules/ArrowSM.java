/*
 * Sketch modes for drawing arrows as line objects. The abstract base ignores setType, reports type
 * 0, routes clone through cloneArrowSM and serializes only a version byte. Regular and TwoHeaded
 * only set arrowhead sizes on the polyline. Reaction draws reaction arrows as MRArrow and hands
 * them to the editor in createLine. When the drag starts on an atom, Reaction instead gives the
 * start atom and the atom under the release the same atom map number in buttonUp. The four
 * Reaction subclasses differ only in the arrow type code they set when constructed.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ArrowSM extends LineSM {

	private static final long serialVersionUID = 8529842567778601689L;

	/**
	 * Do nothing.
	 */
	public void setType(int type) {
	}

	/**
	 * Returns the regular arrow type (0).
	 */
	public int getType() {
		return 0;
	}

	public ArrowSM() {
		this(0);
	}

	public ArrowSM(String type) {
		super(type);
	}

	public ArrowSM(int type) {
		super(type);
	}

	public ArrowSM(ArrowSM other) {
		super(other);
	}

	public abstract ArrowSM cloneArrowSM();

	/**
	 * Final, so every subclass supplies its copy through cloneArrowSM.
	 */
	public final Object clone() {
		return cloneArrowSM();
	}

	/**
	 * Writes a single version byte 0 and nothing else for this class.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeByte(0);
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		byte version = s.readByte();
		// A version byte above 0 comes from a newer format and is rejected rather than read.
		if (version > 0) {
			throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
		}
	}

	// ======================================================================
	/** 
	 * Arrow sketch module for Regular arrows.
	 */
	// ======================================================================
	static public class Regular extends ArrowSM {

		public Regular() {
			this(0);
		}

		public Regular(String type) {
			super(type);
			init();
		}

		public Regular(int type) {
			super(type);
			init();
		}

		public Regular(Regular other) {
			super(other);
		}

		public ArrowSM cloneArrowSM() {
			return new Regular(this);
		}

		/**
		 * Called by the type constructors only; the copy constructor does not call it.
		 */
		private void init() {
			MPolyline poly = getPolyline();
			poly.setArrowWidth(MPolyline.HEAD, 0.5);
			poly.setArrowLength(MPolyline.HEAD, 0.8);
		}
	}

	// ======================================================================
	/** 
	 * Arrow sketch module for two-headed arrows.
	 */
	// ======================================================================
	static public class TwoHeaded extends ArrowSM {

		public TwoHeaded() {
			this(0);
		}

		public TwoHeaded(String type) {
			super(type);
			init();
		}

		public TwoHeaded(int type) {
			super(type);
			init();
		}

		public TwoHeaded(TwoHeaded other) {
			super(other);
		}

		public ArrowSM cloneArrowSM() {
			return new TwoHeaded(this);
		}

		private void init() {
			MPolyline poly = getPolyline();
			poly.setArrowWidth(MPolyline.HEAD, 0.5);
			poly.setArrowLength(MPolyline.HEAD, 0.8);
			poly.setArrowWidth(MPolyline.TAIL, 0.5);
			poly.setArrowLength(MPolyline.TAIL, 0.8);
			// The tail gets the same sizes as the head plus ARROW_BACK_FLAG, which the head end
			// does not have.
			poly.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
		}
	}

	// ======================================================================
	/**
	 * This class handles drawing of reaction arrows (multistep support).
	 */
	// ======================================================================
	static public class Reaction extends ArrowSM {

		/**
		 * Start location saved in createLine. paintTemporaryObject falls back to it when
		 * startPoint is null, and buttonUp uses it to find the multistep arrow just drawn.
		 */
		private transient DPoint3 itsStart = null;
		/**
		 * The atom the drag started on; non-null means the gesture maps atoms instead of drawing
		 * an arrow.
		 */
		private transient MolAtom beginMap = null;
		// 0 regular, 1 two-headed, 2 double, 3 two-headed double
		private transient int arrowType = 0;

		/**
		 * An end point is valid over empty space, or over anything when the drag started on an
		 * atom.
		 */
		protected boolean isValidEndPoint(MPoint lastPoint) {

			MolEditor edit = getEditor();
			PointedObject pobj = edit.getPointedObject();

			// Allowing to stop at a pointed object if starting pointed atom 
			return (pobj == null) || (beginMap != null);
		}

		/**
		 * A start point is valid over empty space, or over an atom when no mapping drag is in
		 * progress.
		 */
		protected boolean isValidStartPoint(MPoint firstPoint) {

			MolEditor edit = getEditor();
			PointedObject pobj = edit.getPointedObject();

			boolean result = false;

			if (pobj == null) {
				result = true;
			} else if (pobj != null) {
				result = (pobj.getContainedObject() instanceof MolAtom) &&
					(beginMap == null);
			}
			return result;
		}

		public boolean isTemporaryObjectPaintingNeeded() {
			return startPoint != null;
		}

		/**
		 * Builds a throwaway arrow from start to the current end point and copies the module
		 * polyline's properties onto it. It is painted in the foreground colour, as an MRArrow
		 * when polyline is one and as a plain MPolyline otherwise.
		 */
		public void paintTemporaryObject(Graphics2D g) {

			MolEditor edit = getEditor();
			MolPainter painter = edit.getPainter();

			DPoint3 start = (startPoint == null) ?
				itsStart : startPoint.getLocation();
			DPoint3 end = getEndPoint().getLocation();

			CTransform3D rt = painter.getTransformMatrix();

			if (polyline instanceof MRArrow) {
				MRArrow poly = new MRArrow(new MPoint(start),
						new MPoint(end));
				polyline.copyProperties(poly);
				poly.paint(g, rt, 0, 
						painter.getCommon().getForeground(),
						null, null);
			} else {
				MPolyline poly = new MPolyline(new MPoint(start),
						new MPoint(end));
				polyline.copyProperties(poly);
				poly.paint(g, rt, 0, 
						painter.getCommon().getForeground(),
						null, null);
			}
		}

		/**
		 * Unlike the other constructors, this one does not assign a new MRArrow to polyline before
		 * init.
		 */
		public Reaction(MolEditor edit) {
			initSketchMode(edit);
			init();
		}

		private void init() {
			MPolyline poly = getPolyline();
			poly.setArrowWidth(MPolyline.HEAD, 0.3);
			poly.setArrowLength(MPolyline.HEAD, 0.5);
			if (poly instanceof MRArrow) {
				((MRArrow)poly).setType(0);
			}
		}

		public Reaction() {
			this(0);
			polyline = new MRArrow();
			init();
		}

		public Reaction(int type) {
			super(type);
			polyline = new MRArrow();
			init();
		}
		
		public Reaction(String type) {
			super(type);
			polyline = new MRArrow();
			init();
		}

		/**
		 * No init here; the copied arrow type is carried over through setType.
		 */
		public Reaction(Reaction other) {
			super(other);
			polyline = new MRArrow();
			setType(other.getType());
		}

		public ArrowSM cloneArrowSM() {
			return new Reaction(this);
		}

		/**
		 * Does nothing and returns null during a mapping drag. For a reaction molecule (an
		 * RgMolecule is first unwrapped to its root), the existing reaction arrow, which may be
		 * null, goes to endArrowDrawing and null is returned. Otherwise a new MRArrow with this
		 * module's type is created, initialised and passed to the editor, then returned.
		 */
		protected MPolyline createLine(MPoint p1, MPoint p2) {

			MRArrow arrow = null;

			if (beginMap == null) {

				MolEditor edit = getEditor();
				MPoint sp = getStartPoint();
				Molecule mol = edit.getMol();

				if (mol instanceof RgMolecule) {
					mol = ((RgMolecule)mol).getRoot();
				}

				if (mol instanceof RxnMolecule) {
					RxnMolecule rxn = (RxnMolecule)mol;
					arrow = (MRArrow)rxn.getItsArrow();

					if (sp != null) {
						itsStart = sp.getLocation();
					}

					if (arrow != null) {

						edit.endArrowDrawing(arrow, 
								itsStart, edit.getScreenPointerPos());

						// The existing reaction arrow was handed to the editor, so no new line
						// object comes back from here.
						arrow = null;
					} else {
						edit.endArrowDrawing(null, 
								itsStart, edit.getScreenPointerPos());
					}

				} else {

					arrow = new MRArrow(p1, p2);

					arrow.setType(getType());
					initLine(arrow);

					if (sp != null) {
						itsStart = sp.getLocation();
					}

					edit.endArrowDrawing(arrow,
							itsStart, edit.getScreenPointerPos());

				}
			}

			return arrow;
		}

		/**
		 * Works only when the superclass reports success. When drawing, it sets the arrow type on
		 * the reaction, or in a multistep reaction on the step whose arrow starts at itsStart and
		 * ends at the end point, and forces the result to 2. During a mapping drag released over
		 * an atom, both atoms get one map number. beginMap is cleared in every case.
		 */
		public int buttonUp(int modifiers, boolean historize) {
			int result = super.buttonUp(modifiers, historize);

			MolEditor edit = getEditor();
			Molecule mol = edit.getMol();

			PointedObject pobj = edit.getPointedObject();

			if (result > 0) {

				if (beginMap == null) {

					if (mol instanceof RgMolecule) {
						mol = ((RgMolecule)mol).getRoot();
					}

					if (mol instanceof RxnMolecule) {

						RxnMolecule rxn = (RxnMolecule)mol;

						if (rxn.isSingleStepReaction()) {
							rxn.setReactionArrowType(arrowType);
						} else {
							Hashtable mslogic = rxn.getMSLogic();
							MPolyline newArrow = null;
							// Stops at the first matching arrow; the Hashtable gives keys in no
							// defined order.
							for(Enumeration enum_arr = mslogic.keys();
									enum_arr.hasMoreElements() && newArrow == null;) {

								MPolyline arrow = (MPolyline)enum_arr.nextElement();
								MPoint[] pts = arrow.getPoints();

								if (pts[0].getLocation().equals(itsStart) &&
										pts[1].equals(getEndPoint())) {

									newArrow = arrow;
								}
							}
							if (newArrow != null) {
								RxnMolecule r = 
									(RxnMolecule)mslogic.get(newArrow);
								r.setReactionArrowType(arrowType);
							}
						}
					}
					result = 2;
				} else if (pobj instanceof AtomPO) {

					int map = beginMap.getAtomMap();
					// Map 0 means the start atom is unmapped, so a free number is taken from the
					// editor. If the start atom already has map 3, the end atom also gets 3.
					if (map == 0) {
						map = edit.findFreeAtomMap();
					}

					beginMap.setAtomMap(map);
					((MolAtom)pobj.getContainedObject()).setAtomMap(map);
				}
			}
			beginMap = null;
			return result;
		}

		/**
		 * The superclass runs first; with persistent move mode the result is replaced by 0 and
		 * nothing else happens. Otherwise move mode is set to 0. When the current fragment is
		 * empty, all atoms are unselected and the press either records the pointed atom as the
		 * mapping start or, over the reaction arrow, applies this module's type to it.
		 */
		public int buttonDown(boolean turbo, int mods) {
			int result = super.buttonDown(turbo, mods);

			MolEditor edit = getEditor();
			if (edit.isMoveModePersistent()) {
				return 0;
			}

			Molecule mol = edit.getMol();
			edit.setMoveMode(0, false);

			if (edit.getCurfrag().isEmpty()) {
				synchronized (mol.getLock()) {

					edit.edit0(MolEditor.UNSELECT_ALL);
					PointedObject pobj = edit.getPointedObject();

					if (pobj != null && pobj instanceof AtomPO) {
						beginMap = ((AtomPO)pobj).getAtom();
					} else {
						// clicking on the reaction arrow applies this arrow type
						RxnMolecule rxn = RxnMolecule.getReaction(mol);
						if (rxn != null) {
							MObject reactionArrow = rxn.getReactionArrow(false);

							if (reactionArrow != null &&
									edit.getPointedObject() != null &&
									reactionArrow == edit.getPointedObject().getContainedObject()) {
								// The comparison is made before the type is set, so a history
								// entry is added only when the type really changes.
								boolean markModified =
									rxn.getReactionArrowType() != getType();
								rxn.setReactionArrowType(getType());

								if (markModified) {
									edit.historize();
								}
							}
						}
					}
				}
			}
			return result;
		}

		/**
		 * Overrides the base no-op. arrowType is transient, so after deserialization it is back to
		 * 0.
		 */
		public void setType(int type) {
			arrowType = type;
		}

		public int getType() {
			return arrowType;
		}

		/**
		 * Once a start point exists the drag only reports itself handled. Otherwise, the object
		 * under the pointer at the first drag step is kept and moved by the pointer difference on
		 * each call, except for midpoints.
		 */
		public boolean pointerDrag(int mods) {
			cursorMoved = true;

			if (startPoint != null) {
				return true;
			}

			MolEditor edit = getEditor();

			if (draggedObject == null) {
				PointedObject pobj = edit.getPointedObject();
				if (pobj != null && pobj instanceof MObjectPO) {
					draggedObject = ((MObjectPO)pobj).getMObject(); 
				}
			}

			// Without an object, or for a midpoint, the drag is not handled here.
			if (draggedObject == null || draggedObject instanceof MMidPoint) {
				return false;
			}

			DPoint3 diff = edit.getPointerPosDiff();
			CTransform3D trans = new CTransform3D();
			trans.setTranslation(diff);
			draggedObject.transform(trans, 1, edit.getPainter().getRTransformRef());

			return true;
		}


	}
	// ======================================================================

	// ======================================================================
	/**
	 * This class handles drawing of reaction arrows (multistep support).
	 */
	// ======================================================================
	static public class RegularReaction extends ArrowSM.Reaction {

		/**
		 * The implicit super() runs Reaction(), which sets up the MRArrow before type 0 is
		 * applied.
		 */
		public RegularReaction() {
			init();
		}

		public RegularReaction(int type) {
			super(type);
			init();
		}

		public RegularReaction(MolEditor edit) {
			super(edit);
			init();
		}

		/**
		 * Copy constructors skip init, so the copy keeps the source's arrow type even when the
		 * source is another Reaction subclass.
		 */
		public RegularReaction(ArrowSM.Reaction other) {
			super(other);
		}

		public RegularReaction(String type) {
			super(type);
			init();
		}

		/**
		 * Type 0 is stored both in the module and on the module's MRArrow, so drawn and previewed
		 * arrows agree.
		 */
		private void init() {
			setType(0);
			if (polyline instanceof MRArrow) {
				((MRArrow)polyline).setType(0);
			}
		}

		public ArrowSM cloneArrowSM() {
			return new RegularReaction(this);
		}
	}

	// ======================================================================
	/**
	 * This class handles drawing of reaction arrows (multistep support).
	 */
	// ======================================================================
	static public class TwoHeadedReaction extends ArrowSM.Reaction {

		public TwoHeadedReaction() {
			init();
		}

		public TwoHeadedReaction(int type) {
			super(type);
			init();
		}

		public TwoHeadedReaction(MolEditor edit) {
			super(edit);
			init();
		}

		public TwoHeadedReaction(ArrowSM.Reaction other) {
			super(other);
		}

		public TwoHeadedReaction(String type) {
			super(type);
			init();
		}

		/**
		 * Same as the regular variant but with code 1, the two-headed type.
		 */
		private void init() {
			setType(1);
			if (polyline instanceof MRArrow) {
				((MRArrow)polyline).setType(1);
			}
		}

		public ArrowSM cloneArrowSM() {
			return new TwoHeadedReaction(this);
		}

	}
	// ======================================================================

	// ======================================================================
	/**
	 * This class handles drawing of reaction arrows (multistep support).
	 */
	// ======================================================================
	static public class DoubleReaction extends ArrowSM.Reaction {

		public DoubleReaction() {
			init();
		}

		public DoubleReaction(int type) {
			super(type);
			init();
		}

		public DoubleReaction(MolEditor edit) {
			super(edit);
			init();
		}

		public DoubleReaction(ArrowSM.Reaction other) {
			super(other);
		}

		public DoubleReaction(String type) {
			super(type);
			init();
		}

		/**
		 * Same pattern with code 2, the double arrow.
		 */
		private void init() {
			setType(2);
			if (polyline instanceof MRArrow) {
				((MRArrow)polyline).setType(2);
			}
		}

		public ArrowSM cloneArrowSM() {
			return new DoubleReaction(this);
		}
	}
	// ======================================================================

	// ======================================================================
	/**
	 * This class handles drawing of reaction arrows (multistep support).
	 */
	// ======================================================================
	static public class TwoHeadedDoubleReaction extends ArrowSM.Reaction {

		public TwoHeadedDoubleReaction() {
			init();
		}

		public TwoHeadedDoubleReaction(int type) {
			super(type);
			init();
		}

		public TwoHeadedDoubleReaction(MolEditor edit) {
			super(edit);
			init();
		}

		public TwoHeadedDoubleReaction(ArrowSM.Reaction other) {
			super(other);
		}

		public TwoHeadedDoubleReaction(String type) {
			super(type);
			init();
		}

		/**
		 * Same pattern with code 3, the two-headed double arrow.
		 */
		private void init() {
			setType(3);
			if (polyline instanceof MRArrow) {
				((MRArrow)polyline).setType(3);
			}
		}

		@Override
		public ArrowSM cloneArrowSM() {
			return new TwoHeadedDoubleReaction(this);
		}
	}
	// ======================================================================
}
