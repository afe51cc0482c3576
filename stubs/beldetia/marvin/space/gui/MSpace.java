// Stand-in for the MarvinSpace 3D viewer's application class, which is not rebuilt here (see README).
package beldetia.marvin.space.gui;

import beldetia.marvin.VersionInfo;

/**
 * Holds the viewer's version, which is the suite's.
 */
public class MSpace {

	public static String version = VersionInfo.MARVIN_VERSION;
}
