package beldetia.marvin.sketch;

import beldetia.struc.CGraph;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.InputEvent;

/**
 * Base of the selection tools, a {@link RubberSM} with its own pointer
 * handling. A press on an object selects it (Shift adds to the selection)
 * and a drag then moves the selection; a press on empty space begins the
 * tool's selection shape, which the drag follows. A double click selects the
 * fragment under the pointer.
 */
public abstract class AbstractSelectSM extends RubberSM {
  private static final long serialVersionUID = 1L;

  /** The same {@link SelectUtil} as {@link #getSelectUtil()}. */
  protected SelectUtil selectUtil;

  public AbstractSelectSM(MolEditor editor) {
    super(editor);
    selectUtil = getSelectUtil();
  }

  // copy constructor
  public AbstractSelectSM(AbstractSelectSM sm) {
    super(sm);
    selectUtil = getSelectUtil();
  }

  @Override
  public void initSketchMode(MolEditor editor) {
    super.initSketchMode(editor);
    selectUtil = getSelectUtil();
  }

  /** True while the selection shape is being drawn. */
  protected abstract boolean isSelecting();

  /** Begins the selection shape at the pointer. */
  protected abstract void beginSelection();

  @Override
  public int buttonDown(boolean turbo, int mods) {
    if (turbo) {
      handleDoubleClick(mods);
      return 1;
    }
    selectPointed(this, getEditor(), mods);
    return 1;
  }

  /**
   * Selects the object under the pointer and lets a drag move the selection;
   * over empty space begins the selection shape.
   */
  static void selectPointed(AbstractSelectSM sm, MolEditor editor, int mods) {
    PointedObject pobj = editor.getPointedObject();
    boolean shift = (mods & InputEvent.SHIFT_MASK) != 0;
    if (pobj == null) {
      if (!shift) {
        editor.unselect();
      }
      if (sm != null) {
        sm.beginSelection();
      }
      return;
    }
    Object o = pobj.getContainedObject();
    if (sm != null && o instanceof MolAtom) {
      sm.buttonDownOnAtom((MolAtom) o, mods);
    } else if (sm != null && o instanceof MolBond) {
      sm.buttonDownOnBond((MolBond) o, mods);
    } else if (sm != null && o instanceof Sgroup) {
      sm.buttonDownOnSgroup((Sgroup) o, mods, shift);
    } else if (!isSelected(editor, o)) {
      if (!shift) {
        editor.unselect();
      }
      if (o instanceof MolAtom) {
        editor.selectAtom((MolAtom) o);
      } else if (o instanceof MolBond) {
        editor.selectBond((MolBond) o);
      } else if (o instanceof Sgroup) {
        for (MolAtom a : ((Sgroup) o).getAtomArray()) {
          editor.selectAtom(a);
        }
      } else if (o instanceof MObject) {
        ((MObject) o).setSelected(true);
      }
    }
    editor.setMoveMode(MolEditor.MOVE_SELECTION, false);
  }

  private static boolean isSelected(MolEditor editor, Object o) {
    SelectionMolecule sel = editor.getSelectionMolecule();
    if (o instanceof MolAtom) {
      return sel.contains((MolAtom) o);
    } else if (o instanceof MolBond) {
      return sel.indexOf((MolBond) o) >= 0;
    } else if (o instanceof Sgroup) {
      return sel.contains(((Sgroup) o).getAtomArray()[0]);
    }
    return o instanceof MObject && ((MObject) o).isSelected();
  }

  protected void buttonDownOnAtom(MolAtom atom, int mods) {
    selectPointed(null, getEditor(), mods);
  }

  protected void buttonDownOnBond(MolBond bond, int mods) {
    selectPointed(null, getEditor(), mods);
  }

  protected void buttonDownOnSgroup(Sgroup sgroup, int mods, boolean isshift) {
    selectPointed(null, getEditor(), mods);
  }

  protected void handleDoubleClick(int mods) {
    selectFragment();
  }

  /**
   * Called when the button is released without a drag.
   */
  protected void handleButtonRelease(int mods) {
    setNotifiy();
  }

  @Override
  public boolean pointerDrag(int mods) {
    return isSelecting() && selectUtil.doS();
  }

  @Override
  public boolean pointerCopyDrag(int mods) {
    return pointerDrag(mods);
  }

  @Override
  public int buttonUp(int mods, boolean historize) {
    MolEditor editor = getEditor();
    int result = 0;
    if (isSelecting()) {
      result = endSelection(mods);
    } else if (!editor.isDragged()) {
      handleButtonRelease(mods);
      result = 1;
    }
    return result;
  }

  /**
   * Ends the selection shape.
   */
  protected int endSelection(int mods) {
    selectUtil.endS();
    getEditor().edit0(MolEditor.SELECTION_DONE);
    return 1;
  }

  /**
   * Tells the editor that the selection changed.
   */
  public void setNotifiy() {
    getEditor().edit0(MolEditor.SELECTION_DONE);
  }

  /**
   * Selects the whole fragment of the atom or bond under the pointer.
   */
  protected void selectFragment() {
    MolEditor editor = getEditor();
    PointedObject pobj = editor.getPointedObject();
    Object o = pobj != null ? pobj.getContainedObject() : null;
    MolAtom atom = o instanceof MolAtom ? (MolAtom) o
        : o instanceof MolBond ? ((MolBond) o).getAtom1()
        : o instanceof Sgroup ? ((Sgroup) o).getAtomArray()[0] : null;
    if (atom == null) {
      return;
    }
    MoleculeGraph union = editor.getMol().getGraphUnion();
    for (CGraph f : union.findFrags(SelectionMolecule.class)) {
      SelectionMolecule frag = (SelectionMolecule) f;
      if (frag.contains(atom)) {
        for (MolAtom a : frag.getAtomArray()) {
          editor.selectAtom(a);
        }
        for (MolBond b : frag.getBondArray()) {
          editor.selectBond(b);
        }
      }
    }
    editor.edit0(MolEditor.SELECTION_DONE);
  }
}
