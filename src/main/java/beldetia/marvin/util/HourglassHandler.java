package beldetia.marvin.util;

/**
 * A component that shows a wait cursor while a long task runs. Calls nest: each begin is paired
 * with one end.
 */
public interface HourglassHandler {
	void beginHourglass();
	void endHourglass();
}
