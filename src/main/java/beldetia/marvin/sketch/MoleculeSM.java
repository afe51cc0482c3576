package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A {@link SketchMode} to move a {@link Molecule}.
 */
public class MoleculeSM extends SketchMode {
  /**
   * Keep unchanged so streams already written by this class stay readable; the stream layout
   * itself is fixed by writeObject and readObject.
   */
  private static final long serialVersionUID = 879978814934682047L;
  // the object to move; can be either an atom, a bond or a fragment
  // which may be a ring, a chain of atoms or an sgroup:
  protected transient Molecule molecule;
  // not written by writeObject; link back to the previous sketchmode when
  // this instance was created by the modifier key:
  private SketchMode parentSketchMode = null;

  public MoleculeSM(MolEditor editor, Molecule molecule) {
    super(editor);
    this.molecule = molecule;
  }
  
  /**
   * Creates a child SM from an existing molecule SM by pressing the modifier key.
   * 
   * @see #modkeyChange(int)
   */
  MoleculeSM(SketchMode parentSM, Molecule molecule) {
    this(parentSM.getEditor(), molecule);
    this.parentSketchMode = parentSM;
  }
  
  // copy constructor
  public MoleculeSM(MoleculeSM sm) {
    super(sm);
    
    // Deep copy, so moving the copy's molecule leaves the source's untouched. parentSketchMode is
    // not copied, so the copy never returns to a parent when the modifier is released.
    molecule = cloneMol(sm.molecule);
  }
  
  protected MoleculeSM(MolEditor editor) {
    super(editor);
  }

  @Override
  public boolean containedObjectEquals(SketchMode sketchMode) {
    // Compares the held molecule by identity, not content; two modes holding equal copies are not
    // equal.
    return sketchMode != null && sketchMode instanceof MoleculeSM &&
        ((MoleculeSM) sketchMode).molecule == molecule; 
  }

  @Override
  public Object clone() {
    return new MoleculeSM(this);
  }

  /**
   * Returns the molecule to paint for the editor's dimension. A cached "mol3d"/"mol2d" property
   * wins. Otherwise a "mol3dcmd"/"mol2dcmd" command ("clean", or "z=0" in 2D only) builds and
   * caches a converted clone. Otherwise the held molecule is returned, cloned first only when
   * hydrogens must be added, so explicit hydrogens never land on the held molecule.
   */
  @Override
  public Molecule getMol() {
    Molecule mol = molecule;
    MolEditor editor = getEditor();
    int dim = editor.getMolDim();
    boolean addHydrogens = editor.isAutoHydrogenized();
    MPropertyContainer pc = mol.properties();

    String cmd;
    Molecule clone;
    
    // clone stays null here when no cache exists; the fallback at the end relies on that.
    if ((clone = (Molecule) pc.getObject(dim == 3 ? "mol3d" : "mol2d")) != null) {
      if (addHydrogens) {
        // The cached copy is cloned before adding hydrogens so the cache itself is not changed.
        clone = clone.cloneMolecule();
        clone.addExplicitHydrogens(0);
      }
      return clone;
    }
    
    if ((cmd = pc.getString(dim == 3 ? "mol3dcmd" : "mol2dcmd")) != null) {
      cmd = cmd.trim();
      // Hydrogens are added before cleaning and before caching, so the cached copy already
      // contains them. Any other command string still caches the unconverted clone.
      clone = mol.cloneMolecule();
      if (addHydrogens) {
        clone.addExplicitHydrogens(0);
      }
      if (dim == 3) {
        if (cmd.equals("clean")) {
          clone.clean(3, null);
        }
        pc.setObject("mol3d", clone);
      } else {
        // Flattens by zeroing every z and marking the molecule 2D.
        if (cmd.equals("z=0")) {
          for (int i = 0, n = clone.getAtomCount(); i < n; ++i) {
            clone.getAtom(i).setZ(0.0);
          }
          clone.setDim(2);
        } else if (cmd.equals("clean")) {
          clone.clean(2, null);
        }
        pc.setObject("mol2d", clone);
      }
    }
    // Reached only when neither a cache nor a command property exists.
    if (clone == null) {
      if (addHydrogens) {
        clone = mol.cloneMolecule();
        clone.addExplicitHydrogens(0);
      } else {
        clone = mol;
      }
    }
    return clone;
  }

