package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * The controller of the sketcher's canvas. It holds the edited document, the
 * selection, the object under the pointer, the floating fragment and the
 * undo history, turns mouse and key events into the calls of the current
 * {@link SketchMode} and paints the canvas.
 * <p>
 * Pointer positions are in molecule coordinates (Angstroms) as seen through
 * the rotation of the view. The editor fires a <code>"mol"</code> property
 * change whenever the structure or the selection changes.
 */
public class MolEditor implements MouseListener, MouseMotionListener, KeyListener, Serializable {
  private static final long serialVersionUID = 1L;

  /** {@link #edit0(int)} code: unselect everything. */
  public static final int UNSELECT_ALL = 14;
  /** {@link #edit0(int)} code: a selection gesture has ended. */
  public static final int SELECTION_DONE = 20;
  /** Move mode: dragging moves the selection. */
  public static final int MOVE_SELECTION = 1;

  private static final double BOND_LENGTH = 1.54;

  private transient Component canvas;
  private transient MolPainter painter;
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

  private MDocument doc;
  private SketchMode sm;
  private SelectionMolecule selection = new SelectionMolecule();
  private Molecule curfrag = new Molecule();
  private transient MolJoin curfragJoin;
  private transient PointedObject pobj;
  /** A gesture moved something (the fragment, the selection). */
  boolean dragged;
  /** The structure atom the floating fragment is attached to, or null. */
  MolAtom jointAtom;
  private int modifiers;
  private DPoint3 pointer = new DPoint3();
  private DPoint3 lastPointer = new DPoint3();
  private int moveMode;
  private boolean moveModePersistent;
  private boolean fitNeeded = true;
  private final List<MDocument> history = new ArrayList<MDocument>();
  private int historyPos;
  private int savedPos;
  /** Counts the calls of {@link #historize()}. */
  private int historizeCount;

  /**
   * @param canvas the component to repaint, or null
   */
  public MolEditor(Component canvas, MolPainter painter) {
    this.canvas = canvas;
    this.painter = painter;
    setDocument(new MDocument(new Molecule()));
    setSketchMode(new RubberSM(this), true);
  }

