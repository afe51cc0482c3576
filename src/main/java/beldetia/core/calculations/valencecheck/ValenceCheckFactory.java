/*
 * Picks the valence checker; the private flag starts true and is never reassigned here, so
 * ValenceCheck is returned.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.core.calculations.ValenceCheck;

public final class ValenceCheckFactory {

    private static boolean old = true;

    public static ValenceCheckIFace createValenceChecker(){
        if(old){
            return new ValenceCheck();
        }else{
            return new ValenceCalculator();
        }
    }
}
