/*
 * Enumerates the variants of a reaction by combining the variants of each of its reactants, agents
 * and products. The first call to hasMoreElements0 or getCommonSubstructure flattens the
 * components into one list and binds a CombinationEnumerator to each component that can be
 * enumerated. nextComponents holds the current choice for each slot. nextElement0 rebuilds a
 * reaction from those choices and then advances them like an odometer, starting from the last
 * slot. setMol clears all of this state, and it must be given a reaction before enumeration
 * starts.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

public class RxnMolEnumerator extends MolEnumerator 
{
    /**
     * Passed to every CombinationEnumerator that this class creates.
     */
    private int features = 1;

    /**
     * Holds the reactants, then the agents, then the products in one flat list; while it is empty
     * the enumeration is not yet initialised.
     */
    private ArrayList components = new ArrayList();
    /**
     * Parallel to components; an entry is null when its component cannot be enumerated and stays
     * fixed.
     */
    private ArrayList enumerators = new ArrayList();
    /**
     * Holds the current choice per slot; a null entry marks a finished or empty slot and ends the
     * enumeration.
     */
    private ArrayList nextComponents = new ArrayList();

    private RxnMolecule mol = null;
    /**
     * Recorded by fillComponents so that assemble can split the flat list back into roles.
     */
    private int reactantCount;
    private int agentCount;
    private int productCount;

    public RxnMolEnumerator()
    {
    }

    public RxnMolEnumerator(Molecule m, int enumOptions) 
    {
        setMol(m); 
        setFeatures(enumOptions); 
    }

    public RxnMolEnumerator(Molecule m) 
    { 
        setMol(m); 
    }

    /**
     * Returns true only when every slot holds a molecule.
     */
    protected boolean hasMoreElements0()
    {
        init();
        for (int i = 0; i < nextComponents.size(); i++)
        {
            if (nextComponents.get(i) == null)
            {
                return false;
            }
        } 
        return true; 
    }

    private void init()
    {
        // A reaction with no components passes this check on every call and is refilled, which
        // adds nothing.
        if (components != null && components.size() != 0) 
        {
            return;
        }

        fillComponents();

        // One enumerator is reused across components until a component accepts it.
        CombinationEnumerator subEnum = new CombinationEnumerator();
        subEnum.setFeatures(features);

        for (int i = 0; i < components.size(); i++) 
        {
            subEnum = initSubEnum(i, subEnum);
        }
    }

    /**
     * When subEnum can enumerate component i, slot i keeps subEnum and its first element, and a
     * fresh enumerator is returned because the old one now belongs to that slot. Otherwise the
     * same unused enumerator is returned, and the component itself becomes the fixed choice. An
     * enumerator with no elements leaves a null choice, so the enumeration ends. step also calls
     * this to rebind slots.
     */
    private CombinationEnumerator initSubEnum(int i, CombinationEnumerator subEnum)
    {
        Molecule c = (Molecule)components.get(i);
        if (subEnum.canEnumerate(c))
        {
            subEnum.setMol(c); 
            setInArrayList(enumerators, i, subEnum);
            if (subEnum.hasMoreElements())
            {
                setInArrayList(nextComponents, i, subEnum.nextElement());
            }
            else
            {
                setInArrayList(nextComponents, i, null);
            }
            subEnum = new CombinationEnumerator();
            subEnum.setFeatures(features);
        }
        else
        {
            setInArrayList(enumerators, i, null);
            setInArrayList(nextComponents, i, components.get(i));
        }
        return subEnum;
    }

    /**
     * Appends when idx is at the end; callers fill slots in ascending order, so idx equals the
     * size whenever an element is added.
     */
    private void setInArrayList(ArrayList al, int idx, Object component) 
    {
        if (al.size() <= idx) 
        {
            al.ensureCapacity(idx);
            al.add(idx, component);
        }
        else
        {
            al.set(idx, component);
        }
    }

    /**
     * assemble depends on this reactant, agent, product order and on the counts stored here.
     */
    private void fillComponents()
    {
        if (components == null) 
        {
            components = new ArrayList();
        }

        reactantCount = mol.getReactantCount();
        for (int i = 0; i < reactantCount; i++)
        { 
            Molecule reactant = mol.getReactant(i);
            components.add(reactant);
        }

        agentCount = mol.getAgentCount();
        for (int i = 0; i < agentCount; i++)
        { 
            Molecule agent = mol.getAgent(i);
            components.add(agent);
        }

        productCount = mol.getProductCount();
        for (int i = 0; i < productCount; i++)
        { 
            Molecule product = mol.getProduct(i);
            components.add(product);
        }
        
    }

    protected Molecule nextElement0(boolean memorize)
    {
        if (!hasMoreElements0()) 
        {
            return null;
        }
        
        RxnMolecule result = new RxnMolecule();
        // Only the dimension is copied from the source reaction.
        setProperties(result);

        assemble(result, nextComponents);
        // Advancing after assembly means the returned reaction reflects the choices from before
        // the step.
        step();
        return result;
    }

    private void setProperties(RxnMolecule result)
    {
        result.setDim(mol.getDim());
    }


    // component roles: 0 = reactant, 2 = agent, 1 = product
    private void assemble(RxnMolecule result, ArrayList components)
    {
        // For example, with 2 reactants, 1 agent and 1 product, indexes 0-1 become reactants,
        // index 2 the agent and index 3 the product.
        int idx = 0;
        for (idx = 0; idx < reactantCount; idx++) 
        {
            result.addComponent((Molecule)components.get(idx), 0);
        }
        for (; idx < reactantCount+agentCount; idx++) 
        {
            result.addComponent((Molecule)components.get(idx), 2);
        }
        for (; idx < reactantCount+agentCount+productCount; idx++)
        {
            result.addComponent((Molecule)components.get(idx), 1);
        }
    }

    /**
     * Moves to the next combination: the last slot that still has elements advances, and the slots
     * to its right are cleared and rebound.
     */
    private void step()
    {
    
        int idx;
        boolean changeOccurred = false;
        // Slots without an enumerator are fixed and skipped. An exhausted slot is cleared and the
        // carry moves left.
        for (idx = enumerators.size()-1; idx >= 0; idx--) 
        {
            MolEnumerator nextEnum = (MolEnumerator)enumerators.get(idx);
            if (nextEnum == null) 
            {
                continue;
            }
            if (nextEnum.hasMoreElements()) 
            {
                Molecule nextMol = (Molecule)nextEnum.nextElement();
                nextComponents.set(idx, nextMol);
                break;
            }
            changeOccurred = true;
            nextComponents.set(idx, null);
        }
        // Every slot is exhausted; a null at slot 0 makes hasMoreElements0 return false.
        if (idx == -1) 
        {
            nextComponents.set(0, null);
            return;
        }
        if (changeOccurred)
        {
            // Example with variants a1,a2 and b1,b2: after (a1,b2), slot 1 has no more, so it is
            // cleared and slot 0 moves to a2. Slot 1 is then rebound through initSubEnum with
            // setMol and takes its first element again.
            for (idx++; idx < enumerators.size(); idx++)
            {
                CombinationEnumerator subEnum = (CombinationEnumerator)enumerators.get(idx);
                if (subEnum == null) 
                {
                    continue;
                }
                initSubEnum(idx, subEnum);
            }
        }
    }

    public void setMol(Molecule m) 
    {
        // Clearing components makes init rebuild everything on its next call.
        components.clear();
        enumerators.clear();
        nextComponents.clear();
        if (m instanceof RxnMolecule)
        {
            mol = (RxnMolecule)m;
        }
        else
        {
            // Any non-reaction input leaves no reaction to enumerate.
            mol = null;
        }
    }

    public void setFeatures(int features)
    {
        // Only affects enumerators that are created after this call.
        this.features = features;
    }

    /**
     * Returns true when at least one reactant, agent or product can be enumerated with the current
     * features; non-reactions give false.
     */
    public boolean canEnumerate(Molecule m)
    {
        if (!(m instanceof RxnMolecule))
        {
            return false;
        }

        RxnMolecule rxn = (RxnMolecule)m;
        CombinationEnumerator subEnum = new CombinationEnumerator();
        subEnum.setFeatures(features);

        int count = rxn.getReactantCount();
        for (int i = 0; i < count; i++)
        {
            if (subEnum.canEnumerate(rxn.getReactant(i)))
            {
                return true;
            }
        }
        count = rxn.getAgentCount();
        for (int i = 0; i < count; i++)
        {
            if (subEnum.canEnumerate(rxn.getAgent(i)))
            {
                return true;
            }
        }
        count = rxn.getProductCount();
        for (int i = 0; i < count; i++)
        {
            if (subEnum.canEnumerate(rxn.getProduct(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a reaction of the same shape in which each enumerable component is replaced by its
     * enumerator's common substructure and each fixed component is kept as it is.
     */
    public Molecule getCommonSubstructure()
    {
        init();

        RxnMolecule result = new RxnMolecule();
        setProperties(result);

        ArrayList commons = new ArrayList();
        for (int i = 0; i < components.size(); i++)
        {
            MolEnumerator nextEnum = (MolEnumerator)enumerators.get(i);
            if (nextEnum == null) 
            {
                setInArrayList(commons, i, components.get(i));
            }
            else
            {
                setInArrayList(commons, i, nextEnum.getCommonSubstructure());
            }

        }
        assemble(result, commons);
        return result;
    }
}
