/*
 * A selection mode that makes selections cover whole fragments. A rectangle drag selects atoms
 * through the superclass. Afterwards, any fragment that has some of its atoms selected and some
 * not has all of its atoms unselected, so each fragment ends fully selected or not selected. Plain
 * clicks, and shift-clicks on atoms or bonds, select the whole fragment. Shift-releases and clicks
 * on S-groups go to the superclass, and double clicks do nothing.
 */
package beldetia.marvin.sketch;

import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.InputEvent;

public class StructureSelectSM extends AbstractSelectSM {


    public StructureSelectSM(MolEditor editor) {
	super(editor);
    }



    public StructureSelectSM(StructureSelectSM other) {
	super(other);
    }



    protected void beginSelection() {
	getSelectUtil().beginRectangleSelection();
    }



    /**
     * The superclass first applies the rectangle selection, then partially selected fragments are
     * cleared; the result is always 1, whatever the superclass did.
     */
    protected int endSelection(int buttonmods) {
	super.endSelection(buttonmods);
	clearSelection();

	return 1;
    }



    /**
     * After notification, any fragment left with only part of its atoms selected is cleared, as at
     * the end of a drag.
     */
    public void setNotifiy() {
	super.setNotifiy();
	clearSelection();
    }



    private void clearSelection() {

	// Fragments are found and read while holding the molecule's lock, so the graph is walked under
	// the same lock other editing code takes.
	synchronized (getEditor().getMol().getLock()) {

	    CGraph[] frags =
		getEditor().getMol().getGraphUnion().findFrags(SelectionMolecule.class);
	    // findFrags returns CGraph[], so the fragments are copied into a SelectionMolecule[] to
	    // get the typed calls used below.
	    SelectionMolecule[] sel = new SelectionMolecule[frags.length]; 

	    System.arraycopy(frags, 0, sel, 0, frags.length);

	    for (int i = 0; i < sel.length; i++) {
		if (isPartiallySelected(sel[i])) {
		    clearSelection(sel[i]);
		}
	    }
	}
    }



    private void clearSelection(SelectionMolecule g) {

	MolAtom[] atoms = g.getAtomArray();

	for (int i = 0; i < atoms.length; i++) {
	    getEditor().unselectAtom(atoms[i]);
	}
    }



    /**
     * Returns true only when at least one atom is selected and at least one is not; the loop stops
     * as soon as both are seen. For example, atoms selected, unselected gives true after the
     * second atom; an empty fragment gives false.
     */
    private boolean isPartiallySelected(SelectionMolecule g) {

	boolean unselected = false;
	boolean selected = false;

	for (int i = 0; i < g.getAtomCount(); i++) {

	    boolean atomSelected =
		getEditor().getSelectionMolecule().indexOf(g.getAtom(i)) != -1;

	    unselected = unselected || !atomSelected;
	    selected = selected || atomSelected;

	    if (unselected && selected) {
		break;
	    }
	}
	return unselected && selected;
    }



    protected boolean isSelecting() {
	return getSelectUtil().selRect != null;
    }



    protected void handleButtonRelease(int buttonmods) {

	if (isShiftButton1(buttonmods) || 
	    (getEditor().getPointedObject() instanceof SgroupPO)) {

	    super.handleButtonRelease(buttonmods);
	} else {
	    // Normal clicking in the mol. We always select the fragment
	    selectFragment();
	}	
    }



    protected void buttonDownOnAtom(MolAtom atom, int buttonmods) {

	if (isShiftButton1(buttonmods)) {
	    // If SHIFT-click over an atom then always select the fragment
	    selectFragment();
	} else {
	    super.buttonDownOnAtom(atom, buttonmods);
	}    
    }



    protected void buttonDownOnBond(MolBond bond, int buttonmods) {
	if (isShiftButton1(buttonmods)) {
	    // If SHIFT-click over a bond then always select the fragment
	    selectFragment();
	} else {
	    super.buttonDownOnBond(bond, buttonmods);
	}	 
    }



    protected void buttonDownOnSgroup(Sgroup sgroup, int buttonmods,
				 boolean isshift) {
	super.buttonDownOnSgroup(sgroup, buttonmods, isshift);
    }




    /**
     * The empty body makes double clicks do nothing in this mode.
     */
    protected void handleDoubleClick(int buttonmods) {
	// DOUBLECLICK VETO
    }



    public Object clone() {
	return new StructureSelectSM(this);
    }



    private boolean isShiftButton1(int mods) {
	// This is an exact match, so button 1 with Shift plus any extra modifier, such as Ctrl, does
	// not count.
	return mods == (InputEvent.BUTTON1_MASK|InputEvent.SHIFT_MASK);
    }


}