  /**
   * Gives the canvas and painter again, e.g. after deserialization, and joins
   * the current mode to this editor again (its link is not saved).
   */
  public void setView(Component canvas, MolPainter painter) {
    this.canvas = canvas;
    this.painter = painter;
    sm.initSketchMode(this);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  // ------------------------------------------------------------------ document

  public MDocument getDocument() {
    return doc;
  }

  /**
   * Shows a new document; the history starts again from it.
   */
  public void setDocument(MDocument d) {
    fitNeeded = true;
    history.clear();
    history.add((MDocument) d.clone());
    historyPos = savedPos = 0;
    setDoc(d);
  }

  private void setDoc(MDocument d) {
    doc = d;
    selection.clear();
    pobj = null;
    clearCurfrag();
    changed();
  }

  /**
   * The edited molecule: the main molecule of the document.
   */
  public Molecule getMol() {
    return (Molecule) doc.getMainMoleculeGraph();
  }

  /**
   * The dimension structures are placed in: 3 for a 3D structure, else 2.
   */
  public int getMolDim() {
    return getMol().getDim() == 3 ? 3 : 2;
  }

  public MolPainter getPainter() {
    return painter;
  }

  private void changed() {
    changes.firePropertyChange("mol", null, doc);
    if (canvas != null) {
      canvas.repaint();
    }
  }

  // ------------------------------------------------------------------ history

  /**
   * Records the present state in the history, after the current step; the
   * undone steps are forgotten.
   */
  public void historize() {
    while (history.size() > historyPos + 1) {
      history.remove(history.size() - 1);
    }
    if (savedPos > historyPos) {
      savedPos = -1;
    }
    history.add((MDocument) doc.clone());
    historyPos++;
    historizeCount++;
    changed();
  }

  public boolean canUndo() {
    return historyPos > 0;
  }

  public boolean canRedo() {
    return historyPos < history.size() - 1;
  }

  public void undo() {
    if (canUndo()) {
      setDoc((MDocument) history.get(--historyPos).clone());
    }
  }

  public void redo() {
    if (canRedo()) {
      setDoc((MDocument) history.get(++historyPos).clone());
    }
  }

  /**
   * Tells whether the structure differs from the one loaded or last saved.
   */
  public boolean isModified() {
    return historyPos != savedPos;
  }

  /**
   * Marks the present state as saved.
   */
  public void setSaved() {
    savedPos = historyPos;
  }

  // ------------------------------------------------------------------ modes

  public SketchMode getSketchMode() {
    return sm;
  }

  /**
   * Makes the mode current.
   *
   * @param reset forget the gesture in progress (the floating fragment, the
   *              object under the pointer, the move mode)
   */
  public void setSketchMode(SketchMode mode, boolean reset) {
    if (reset) {
      if (sm != null) {
        sm.reset();
      }
      clearCurfrag();
      pobj = null;
      moveMode = 0;
      dragged = false;
    }
    if (mode.getEditor() != this) {
      mode.initSketchMode(this);
    }
    sm = mode;
    if (sm.isFloatingObjectPainted()) {
      sm.moveTo(getScreenPointerPos());
    }
    changes.firePropertyChange("sketchMode", null, sm);
    if (canvas != null) {
      canvas.repaint();
    }
  }

  /**
   * Creates the mode that places a structure: an {@link AtomSM} for one atom,
   * a {@link MoleculeSM} otherwise.
   *
   * @param clone place a copy of the molecule
   * @param panel the panel of the mode's button
   */
  public SketchMode createSM(Molecule mol, boolean clone, SketchPanel panel) {
    Molecule m = clone ? mol.cloneMolecule() : mol;
    if (m.isAtom()) {
      AtomSM asm = new AtomSM(this, m.getAtom(0));
      asm.setMol(m);
      return asm;
    }
    return new MoleculeSM(this, m);
  }

  /**
   * Tells whether the structure may be placed in this editor; any non-empty
   * structure may.
   */
  public boolean isAllowed(Molecule mol) {
    return mol != null && !mol.isEmpty();
  }

  /**
   * Calls a static method <code>Class.method(MolEditor, Object[])</code> of
   * this package by name and returns its integer answer.
   */
  public int callInteger(String name, Object[] args) {
    int dot = name.lastIndexOf('.');
    try {
      Class<?> c = Class.forName(getClass().getPackage().getName() + "." + name.substring(0, dot));
      Object r = c.getMethod(name.substring(dot + 1), MolEditor.class, Object[].class)
          .invoke(null, this, args);
      return ((Integer) r).intValue();
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("cannot call " + name, e);
    }
  }

  // ------------------------------------------------------------------ options

  public boolean isAutoHydrogenized() {
    return false;
  }

  public boolean isBondDraggedAlong() {
    return true;
  }

  /** Distance under which a dragged atom snaps to an atom. */
  public double getStickdst() {
    return 0.3 * BOND_LENGTH;
  }

  /** Distance under which two atoms are merged. */
  public double getMergedst() {
    return 0.1 * BOND_LENGTH;
  }

  public boolean isMoveModePersistent() {
    return moveModePersistent;
  }

  /**
   * @param mode 0 none, {@link #MOVE_SELECTION}
   * @param persistent keep the mode after the gesture
   */
  public void setMoveMode(int mode, boolean persistent) {
    moveMode = mode;
    moveModePersistent = persistent;
  }

  public boolean isDragged() {
    return dragged;
  }

  public void setDragged(boolean b) {
    dragged = b;
  }

  /** The modifiers of the last input event (InputEvent masks). */
  public int getModifiers() {
    return modifiers;
  }

  // ------------------------------------------------------------------ pointer

  /**
   * The pointer position in molecule coordinates.
   */
  public DPoint3 getScreenPointerPos() {
    return new DPoint3(pointer);
  }

  /**
   * How far the pointer moved since the previous event.
   */
  public DPoint3 getPointerPosDiff() {
    return new DPoint3(pointer.x - lastPointer.x, pointer.y - lastPointer.y,
        pointer.z - lastPointer.z);
  }

  /**
   * Moves the pointer to a canvas position (pixels).
   */
  void setPointer(double x, double y) {
    lastPointer = pointer;
    DPoint3 p = new DPoint3(x, y, 0);
    painter.getTransformations().invTransform(p);
    painter.getRTransformRef().transform(p);
    p.z = 0;
    pointer = p;
  }

  /**
   * The transformation from pointer coordinates to canvas pixels.
   */
  AffineTransform getScreenTransform() {
    CTransform3D t = painter.getTransformMatrix();
    DPoint3 o = new DPoint3(), x = new DPoint3(1, 0, 0), y = new DPoint3(0, 1, 0);
    t.transform(o);
    t.transform(x);
    t.transform(y);
    return new AffineTransform(x.x - o.x, x.y - o.y, y.x - o.x, y.y - o.y, o.x, o.y);
  }

  public PointedObject getPointedObject() {
    return pobj;
  }

  public void setPointedObject(PointedObject p) {
    if (p == null ? pobj != null : !p.equals(pobj)) {
      CalculationPromoter.setHoverChanged(true);
    }
    pobj = p;
  }

  /**
   * Finds the object under the pointer among those the mode can point to:
   * an atom, then a bond, an S-group or a graphic object.
   *
   * @param reset forget the previous object even if nothing is found;
   *              otherwise a previous object is replaced only by one of its kind
   */
  public void pntAB(boolean reset) {
    double dst = getStickdst();
    MoleculeGraph g = getMol().getGraphUnion();
    CTransform3D rt = painter.getRTransformRef();
    PointedObject found = null;
    MolAtom a = null;
    if (sm.canPointToAtom() || sm.canPointToSgroup()) {
      a = MolJoin.findNearAtom(g.getAtomArray(), pointer.x, pointer.y, dst, false, rt);
    }
    if (a != null) {
      Sgroup sg = a.getParent() instanceof Molecule ?
          ((Molecule) a.getParent()).findSmallestSgroupContaining(a) : null;
      if (sm.canPointToSgroup() && sg != null && !sg.isExpanded()) {
        found = new SgroupPO(sg);
      } else if (sm.canPointToAtom()) {
        found = new AtomPO(a);
      }
    }
    if (found == null && sm.canPointToBond()) {
      MolBond b = MolJoin.findNearBond(g.getBondArray(), pointer.x, pointer.y, dst / 2, rt);
      if (b != null) {
        found = new BondPO(b);
      }
    }
    if (found == null && sm.canPointToMObject()) {
      MObject o = findMObject(dst);
      if (o != null) {
        found = new MObjectPO(o);
      }
    }
    if (found != null || reset || (pobj != null && pobj.getClass() != AtomPO.class)) {
      setPointedObject(found);
    }
  }

  /**
   * Finds the graphic object (a point of a line first) near the pointer,
   * including the reaction arrow.
   */
  private MObject findMObject(double dst) {
    List<MObject> objects = new ArrayList<MObject>();
    RxnMolecule rxn = RxnMolecule.getReaction(getMol());
    if (rxn != null && rxn.getItsArrow() != null) {
      objects.add(rxn.getItsArrow());
    }
    for (int i = 0; i < doc.getObjectCount(); i++) {
      objects.add(doc.getObject(i));
    }
    MObject found = null;
    for (MObject o : objects) {
      int n = o.getPointCount();
      for (int i = 0; i < n; i++) {
        MPoint p = o.getPoint(i);
        double d = p.getLocation().distance2D(pointer);
        if (d <= dst) {
          dst = d;
          found = o instanceof MPolyline ? p : o;
        }
      }
      for (int i = 0; found == null && i < n; i++) {
        DPoint3 p1 = o.getPoint(i).getLocation();
        DPoint3 p2 = o.getPoint((i + 1) % n).getLocation();
        if ((i < n - 1 || n > 2)
            && java.awt.geom.Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, pointer.x, pointer.y) <= dst / 2) {
          found = o;
        }
      }
    }
    return found;
  }

