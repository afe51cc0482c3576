package beldetia.struc;

import java.util.ArrayList;

/**
 * A document: the main molecule graph and the graphic objects drawn with it.
 */
public class MDocument implements Cloneable, java.io.Serializable {
    private MoleculeGraph main;
    private ArrayList<MObject> objects = new ArrayList<MObject>();

    public MDocument(MoleculeGraph mol) {
        setMainMoleculeGraph(mol);
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    /**
     * Sets the main molecule graph; it belongs to this document from then on.
     */
    public void setMainMoleculeGraph(MoleculeGraph mol) {
        if (main != null && main.document == this) {
            main.document = null;
        }
        main = mol;
        if (mol != null) {
            mol.document = this;
        }
    }

    /**
     * Copies the main molecule, outside any document.
     */
    public Molecule cloneMainMolecule() {
        return (Molecule) main.clone();
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public void removeObject(MObject o) {
        objects.remove(o);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * Transforms the main molecule and all graphic objects.
     */
    public void transform(CTransform3D t) {
        if (main != null) {
            main.transform(t);
        }
        for (MObject o : objects) {
            o.transform(t, 0, null);
        }
    }

    /**
     * Tells whether the document holds nothing but one graphic object of the given class (the
     * main molecule is empty).
     */
    public boolean containsOnlyOne(Class<?> cls) {
        return (main == null || main.isEmpty()) && objects.size() == 1
                && cls.isInstance(objects.get(0));
    }

    /**
     * True if the main molecule is empty and there are no graphic objects.
     */
    public boolean isEmpty() {
        return (main == null || main.isEmpty()) && objects.isEmpty();
    }

    /**
     * Deep copy: the main molecule and the graphic objects are copied.
     */
    @Override
    public Object clone() {
        MDocument d = new MDocument(main != null ? (MoleculeGraph) main.clone() : null);
        for (MObject o : objects) {
            d.objects.add((MObject) o.clone());
        }
        return d;
    }
}