  @Override
  public void setMol(Molecule mol) {
    molecule = mol;
  }

  /**
   * Moves to a new position all objects described by {@link #molecule}.
   * 
   * @see MoleculeSM#moveTo(DPoint3, Molecule)
   */
  public void moveTo(DPoint3 pos1) {
    moveTo(pos1, molecule);
  }

  /**
   * Copies the whole document when there is one and returns its main molecule graph, so the copy
   * keeps its document context. That graph is mol's copy only when mol is the document's main
   * graph.
   */
  public static Molecule cloneMol(Molecule mol) {
    MDocument doc = mol.getDocument();
    return doc != null ?
        (Molecule) ((MDocument) doc.clone()).getMainMoleculeGraph() :
        (Molecule) mol.clone();
  }

  /**
   * Moves to a new position all objects described by <tt>mol</tt>.
   * The translation is the difference between <tt>pos1</tt> and the
   * <b>location</b> of <tt>mol</tt>. If the molecule belongs to a document,
   * the whole document is transformed.
   *  
   * @see Molecule#transform(CTransform3D) 
   */
  public static void moveTo(DPoint3 pos1, Molecule mol) {
    MDocument doc = mol.getDocument();

    CTransform3D tr = new CTransform3D();
    // Location is read before the transform. The same delta then shifts the atom corners, which
    // take only x and y. For example, location (1,2,0) and pos1 (4,6,0) give a shift of (3,4,0).
    DPoint3 loc = mol.getLocation();
    tr.setTranslation(pos1.x - loc.x, pos1.y - loc.y, pos1.z - loc.z);
    if (doc == null) {
      mol.transform(tr);
    } else {
      // Transforming the document moves every object in it, not only mol.
      doc.transform(tr);
    }
    for (int i = 0; i < mol.getAtomCount(); i++) {
      mol.getAtom(i).moveCorners(pos1.x - loc.x, pos1.y - loc.y);
    }
  }

  @Override
  public boolean isFloatingObjectPainted() {
    // A bond template is shown floating only when the editor drags bonds along. A symmetric ring
    // over an atom or bond never floats, which lets buttonUp merge it instead.
    MolBond mbond = molecule.isBond() ? molecule.getBond(0) : null;
    return super.isFloatingObjectPainted() &&
        (mbond == null || getEditor().isBondDraggedAlong()) &&
        // even if bond pointing-to is allowed, the ring-symmetric rings
        // must draw floating shape!!:
        (!molecule.isRing() ||
        !molecule.isSymmetric() ||
        !isAtomOrBondPointed(getEditor().getPiece())); 
  }
  
  @Override
  public boolean canPointToAtom() {
    // Pointing is allowed exactly when no floating object is shown, so the two states never
    // overlap.
    return !isFloatingObjectPainted();
  }
  
  @Override
  public boolean canPointToBond() {
    return !isFloatingObjectPainted();
  }
  
  @Override
  public void hilitJoins(MolJoin mjoin, MolPainter painter, MoleculeGraph target, MoleculeGraph frag, double radius, Graphics2D g) {
    if (isFloatingObjectPainted()) {
      mjoin.hilitJoins(painter, target, frag, radius, g);
    } 
  }
  
  @Override
  public int buttonDown(boolean turbo, int modifiers) {
    MolEditor editor = getEditor();
    editor.edit0(MolEditor.UNSELECT_ALL);
    if (isFloatingObjectPainted()) {
      editor.putPiece();
    } 
    
    return 1;
  }
  
