/*
 * Accepts a molecule only if, after a valence check, it shows no valence error.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

public class ValenceFilter implements MolFilter 
{

    public boolean accept(Molecule m)
    {
        m.valenceCheck();
        return !m.hasValenceError();
    }
}
