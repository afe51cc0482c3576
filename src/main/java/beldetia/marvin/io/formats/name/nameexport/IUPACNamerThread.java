/*
 * Runs IUPAC name generation with an optional time limit in seconds. getName either names the
 * molecule on the caller's thread when the timeout is zero, or starts an IUPACNamerThread and
 * waits for it. The worker stores its name, naming error or runtime exception in its fields, and
 * the caller rethrows these after joining. generateName picks between throwing on failure and
 * returning a fallback text.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

class IUPACNamerThread extends Thread {

    static String generateName(Molecule mol, int timeoutSeconds, boolean exit) throws IUPACNamer.Error {
        if (exit) {
            return getName(mol, timeoutSeconds);
        } else {
            return getNameNoThrow(mol, timeoutSeconds);
        }
    }

    private static String getNameNoThrow(Molecule mol, int timeoutSeconds) {
        try {
            return getName(mol, timeoutSeconds);
        } catch (IUPACNamer.Error e) {
            // The fallback puts the molecule's SMILES after a fixed marker in place of a name.
            return "NO NAME: " + mol.toFormat("smiles");
        }
    }

    static String getName(Molecule mol, int timeoutSeconds) throws IUPACNamer.Error {
        if (timeoutSeconds == 0) {
            return new NamingCentral().getName(mol);
        }

        try {
            IUPACNamerThread namer = new IUPACNamerThread(mol);
            namer.start();
            // With a timeout of 10 the first wait is 10000 ms, and each wait during module loading
            // is 1000 ms.
            namer.join(timeoutSeconds*1000);
            // While modules are still loading, the wait keeps being extended, so loading time does
            // not count against the limit.
            while (MarvinModule.isModuleLoadingInProgress()) {
                namer.join(timeoutSeconds*100);
            }
            if (namer.isAlive()) {
		namer.stop();
                throw new IUPACNamer.TimeoutError(timeoutSeconds);
            }
            // The errors are checked only after the thread has finished, so every field written by
            // run is visible once the join has returned.
            if (namer.error != null) {
                throw namer.error;
            }
            if (namer.runtimeException != null) {
                throw namer.runtimeException;
            }
            return namer.computedName;
        } catch (InterruptedException e) {
            throw new IUPACNamer.Error("Name generation interrupted", e);
        }
    }

    //--------------------------------------------------------------------------

    Molecule molecule;
    IUPACNamer.Error error;
    RuntimeException runtimeException;
    String computedName;

    IUPACNamerThread(Molecule mol) {
        molecule = mol;
    }

    /**
     * At most one of the three result fields is set, depending on how naming ends.
     */
    public void run() {
        try {
            computedName = new NamingCentral().getName(molecule);
        } catch (IUPACNamer.Error e) {
            error = e;
        } catch (RuntimeException e) {
            runtimeException = e;
        }
    }
}