  @Override
  public int buttonUp(int modifiers, boolean historize) {
    MolEditor editor = getEditor();
    // if editor is in the persistent moveMode, we don't do anything:

    if (editor.isMoveModePersistent()) {
      return 0;
    }
    int retval = 0;
    
    // The editor molecule is locked while the fragment is joined or the ring merged into it.
    synchronized (editor.getMol().getLock()) {
      if (isFloatingObjectPainted()) {
        // Joins only after an actual drag with a non-empty fragment; curfrag is cleared either
        // way.
        if (editor.isDragged() && !editor.getCurfrag().isEmpty()) {
          editor.join(editor.getCurfragJoin(), editor.getCurfrag(), MolJoin.MERGE);
          editor.restoreNonReactionIfPossible();
        }
        editor.clearCurfrag();
        editor.setMoveMode(0, false);
        editor.jointAtom = null;
        retval = 2;
      } else {
        // mouse up on a pointed object:
        PointedObject pobj = editor.getPointedObject(); 
        if (pobj != null &&
            molecule.isRing() && molecule.isSymmetric()) {
          // we have a symmetric ring under the mouse cursor; let's merge it!
          
          Molecule targetMol = editor.getMol();
          // A copy is merged so the template held by this mode stays unchanged for the next
          // placement.
          Molecule ring = molecule.cloneMolecule();
          if (editor.isAutoHydrogenized()) {
            ring.addExplicitHydrogens(0);
          }
          CTransform3D rtransform = editor.getPainter().getRTransformRef();
          
          if (pobj instanceof AtomPO) {
            mergeRingWithAtom(targetMol, ring, 
                ((AtomPO) pobj).getAtom(), rtransform);
            retval = 2;
          } else if (pobj instanceof BondPO) {
            mergeRingWithBond(targetMol, ring, 
                ((BondPO) pobj).getBond(), rtransform);
            retval = 2;
          }
        }
      }
    }
    
    // History is recorded only when the caller asks for it and something changed.
    if (historize && retval != 0) {
      editor.historize();
    }
    
    // Reset on every release outside persistent move mode, including when nothing happened.
    editor.dragged = false;
   
    return retval;
  }

  @Override
  public boolean pointerMove(int modifiers) {
    boolean retval = true; // repaint is needed!!!
    MolEditor editor = getEditor();
    if (isFloatingObjectPainted()) {
      // unpoint everything, to avoid any further dragged shadows displayed:
      editor.setPointedObject(null);
    } else {
      // let's keep using the found object (if any) as pointed
      // we say (reset) == false, so an object will be kept only and only when
      // same type has been found
      editor.pntAB(false);
    }
    return retval;
  }

