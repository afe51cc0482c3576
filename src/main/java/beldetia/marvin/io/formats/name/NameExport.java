/*
 * Adapts IUPAC name generation to the molecule export interface, so that each molecule is written
 * as one line of text holding its name. Format options are read one character at a time by
 * parseOption and stored in two places: the static fields of Options, shared by every exporter,
 * and the per-instance timeout. convert then passes the timeout and the license environment to
 * IUPACNamer, and wraps any naming error as an export error.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.Molecule;

import java.util.List;

public class NameExport extends MolExportModule implements Licensable {

    private String licenseEnvironment;
    private int timeout;

    public NameExport() {
	// Options is global static state, so creating an exporter also resets the options of every
	// other exporter to their defaults.
	Options.resetToDefault();
        licenseEnvironment = "";
        timeout = -1;
    }

    protected void getOptionDescriptors(String formatString, String title, List descriptors) {
    }

    public Object convert (Molecule mol) throws MolExportException {
        // An empty molecule still yields one line, so each input keeps its own output line.
        if (mol.getAtomCount() == 0)
	    return "\n";
	String name;
	try {
	    name = IUPACNamer.generateName(mol, timeout, true, licenseEnvironment);
	} catch (IUPACNamer.Error e){
	    throw new MolExportException(e);
	}
        return name + '\n';
    }

    protected int parseOption(String options, int posi) throws IllegalArgumentException {
        // The base class handles its options first; a changed position means it consumed the
        // option.
        int ret = super.parseOption(options, posi);
        if (ret != posi) {
            return ret;
        }
        // posi is advanced past the option letter here, so posi-1 below points back at that
        // letter.
        switch (options.charAt(posi++)) {
        case 'a':
            Options.unicode = false;
            break;
        case 'u':
            Options.unicode = true;
            break;
	case 'i':
	    Options.IUPAC();
	    break;
	case 't':
	    // A 't' that does not begin "timeout=" selects traditional naming; otherwise it is a
	    // timeout value in seconds. For "timeout=30,u" at 0, end is 10, "30" is parsed and 10 is
	    // returned.
	    if (!options.substring(posi-1).startsWith("timeout="))
		Options.traditional();
	    else {
		try {
		    int end = options.indexOf(',', posi-1);
		    if (end == -1)
			end = options.length();
		    timeout = Integer.parseInt(options.substring(posi -1 + "timeout=".length(), end));
		    posi = end;
		} catch (Throwable e) {
		    // Returning the start position reports the option as not recognised, which is also
		    // what happens when the number cannot be parsed.
		    return posi-1;
		}
	    }
	    break;
        default:
            return posi-1;
        }
        return posi;
    }

    public boolean isCleanable() {
        return false;
    }

    public boolean isLicensed() {
        return LicenseHandler.isLicensed("IUPAC Naming Plugin", licenseEnvironment);
    }

    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }
}
