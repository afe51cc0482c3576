package beldetia.marvin.sketch.swing;

/**
 * Tells the painters whether cached label placements can be reused: they are
 * kept while a mouse button is held and recomputed when the object under the
 * pointer changes. The sketcher's canvas sets the state.
 */
public class CalculationPromoter {
  private static volatile boolean mousePressing;
  private static volatile boolean hoverChanged = true;

  public static boolean isMousePressing() {
    return mousePressing;
  }

  public static void setMousePressing(boolean b) {
    mousePressing = b;
  }

  public static boolean isHoverChanged() {
    return hoverChanged;
  }

  public static void setHoverChanged(boolean b) {
    hoverChanged = b;
  }
}
