package beldetia.marvin.sketch;

/**
 * The pointer handling of {@link RubberSM}, called by name through
 * {@link MolEditor#callInteger(String, Object[])}.
 */
public class RubberUtil {
  /**
   * A press on an object selects it for moving; on empty space it begins a
   * rectangle, or a polygon if the button is released without dragging.
   * While a polygon is open, presses only add vertices (on release).
   *
   * @param args the {@link SelectUtil}, the turbo flag (Boolean) and the
   *             modifiers (Integer)
   * @return 1
   */
  public static int buttonDown(MolEditor editor, Object[] args) {
    SelectUtil su = (SelectUtil) args[0];
    if (su.selPoly == null) {
      su.lasso = true;
      su.selRect = null;
      AbstractSelectSM.selectPointed(null, editor, ((Integer) args[2]).intValue());
      if (editor.getPointedObject() == null) {
        su.beginRectangleSelection();
      }
    }
    return 1;
  }
}