  // ------------------------------------------------------------------ selection

  public SelectionMolecule getSelectionMolecule() {
    return selection;
  }

  public void selectAtom(MolAtom a) {
    selection.add(a);
  }

  /**
   * Selects the bond with its atoms.
   */
  public void selectBond(MolBond b) {
    selection.add(b.getAtom1());
    selection.add(b.getAtom2());
    selection.add(b);
  }

  public void unselectAtom(MolAtom a) {
    selection.removeNode(a);
  }

  /**
   * Unselects all atoms, bonds and graphic objects.
   */
  public void unselect() {
    selection.clear();
    for (int i = 0; i < doc.getObjectCount(); i++) {
      doc.getObject(i).setSelected(false);
    }
  }

  /**
   * Moves the selected atoms and graphic objects.
   */
  void moveSelection(DPoint3 d) {
    CTransform3D t = new CTransform3D();
    t.setTranslation(d);
    selection.transform(t);
    for (int i = 0; i < doc.getObjectCount(); i++) {
      if (doc.getObject(i).isSelected()) {
        doc.getObject(i).transform(t, 0, painter.getRTransformRef());
      }
    }
  }

  /**
   * Runs a simple edit command: {@link #UNSELECT_ALL} or
   * {@link #SELECTION_DONE}.
   */
  public void edit0(int code) {
    if (code == UNSELECT_ALL) {
      unselect();
    } else if (code != SELECTION_DONE) {
      throw new IllegalArgumentException("edit code " + code);
    }
    changed();
  }

