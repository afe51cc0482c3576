/*
 * Expression function that pushes a molecule's total charge as an Integer. It takes the molecule
 * from its arguments or, when there are none, from the "mol" callback.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

public class TotalCharge extends ChemFunction
{

    public TotalCharge()
    {
        super(-1);
    }


    public void run(Stack inStack) throws ParseException
    {

        Molecule mol = null;

        // Pops every argument and rejects any that is not a Molecule; pops come in reverse order,
        // so mol ends up as the first argument.
        for (int i = curNumberOfParameters - 1; i >= 0; i--)
        {
            Object param = inStack.pop();
            if (param instanceof Molecule)
            {
                mol = (Molecule)param;
            }
            else
            {
                throw new ParseException("Illegal argument: " + param);
            }
        }

        // With zero arguments, the molecule supplied by the "mol" callback is used instead.
        if (mol == null)
        {
            mol = (Molecule)callback("mol", null);
            if (mol == null)
            {    
                throw new ParseException("No input molecule.");
            }
        }
        inStack.push(new Integer(mol.getTotalCharge()));
    }

}