  @Override
  public boolean pointerDrag(int modifiers) {
    if (getEditor().moveOrRotateCurfrag(true)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean pointerCopyDrag(int modifiers) {
    return true;
  }
  
  /**
   * Enables to change <i>object type</i> and/or <i>rotation mode</i> when
   * modifier key is pressed dynamically while dragging.
   */
  @Override
  public int modkeyChange(int mod) {
    MolEditor editor = getEditor();
    // Only bit 1 of the modifiers is tested. A press or release is detected by comparing it with
    // the editor's previous modifiers.
    int oldmod = editor.getModifiers();
    
    // releasing the modifier key goes back to the parent sketch mode
    if ((mod & 1) == 0 &&
        (oldmod & 1) != 0 &&
        parentSketchMode != null) {
      
      // Moves the parent's molecule to where the child's was dragged, so the drawing does not jump
      // on release.
      parentSketchMode.moveTo(molecule.getLocation());
      editor.setSketchMode(parentSketchMode, false);

      return 1;
    }
    
    // pressing the modifier key contracts the sgroups in the molecule
    if ((mod & 1) != 0 &&
        (oldmod & 1) == 0 &&
          molecule.getSgroupCount() > 0) {
      
      // A clone is contracted so the parent's molecule keeps its expanded sgroups for the return.
      Molecule subMol = molecule.cloneMolecule();
      subMol.contractSgroups();
      subMol.setProperty("sgroupstate", "contract");
      DPoint3 center = new DPoint3();
      subMol.calcCenter(center);
      // Location is first set to the contracted center, so moveTo then places that center at the
      // current drag position.
      subMol.setLocation(center);
      subMol.moveTo(molecule.getLocation());
      
      MoleculeSM childSM = new MoleculeSM(this, subMol);
      // child sketchmode knows its parent, this molecule sm
      
      editor.setSketchMode(childSM, false);

      return 1;
    }
    return 0;
  }
 
  private boolean isAtomOrBondPointed(MoleculeGraph mg) {
    MolEditor editor = getEditor();
    Molecule mol = editor.getMol();
    // The search radius is 1.54 times the editor's stick distance.
    double dst = editor.getStickdst() * 1.54;
    
    MolAtom[] atomArray = mol.getAtomArray();
    CTransform3D rtransform = editor.getPainter().getRTransformRef();

    DPoint3 pos = editor.getScreenPointerPos();
    double mcx = pos.x;
    double mcy = pos.y;
    
    // Returns on the first hit; atoms are searched with both flag values before bonds are tried.
    if (MolJoin.findNearAtom(atomArray, mcx, mcy, dst, true, rtransform) != null) {
      return true;
    } else if (MolJoin.findNearAtom(atomArray, mcx, mcy, dst, false, rtransform) != null) {
      return true;
    }
    
    MolBond[] bondArray = mol.getBondArray();
    if (MolJoin.findNearBond(bondArray, mcx, mcy, dst, rtransform) != null) {
      return true;
    } 
    
    return false;
  }
  
  private void mergeRingWithAtom( 
      Molecule targetMol, MoleculeGraph ring, MolAtom patomTargetMol,
      CTransform3D rtransform) {
    // Ring atom 0 is the one placed onto the pointed atom.
    MolAtom ra = ring.getAtom(0);
    DPoint3 pos1 = patomTargetMol.getLocation();
    DPoint3 pos2 = ra.getLocation();
    double dx = pos1.x - pos2.x;
    double dy = pos1.y - pos2.y;
    double dz = pos1.z - pos2.z;

    CTransform3D tr = new CTransform3D();
    tr.setTranslation(dx, dy, dz);
    
    double initialRotationAngle =
        getInitialRotationAngle(patomTargetMol, ra);
    CTransform3D rot = new CTransform3D();
    rot.setRotation(0.0, 0.0, 1.0, initialRotationAngle);
    rot.setRotationCenter(pos1);
    // Applied to a point, the translation acts first, then the rotation about pos1, which is by
    // then the position of ring atom 0.
    rot.mul(tr); // rot = rotation * translation

    // 72 steps of 2π/72, that is 5 degrees each.
    int nrot = 72;
    ring.transform(rot);
    double[] badness = new double[1];
    // Badness of the initial orientation is the baseline that tryRotations must beat; the saved
    // coordinates let every trial start from it.
    badness[0] = CleanUtil.calcBadness(targetMol, ring, null, null);
    double[] coor = CleanUtil.createSavedCoordsArray(ring);
    CleanUtil.saveCoords(ring, coor);
    tryRotations(badness, targetMol, ring, pos1, nrot, coor);

    // do the join
    MolEditor editor = getEditor(); 
    MolJoin mjoin = new MolJoin(targetMol, ring, editor.getStickdst(), editor.getMergedst(), null, rtransform);
    
    int flags = MolJoin.MERGE | MolJoin.KEEP_BONDS;
    if (editor.isAutoHydrogenized()) {
      flags |= MolJoin.AUTO_H;
    }
    mjoin.join(ring, flags); 
  }
  
  private static boolean tryRotations(double[] badness,
                                      MoleculeGraph mg1, 
                                      MoleculeGraph mg2drag, 
                                      DPoint3 pos1, 
                                      int nrot, 
                                      double[] coor) {
    double bestAngle = 0.0;
    CTransform3D tr1 = new CTransform3D();

    // Starts at 1 because angle 0 is the saved orientation, already scored. Coordinates are
    // restored after each trial, so angles are measured from the initial orientation, not added
    // up.
    for (int i = 1; i < nrot; ++i) {
      double ang = 2 * Math.PI * i / nrot;
      tr1.setRotation(0, 0, 1, ang);
      tr1.setRotationCenter(pos1);
      mg2drag.transform(tr1);
      double trialBadness = CleanUtil.calcBadness(mg1, mg2drag, null, null);
      // Only a strictly lower badness wins; on ties the smaller angle stays.
      if (trialBadness < badness[0]) {
        badness[0] = trialBadness;
        bestAngle = ang;
      }
      CleanUtil.restoreCoords(mg2drag, coor);
    }
    // bestAngle stays 0 when no trial beat the baseline, leaving the ring in its restored position.
    if (bestAngle != 0) {
      tr1.setRotation(0, 0, 1, bestAngle);
      tr1.setRotationCenter(pos1);
      mg2drag.transform(tr1);
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Computes the initial rotation angle for placing a ring onto an atom.
   */
  private static double getInitialRotationAngle(MolAtom patom1, MolAtom patom2) {

    // gap[0] + gap[1] / 2 is the middle of the largest gap between bonds, taking gap[0] as its
    // start and gap[1] as its width.
    double[] gap = MolPainter.getLargestBondAngle2D(patom1);
    double ba1 = gap[0] + gap[1] / 2;

    gap = MolPainter.getLargestBondAngle2D(patom2);
    double ba2 = gap[0] + gap[1] / 2;

    // Rotating the ring by ba turns its gap middle ba2 to ba1 + π, opposite the target's. For
    // example, ba1 = 0 and ba2 = π/2 give ba = π/2, and the ring's gap then points at π.
    double ba = ba1 + Math.PI - ba2;
    return ba;
  }
  
  private void mergeRingWithBond(
      Molecule targetMol, MoleculeGraph ring, MolBond bondTarget,
      CTransform3D transform) {
    // rbonds[0] joins ratoms[0] and ratoms[1]; it is the ring bond laid onto the target bond.
    MolAtom[] ratoms = sortRingAtoms(ring);
    MolBond[] rbonds = sortRingBonds(ring, ratoms);
    
    MolBond mb1 = rbonds[0];
    if (BondMerger.areInOppositeDirection(bondTarget, mb1, transform)) {
      // The reversed copy only orients the bond passed to BondMerger; the ring's own bond is not
      // changed.
      mb1 = new MolBond(mb1.getAtom2(), mb1.getAtom1(), mb1.getFlags());
    }
    
    BondMerger bmerger = new BondMerger(bondTarget, mb1, transform);
    CTransform3D tr = bmerger.getTransform();
    ring.transform(tr);
    
    double[] badness = new double[1];
    badness[0] = CleanUtil.calcBadness(targetMol, ring, null, null);
    double[] coor = CleanUtil.createSavedCoordsArray(ring);
    CleanUtil.saveCoords(ring, coor);

    // The flipped position is kept only when it lowers badness.
    tryMirror(badness, targetMol, ring, bondTarget, coor);

    // do the join
    MolEditor editor = getEditor();
    MolJoin mjoin = new MolJoin(targetMol, ring, editor.getStickdst(), editor.getMergedst(), null, transform);
    
    int flags = MolJoin.MERGE | MolJoin.KEEP_BONDS;
    if (editor.isAutoHydrogenized()) {
      flags |= MolJoin.AUTO_H;
    }
    mjoin.join(ring, flags); 
  }
  
  private static boolean tryMirror(double[] badness,
                                   MoleculeGraph mg1,
                                   MoleculeGraph mg2drag,
                                   MolBond base, 
                                   double[] coor) {
    // A half turn about the target bond mirrors the ring onto the other side of that bond.
    mg2drag.transform(CleanUtil.createRotationAboutBond(base, Math.PI));
    double mirroredBadness = CleanUtil.calcBadness(mg1, mg2drag, null, null);
    if (mirroredBadness < badness[0]) {
      badness[0] = mirroredBadness;
      return true;
    }
    CleanUtil.restoreCoords(mg2drag, coor);
    return false;
  }
  
  /**
   * Returns the ring's non-hydrogen atoms in path order, starting with the lowest-index one.
   * Expects at least one non-hydrogen atom, and throws when the walk does not visit all of them.
   */
  private static MolAtom[] sortRingAtoms(MoleculeGraph mgraph) {
    int n = mgraph.getAtomCount();
    MolAtom[] ratoms = null;

    int nr = 0;

    int hi = -1;
    MolAtom patom1 = null;
    // Counting down leaves patom1 and hi at the lowest-index non-hydrogen atom.
    for (int i = n - 1; i >= 0; i--) {
      MolAtom patomi = mgraph.getAtom(i);
      
      boolean isH = patomi.getAtno() == 1;
      if (!isH) {
        nr++;
        patom1 = patomi;
        hi = i;
      } 
    }

    boolean[] used = new boolean[n];
    int last = hi, count = 0;

    int[][] ctab = mgraph.getCtab();
    ratoms = new MolAtom[nr];
    ratoms[count++] = patom1;
    used[hi] = true;

    for (int i = hi + 1; i < n; i++) {
      for (int j = 0; j < ctab[last].length; j++) {
        int ai = ctab[last][j];
        // The first unused neighbour that is not hydrogen becomes the next atom in the path.
        if (!used[ai]) {
          MolAtom patomi = mgraph.getAtom(ai);
          boolean isH = patomi.getAtno() == 1;
          
          if (!isH) {
            last = ai;
            used[ai] = true;
            ratoms[count++] = patomi;
            break;
          }
        }
      }
    }

    if (count != nr) {
      throw new RuntimeException("sortRingAtoms called for non-ring");
    }
    return ratoms;
  }
  
  /**
   * Sorts the bonds in this ring. Bond i connects ratoms[i] and
   * ratoms[i + 1] (cyclically). Ratoms must be sorted by sortRingAtoms.
   * 
   * @see #sortRingAtoms(MoleculeGraph)
   */
  private static MolBond[] sortRingBonds(MoleculeGraph mgraph, MolAtom[] ratoms) {
    int nr = ratoms.length;
    MolBond[] rbonds = new MolBond[nr];
    int[][] btab = mgraph.getBtab();
    // (i + 1) % nr closes the cycle: the last bond joins the last atom to the first.
    for (int i = 0; i < nr; ++i) {
      int i1 = mgraph.indexOf(ratoms[i]);
      int i2 = mgraph.indexOf(ratoms[(i + 1) % nr]);
      int k = btab[i1][i2];
      if (k < 0) {
        System.err.println("sortedRingBonds: " + "i1=" + i1 + 
        " i2=" + i2 + " k=" + k);
      }
      rbonds[i] = mgraph.getBond(k);
    }
    return rbonds;
  }

  /**
   * Only the version byte and the molecule are written. parentSketchMode reads back as null, so a
   * deserialized child mode no longer returns to a parent.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    // version:
    oos.writeByte(0);
    
    oos.writeObject(molecule);
  }

  private void readObject(ObjectInputStream ois)
   throws ClassNotFoundException, IOException {
    // version:
    byte version = ois.readByte();
    // Versions newer than 0 are rejected.
    if (version > 0) { 
      throw new IOException(
          "Cannot deserialize sketcher object with future version (" +
          version + ")");
    }
    
    molecule = (Molecule) ois.readObject();
  }
}
