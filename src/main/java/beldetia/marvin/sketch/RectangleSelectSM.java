/*
 * Rectangle-drag selection mode: a selection counts as in progress while the inherited select
 * utility holds a rectangle, and starting one calls that utility's rectangle routine.
 */
package beldetia.marvin.sketch;

/**
 * Implements the functionality of {@link SelectUtil#selRect}.
 */
public class RectangleSelectSM extends AbstractSelectSM {
  
  public RectangleSelectSM(MolEditor editor) {
    super(editor);
  }

  // copy constructor
  public RectangleSelectSM(RectangleSelectSM sm) {
    super(sm);
  }

  @Override
  protected boolean isSelecting() {
    return selectUtil.selRect != null;
  }

  @Override
  protected void beginSelection() {
    selectUtil.beginRectangleSelection();
  }
  
  @Override
  public Object clone() {
    return new RectangleSelectSM(this);
  }
}
