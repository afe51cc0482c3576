/*
 * Converts a molecule to a trimmed name string through an export module held in static state. The
 * module is created once, from the format given on the first call. It is reopened only when the
 * format differs from the last one used. The license environment is passed on every call when the
 * module is Licensable.
 */
package beldetia.license;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

public class NameLicenser
{
    private static MolExportModule mod;
    private static String fmt = null;

    public static String getName( Molecule _mol, String _fmt, String _licenseEnv
    ) throws MolExportException
    {
        if (mod == null) 
        {
            mod = MFileFormatUtil.createExportModule(
                _fmt);
            if (mod == null)
            {
                throw new MolExportException(
                    "Cannot export in unknown format \"" + _fmt + "\"");
            }
        }

        // The same module is reused and only reopened with the new format string.
        if (!_fmt.equals(fmt)) 
        {
            fmt = _fmt;
            mod.open(fmt);
        }

        if (mod instanceof Licensable)
        {
            ((Licensable)mod).setLicenseEnvironment(_licenseEnv);
        }

        return ((String)mod.convert(_mol)).trim();
    }
}
