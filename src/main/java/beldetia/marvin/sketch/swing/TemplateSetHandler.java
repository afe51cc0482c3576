/*
 * Base for template handlers, holding the sketch panel and the display state that subclasses
 * share. A template molecule passes through fixMolecule, which normalises it in place, then
 * createTemplatePainter, which sets painter options, bounds and a first scale, then
 * createTemplateButton, which wires the mouse listener and drag and drop. Subclasses decide
 * toolbar appearance and manage the panels that hold the buttons.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.Container;
import java.awt.Font;
import java.io.Serializable;
import java.util.Vector;

abstract class TemplateSetHandler implements DispOptConsts, Serializable {
	private static final long serialVersionUID = 5881151575643011301L;
	protected SketchPanel sketchPanel;
	/**
	 * 0 leaves new buttons with the painter's wedge bit; any other value is applied to each new
	 * button's display options.
	 */
	protected int downWedge = 0;
	protected int hydrogenDisplay = 0;
	/**
	 * Set by updateOnNextLoad() and read and cleared by a subclass once loading finishes.
	 */
	protected boolean updateOnNextLoad = false;
        
	TemplateSetHandler(SketchPanel sketchPanel) {
		this.sketchPanel = sketchPanel;
	}
        protected abstract boolean appearInToolbar();

        abstract boolean templateChanged(Container c);

        abstract TemplateButton [] getMoleculeSet(int group, Container panel);

        abstract void removeTemplate(TemplateButton tb);

        abstract void updateTemplateGroup(int groupIndex,
                TemplateButton [] btns, Vector sketchButtons);

	public void updateOnNextLoad() {
		this.updateOnNextLoad = true;
	}

	public abstract boolean isLoaded(int idx);

	protected Molecule fixMolecule(Molecule mol) {
		// Applies only to two-atom molecules whose atoms share an atomic number, and only for the
		// values 0 and 6: both atoms get an implicit hydrogen count of 0.
		if (mol.getNodeCount() == 2) {
			MolAtom a1 = mol.getAtom(0);
			MolAtom a2 = mol.getAtom(1);
			int atno = a1.getAtno();

			if (atno == a2.getAtno()) {
				if (atno == 0 || atno == 6) {
					a1.setImplicitHcount(0);
					a2.setImplicitHcount(0);
				}
			}
		}

		// clear flag 8 on every atom of the graph union
		MoleculeGraph mgraph = mol.getGraphUnion();
			for (int count = 0; count < mgraph.getAtomCount(); ++count) {
				MolAtom atom = mgraph.getAtom(count);
				atom.setFlags(0, 8);
			}

		// move the molecule's center to the origin
		DPoint3 center = mol.calcCenter();
		CTransform3D trans = new CTransform3D();
		// Shifting by the negated center maps a center at (3,1,0) to the origin and an atom at
		// (4,1,0) to (1,0,0).
		trans.setTranslation(-center.x, -center.y, -center.z);
		mol.transform(trans);
		mol.setLocation(new DPoint3(0, 0, 0));

		return mol;
	}

        protected abstract TemplateButton [] createTemplateButtons(Molecule[] mols,
                boolean isEditable, int group, Font btnFont);

        /**
         * The new molecule is empty, so createTemplatePainter gives its painter fixed bounds
         * instead of computed ones.
         */
        TemplateButton createTemplateButton(boolean isEditableTemplateSet, int index, Font btnFont) {
            Molecule mol = new Molecule();
            MolPainter mp = createTemplatePainter(mol);
            return createTemplateButton(mol, mp, isEditableTemplateSet, index, btnFont);
        }

        protected TemplateButton createTemplateButton(Molecule mol, MolPainter mp,
	boolean isEditable, int groupIndex, Font btnFont) {
		// The sgroupState property is set on the molecule itself, before the button reads it. The
		// button label is taken from the abbreviation property.
		mol.setProperty("sgroupState", "expand");
		TemplateButton tmpBtn = new TemplateButton(
			mol.getProperty("abbreviation"),
                        sketchPanel, mol, groupIndex, appearInToolbar());
		tmpBtn.setFont(btnFont);
		tmpBtn.setRotDelay(500);
		tmpBtn.setPainter(mp);
		if (downWedge != 0) {
			tmpBtn.setDispopts(downWedge, DOWN_WEDGE_WIDE_AT_FIRST);
		}		
		// clearTemplatePanel in the panel handler removes this listener again when a group is
		// rebuilt.
		tmpBtn.addMouseListener(sketchPanel);
		tmpBtn.setEditable(isEditable);
		initDnD(tmpBtn);
		
		return tmpBtn;
	}
        static boolean isLinear(Molecule mol) {
            MDocument moldoc = mol.getDocument();
            // Linear means a bond, a single edge between two nodes, or a document holding only one
            // polyline.
            return (mol.isBond()||(mol.getEdgeCount()==1 && mol.getNodeCount() == 2)
                || (moldoc !=null && moldoc.containsOnlyOne(MPolyline.class)));
        }
	/**
	 * Non-bond molecules get a thinner wire and tighter bond spacing. The scale set here is 18 for
	 * linear and 12 for other molecules, and a subclass may override it afterwards.
	 */
	protected MolPainter createTemplatePainter(Molecule mol) {
		MDocument moldoc = mol.getDocument();
		MolPainterCommon mpc = new MolPainterCommon();
		if (!mol.isBond()) {
			mpc.setWireThickness(0.125);
			mpc.setBondSpacing(0.2);
		}
		mpc.setAttachmentPointsVisible(false);
		MolPainter mp = new MolPainter(mpc);
		mp.setAtomSize(0.8);
		// Only the DOWN_WEDGE_WIDE_AT_FIRST bit is taken from the sketch panel's display options; all other bits
		// are fixed.
		int opts = 0x800404 |
                                (sketchPanel.getDispopts() & DOWN_WEDGE_WIDE_AT_FIRST);
		mp.getCommon().setDispopts(opts);
		mp.getCommon().setColorScheme("cpk");
		// Only a molecule that is empty and has no document content, or none at all, gets the
		// fixed 2.5 bounds on each side.
		if (mol.isEmpty() && (moldoc == null || moldoc.isEmpty())) {
			mp.setBoundsXYRR(2.5, 2.5, 2.5, 2.5);
		}
		else {
			mp.setBoundsFor(mol, true, appearInToolbar());
		}
                if (isLinear(mol)) {
			mp.setScale(18);
		}
		else {
			mp.setScale(12);
		}
		return mp;
	}

	void setDownWedgeFlag(int wedgeval) {
		this.downWedge = wedgeval;
	}

	/**
	 * A drag-and-drop handler is created under the sketch panel lock, and the step is skipped when
	 * the runtime version starts with "1.1".
	 */
	private void initDnD(TemplateButton btn) {
		synchronized (sketchPanel.getMolPanelLock()) {
			String javaVersion = System.getProperty("java.version");
			if (javaVersion.startsWith("1.1")) return; //returning if we are running on j1.1 JVM
			new DnD(
				"sketch.swing.TemplateButtonDnD",
				btn,sketchPanel,sketchPanel
				, 2
				, null
				, sketchPanel.getDebug()
			);
		}
	}
}