  /**
   * Labels of the bracketed S-groups 16-30 when none is given: mixtures,
   * polymer kinds, generic.
   */
  private static final String[] SGROUP_LABELS = {"mix", "f", null, null, "any", "co", "alt",
    "blk", "ran", "xl", "gen", "grf", "mer", "mod", "mon"};

  /** The S-group types of the actions 10-30 ({@link Sgroup#getType()}). */
  private static final String[] SGROUP_TYPES = {"SUP", "MUL", null, null, null, "COM", "MIX", "FOR",
    "SRU", "SRU", "ANY", "COP", "ALT", "BLO", "RAN", "CRO", "GEN", "GRA", "MER", "MOD", "MON"};

  /**
   * Makes an S-group of the selected atoms.
   *
   * @param action 10 superatom (the argument is its name; shown contracted),
   *               11 multiple group (the repeat count), 14 R-group (the
   *               selection becomes a member of R-group "R<i>n</i>"; without
   *               a number, of a new R-group), 15 component ("c" and the
   *               order), 16 unordered and 17 ordered mixture, 18 SRU, 19
   *               ranged SRU, 20 any polymer, 21-24 copolymer, alternating,
   *               block and random copolymer, 25 crosslink, 26 generic, 27
   *               graft, 28 mer, 29 modification, 30 monomer. For 18-25, 27,
   *               29 and 30 the argument starts with the three letter repeat
   *               pattern (htn, htf, hhn, hhf, eun).
   */
  public void edit(int action, String arg) {
    if (action < 10 || action > 30 || action == 12 || action == 13 || selection.isEmpty()) {
      return;
    }
    MolAtom[] atoms = selection.getAtomArray();
    if (action == 14) {
      makeRgroupMember(atoms, arg);
    } else {
      Molecule mol = (Molecule) atoms[0].getParent();
      Sgroup sg;
      if (action == 10) {
        sg = new Sgroup(mol);
        sg.setExpanded(false);
      } else {
        RepeatingUnitSgroup ru = new RepeatingUnitSgroup(mol);
        if (action >= 18 && action != 26 && action != 28) {
          ru.setConnectivity(arg.substring(0, 3));
          arg = arg.substring(3);
        }
        sg = ru;
      }
      for (MolAtom a : atoms) {
        sg.add(a);
      }
      sg.setSubscript(arg.length() == 0 && action >= 16 ? SGROUP_LABELS[action - 16] : arg);
      sg.setType(SGROUP_TYPES[action - 10]);
      mol.addSgroup(sg);
    }
    unselect();
    historize();
  }

