package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Places an atom: on empty space a new atom, on an atom of the structure it
 * replaces that atom (keeping its bonds and position).
 */
public class AtomSM extends MoleculeSM {
  private static final long serialVersionUID = 1L;

  public AtomSM(MolEditor editor, MolAtom atom) {
    super(editor);
    molecule = new Molecule(null, atom);
  }

  public AtomSM(AtomSM sm) {
    super(sm);
  }

  @Override
  public Object clone() {
    return new AtomSM(this);
  }

  /**
   * Floats while no atom is under the pointer, and while a new atom is being
   * put down.
   */
  @Override
  public boolean isFloatingObjectPainted() {
    MolEditor editor = getEditor();
    return !editor.getCurfrag().isEmpty() || !(editor.getPointedObject() instanceof AtomPO);
  }

  @Override
  public boolean canPointToAtom() {
    return true;
  }

  @Override
  public boolean canPointToBond() {
    return false;
  }

  @Override
  public int buttonUp(int mods, boolean historize) {
    MolEditor editor = getEditor();
    PointedObject pobj = editor.getPointedObject();
    if (!(pobj instanceof AtomPO) || editor.isDragged()) {
      return super.buttonUp(mods, historize);
    }
    replace(((AtomPO) pobj).getAtom(), molecule.getAtom(0));
    if (historize) {
      editor.historize();
    }
    editor.setPointedObject(null);
    return 2;
  }

  /**
   * Puts a copy of the template atom in the place of an atom.
   */
  static void replace(MolAtom old, MolAtom template) {
    Molecule mol = (Molecule) old.getParent();
    MolAtom a = (MolAtom) template.clone();
    a.setLocation(old.getLocation());
    mol.add(a);
    for (int i = 0; i < old.getBondCount(); i++) {
      MolBond b = old.getBond(i);
      MolAtom other = b.getOtherAtom(old);
      mol.add(b.getAtom1() == old ? new MolBond(a, other, b.getFlags())
          : new MolBond(other, a, b.getFlags()));
    }
    mol.removeNode(old);
  }
}
