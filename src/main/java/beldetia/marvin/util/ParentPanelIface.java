package beldetia.marvin.util;

/**
 * A program's top panel that owns the windows it opens and tells its name and version.
 */
public interface ParentPanelIface {
}