  /**
   * Moves the atoms, with their bonds, into a member of an R-group
   * definition; the main molecule becomes an R-group query if it is not one.
   * The atoms that lost a bond become the member's attachment points 1 and 2.
   */
  private void makeRgroupMember(MolAtom[] atoms, String arg) {
    Molecule root = getMol();
    RgMolecule rg;
    if (root instanceof RgMolecule) {
      rg = (RgMolecule) root;
    } else {
      rg = new RgMolecule();
      rg.setDim(root.getDim());
      if (root.isReaction()) {
        rg.setRoot(root);
      } else {
        rg.fuse(root);
      }
      doc.setMainMoleculeGraph(rg);
    }
    String n = arg.startsWith("R") ? arg.substring(1) : arg;
    int id = n.length() > 0 ? Integer.parseInt(n) : 0;
    if (id == 0) {
      for (int i = 0; i < rg.getRgroupCount(); i++) {
        id = Math.max(id, rg.getRgroupId(i));
      }
      id++;
    }
    Molecule member = new Molecule();
    member.setDim(root.getDim());
    List<MolBond> inner = new ArrayList<MolBond>();
    int attach = 1;
    for (MolAtom a : atoms) {
      for (int i = 0; i < a.getBondCount(); i++) {
        MolBond b = a.getBond(i);
        if (selection.contains(b.getOtherAtom(a))) {
          if (!inner.contains(b)) {
            inner.add(b);
          }
        } else if (attach <= 2) {
          a.setAttach(a.getAttach() | attach++);
        }
      }
    }
    for (MolAtom a : atoms) {
      a.getParent().removeNode(a);
      member.add(a);
    }
    for (MolBond b : inner) {
      member.add(b);
    }
    rg.addRgroupMember(id, member);
  }

  // ------------------------------------------------------------------ floating fragment

  /**
   * The structure that follows the pointer before it is put down.
   */
  public MoleculeGraph getPiece() {
    return sm.getMol();
  }

  /**
   * Puts the floating structure down as the fragment of this gesture. If it
   * lands on an atom of the structure, its first atom joins there, as a ring
   * fused onto an atom does, and a drag turns it around that atom.
   */
  public void putPiece() {
    curfrag = sm.getMol().cloneMolecule();
    Molecule target = getMol();
    CTransform3D rt = painter.getRTransformRef();
    jointAtom = MolJoin.findNearAtom(target.getGraphUnion().getAtomArray(), pointer.x, pointer.y,
        getStickdst() * BOND_LENGTH, false, rt);
    if (jointAtom != null && !curfrag.isEmpty()) {
      DPoint3 p = curfrag.getAtom(0).getLocation(), q = jointAtom.getLocation();
      CTransform3D t = new CTransform3D();
      t.setTranslation(q.x - p.x, q.y - p.y, q.z - p.z);
      curfrag.transform(t);
    }
    curfragJoin = new MolJoin(target, curfrag, getStickdst(), getMergedst(), null, rt);
    dragged = true;
  }

  public Molecule getCurfrag() {
    return curfrag;
  }

  public MolJoin getCurfragJoin() {
    return curfragJoin;
  }

  public void clearCurfrag() {
    curfrag = new Molecule();
    curfragJoin = null;
    jointAtom = null;
  }

  /**
   * Moves the fragment with the pointer, or turns it around its joint atom
   * so that it points at the pointer.
   *
   * @return true if it moved
   */
  public boolean moveOrRotateCurfrag(boolean b) {
    if (curfrag.isEmpty()) {
      return false;
    }
    CTransform3D t = new CTransform3D();
    if (jointAtom != null) {
      DPoint3 c = jointAtom.getLocation(), d = curfrag.getLocation();
      double angle = Math.atan2(pointer.y - c.y, pointer.x - c.x)
          - Math.atan2(d.y - c.y, d.x - c.x);
      t.setRotation(0, 0, 1, angle);
      t.setRotationCenter(c);
    } else {
      t.setTranslation(getPointerPosDiff());
    }
    curfrag.transform(t);
    return true;
  }

  /**
   * Joins a fragment to the structure.
   *
   * @param flags {@link MolJoin} flags
   */
  public void join(MolJoin mj, Molecule frag, int flags) {
    mj.join(frag, flags);
    changed();
  }

  // ------------------------------------------------------------------ reactions

  /**
   * Ends drawing the reaction arrow. A plain structure becomes a reaction:
   * fragments before the arrow's start are reactants, those after its end
   * products, the others agents. The arrow of a reaction is moved to the new
   * place (one is created if there is none) and the fragments are ordered
   * again.
   *
   * @param arrow the new arrow, or the reaction's own, or null
   */
  public void endArrowDrawing(MRArrow arrow, DPoint3 start, DPoint3 end) {
    RxnMolecule rxn = RxnMolecule.getReaction(getMol());
    if (rxn != null) {
      if (arrow == null) {
        arrow = (MRArrow) rxn.getReactionArrow(true);
      }
      arrow.getPoint(0).setLocation(start);
      arrow.getPoint(arrow.getPointCount() - 1).setLocation(end);
    }
    arrangeReaction(arrow, rxn != null ? rxn.getReactionArrowType() : arrow.getType());
    changed();
  }

  /**
   * Makes the structure a plain molecule again when its reaction has no
   * arrow; otherwise sorts its fragments again into reactants, agents and
   * products.
   */
  public void restoreNonReactionIfPossible() {
    RxnMolecule rxn = RxnMolecule.getReaction(getMol());
    if (rxn != null) {
      arrangeReaction((MRArrow) rxn.getItsArrow(), rxn.getReactionArrowType());
    }
  }

  /**
   * Rebuilds the structure from all its atoms: a reaction around the arrow,
   * or a plain molecule without arrow.
   */
  private void arrangeReaction(MRArrow arrow, int type) {
    Molecule old = getMol();
    RxnMolecule r = RxnMolecule.getReaction(old);
    Molecule all = new Molecule();
    all.setDim(old.getGraphUnion().getDim());
    if (r != null) {
      all.fuse(r);
      for (int k = RxnMolecule.REACTANTS; k <= RxnMolecule.PRODUCTS; k++) {
        for (int i = 0; i < r.getComponentCount(k); i++) {
          all.fuse(r.getComponent(k, i));
        }
      }
    }
    if (old != r) {
      all.fuse(old);
    }
    Molecule result = all;
    if (arrow != null) {
      RxnMolecule rxn = new RxnMolecule();
      rxn.setDim(old.getDim());
      DPoint3 s = arrow.getPoint(0).getLocation();
      DPoint3 e = arrow.getPoint(arrow.getPointCount() - 1).getLocation();
      double dx = e.x - s.x, dy = e.y - s.y, len2 = Math.max(dx * dx + dy * dy, 1e-9);
      for (Molecule f : all.convertToFrags()) {
        DPoint3 c = f.calcCenter();
        double t = ((c.x - s.x) * dx + (c.y - s.y) * dy) / len2;
        rxn.addComponent(f, t < 0 ? RxnMolecule.REACTANTS
            : t > 1 ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS);
      }
      rxn.setReactionArrowType(type);
      rxn.setReactionArrow(arrow);
      result = rxn;
    }
    if (old instanceof RgMolecule) {
      if (result == all) {
        old.fuse(all);
      }
      ((RgMolecule) old).setRoot(result == all ? null : result);
    } else {
      doc.setMainMoleculeGraph(result);
    }
    selection.clear();
  }

  /**
   * The smallest positive atom map number not used in the structure.
   */
  public int findFreeAtomMap() {
    MoleculeGraph g = getMol().getGraphUnion();
    int map = 1;
    for (boolean used = true; used; ) {
      used = false;
      for (int i = 0; i < g.getAtomCount() && !used; i++) {
        if (g.getAtom(i).getAtomMap() == map) {
          used = true;
          map++;
        }
      }
    }
    return map;
  }

  // ------------------------------------------------------------------ events

  public void mousePressed(MouseEvent e) {
    modifiers = e.getModifiers();
    setPointer(e.getX(), e.getY());
    lastPointer = pointer;
    CalculationPromoter.setMousePressing(true);
    dragged = false;
    sm.buttonDown(e.getClickCount() > 1, modifiers);
    changed();
  }

  public void mouseDragged(MouseEvent e) {
    modifiers = e.getModifiers();
    setPointer(e.getX(), e.getY());
    if (moveMode == MOVE_SELECTION) {
      moveSelection(getPointerPosDiff());
      dragged = true;
    } else if ((modifiers & InputEvent.CTRL_MASK) != 0) {
      sm.pointerCopyDrag(modifiers);
    } else {
      sm.pointerDrag(modifiers);
    }
    pntAB(true);
    changed();
  }

  /**
   * Ends the gesture. A structure change that the mode reports (2) but did
   * not record, and a moved selection, are recorded in the history.
   */
  public void mouseReleased(MouseEvent e) {
    modifiers = e.getModifiers();
    setPointer(e.getX(), e.getY());
    CalculationPromoter.setMousePressing(false);
    boolean moved = moveMode == MOVE_SELECTION && dragged;
    int count = historizeCount;
    int result = sm.buttonUp(modifiers, true);
    if ((result == 2 || moved) && historizeCount == count) {
      historize();
    }
    if (moveMode == MOVE_SELECTION && !moveModePersistent) {
      moveMode = 0;
    }
    clearCurfrag();
    dragged = false;
    pntAB(true);
    changed();
  }

  public void mouseMoved(MouseEvent e) {
    modifiers = e.getModifiers();
    setPointer(e.getX(), e.getY());
    pntAB(true); // an atom tool floats only off atoms: ask after the pointed object is known
    if (sm.isFloatingObjectPainted()) {
      sm.moveTo(getScreenPointerPos());
    }
    sm.pointerMove(modifiers);
    if (canvas != null) {
      canvas.repaint();
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
    if (canvas != null) {
      canvas.requestFocusInWindow();
    }
  }

  public void mouseExited(MouseEvent e) {
    setPointedObject(null);
    if (canvas != null) {
      canvas.repaint();
    }
  }

  /**
   * Shift, Ctrl and Alt go to the mode's {@link SketchMode#modkeyChange(int)};
   * Escape ends the gesture in progress.
   */
  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      sm.reset();
      clearCurfrag();
      changed();
    } else {
      modkeyChange(e);
    }
  }

  public void keyReleased(KeyEvent e) {
    modkeyChange(e);
  }

  public void keyTyped(KeyEvent e) {
  }

  private void modkeyChange(KeyEvent e) {
    int mods = e.getModifiers();
    if (mods != modifiers) {
      sm.modkeyChange(mods);
      modifiers = mods;
      changed();
    }
  }

  // ------------------------------------------------------------------ painting

  /**
   * Paints the canvas: the document with the selection, the marker of the
   * object under the pointer, the floating structure or fragment, and the
   * mode's own drawing.
   */
  public void paint(Graphics2D g, Dimension size) {
    painter.setScreen(size);
    if (fitNeeded && size.width > 0) {
      fitNeeded = false;
      painter.setBoundsFor(getMol(), false, true);
      painter.setScale(Math.min(28, 0.9 * painter.maxScale(size)));
    }
    sm.prepareMolPaint();
    painter.paintDocument(g, doc, selection);
    MolPainterTransformations tr = painter.getTransformations();
    if (pobj != null) {
      g.setColor(new Color(0, 160, 255, 100));
      pobj.paintMarker(g, painter.getCommon(), tr, doc);
    }
    if (!curfrag.isEmpty()) {
      painter.paintMolecule(g, curfrag);
      sm.hilitJoins(curfragJoin, painter, getMol(), curfrag, 0.3, g);
    } else if (sm.isFloatingObjectPainted() && canvas != null
        && canvas.getMousePosition() != null) {
      painter.paintMolecule(g, sm.getMol());
    }
    sm.paintTemps1(g);
    if (sm.isTemporaryObjectPaintingNeeded()) {
      sm.paintTemporaryObject(g);
    }
    CalculationPromoter.setHoverChanged(false);
  }
}
