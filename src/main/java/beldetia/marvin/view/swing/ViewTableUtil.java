/*
 * Shows the documents of the panel's storage either as an image grid or as a spreadsheet on a
 * ViewPanel, with table layout, fonts and visibility taken from TableOptions. showMolecules
 * rebuilds the view on the Swing event thread through initTable, which picks the view type
 * (checking the first records when set to automatic), writes layout properties into the panel,
 * sizes the storage cache and may preload records. It then fills the cells of every cached record
 * and shows the panel again. As a storage listener, registered when the grid view is set up, the
 * object fills cells as documents arrive, except while initTable runs. ShowMoleculesThread runs
 * the same refresh from another thread.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.Action;

/**
 *
 *  This class watches the storage of the file and is able to create
 *  the spreadsheet or larger molecules in one call.
 */

public class ViewTableUtil implements MDocStorage.Listener {

    /**
     * Bit flags for showMolecules(MDocStorage, int); they can be OR-ed together.
     */
    public static final int SHOWMOL_PRESERVE_SETTINGS = 0x01;
    public static final int SHOWMOL_NO_HOURGLASS = 0x02;

    /**
     * Created once in the constructor and passed to every cell filler that initTable and
     * showMolecules set up.
     */
    private SDFColoring sdfColoring = null;
    /**
     * Width and height in pixels of the molecule cell in the grid layout's "param" property.
     */
    private int cellSize = 100;
    private ViewPanel viewPanel = null;
    private TableOptions tableOptions = null;
    private Action tableOptionsAction = null;
    /**
     * When true, the grid is forced to one row and one column, and initTable0 skips preloading the
     * cache.
     */
    private boolean isMovie = false;
    /**
     * Set once the field visibility has been chosen automatically, so later rebuilds keep the
     * user's choice.
     */
    private boolean fieldsShownSet = false;
    private boolean nameShownSet = false;
    /**
     * True only while initTable runs; docProduced ignores documents produced in that time.
     */
    private boolean initializing = false;
    /**
     * True only if the storage's cache capacity was 0 when this object was built; initCache sizes
     * the cache only then.
     */
    private boolean autoCacheSize = false;

    /**
     * Runs a full refresh from a thread other than the event thread, since showMolecules uses
     * invokeAndWait for its Swing work.
     */
    public static class ShowMoleculesThread extends Thread {

        private final ViewTableUtil viewTableUtil;

        public ShowMoleculesThread(ViewTableUtil vtu) {
            viewTableUtil = vtu;
        }

        /**
         * endHourglass sits in finally so the busy cursor is cleared even if the refresh throws.
         * With no storage, a one-cell empty table is set up instead.
         */
        public void run() {
            MDocStorage dst = viewTableUtil.getDocStorage();
            if (dst != null) {
                viewTableUtil.viewPanel.beginHourglass();
                try {
                    viewTableUtil.tableOptions.updateFields(dst);
                    viewTableUtil.showMolecules();
                } finally {
                    viewTableUtil.viewPanel.endHourglass();
                }
            } else
                viewTableUtil.initTable(1, null, null);// empty document
        }
    }

    public ViewTableUtil(ViewPanel glc, TableOptions to) {
        this(glc, to, null);
    }

    public ViewTableUtil(ViewPanel glc, TableOptions to,
                         Action tableOptions) {
        this(glc, to, null, null, tableOptions);
    }

    /**
     * The view handler name and properties go only to SDFColoring. Field fonts are applied here so
     * that cells have the configured sizes before the first initTable.
     */
    public ViewTableUtil(ViewPanel viewPanel, TableOptions tableOptions,
                         String viewHandler, Properties viewHandlProps,
                         Action tableOptionsAction) {
        this.viewPanel = viewPanel;
        this.tableOptions = tableOptions;
        sdfColoring = new SDFColoring(viewPanel, viewHandler, viewHandlProps);
        this.tableOptionsAction = tableOptionsAction;
        viewPanel.setCleanDim(viewPanel.getCleanDim());
        setFieldFont(null, tableOptions.getFieldFontSize());
        setFieldFont("$MolName", tableOptions.getMolNameFontSize());
        setFieldFont("$GenName", tableOptions.getGenNameFontSize());
        setFieldFont("$SMILES", tableOptions.getSMILESFontSize());
        // Reads the storage through the panel's view handler, so the panel must already have one
        // when this runs.
        autoCacheSize = getDocStorage().getCacheCapacity() == 0;
    }

    /**
     *  Sets cellSize to the given value.
     *
     * @param  cellSize new cell size (pixels)
     *
     */
    public void setCellSize(int cellSize) {
        this.cellSize = cellSize;
    }

    public boolean isMovie() {
        return isMovie;
    }

    public void setMovie(boolean isMovie) {
        this.isMovie = isMovie;
    }


    /**
     * The thread is returned unstarted; the caller must call start().
     */
    public ShowMoleculesThread createShowMoleculesThread() {
        return new ShowMoleculesThread(this);
    }

    /**
     * Looked up through the panel's current view handler on every call and not kept in a field.
     */
    public MDocStorage getDocStorage() {
        return viewPanel.getViewHandler().getStorage();
    }


    /**
     *  Similar, but uses the storage of the base object for doing the job;
     *  preserves settings.
     *
     */
    public void showMolecules() {
        showMolecules(getDocStorage(), SHOWMOL_PRESERVE_SETTINGS);
    }

    
    /**
     * Disables the table option actions while the view is rebuilt and enables them again
     * afterwards. The general options action is only present when a constructor received one.
     */
    private void setTableMenusEnabled(boolean b) {
    	tableOptions.getMolNameShownAction().setEnabled(b);
    	tableOptions.getGenNameShownAction().setEnabled(b);
    	tableOptions.getSMILESShownAction().setEnabled(b);
        tableOptions.getFieldsShownAction().setEnabled(b);
        // the shorter constructors give no table options action
        if (tableOptionsAction != null)
            tableOptionsAction.setEnabled(b);
    }

    /**
     *  Similar, but uses the storage storage passed to it for doing the job.
     *
     * @param  storage document source to use
     * @param  flags bit mask (0 by default). Supported bit-flags in this version:
     * <ul>
     *   <li>SHOWMOL_PRESERVE_SETTINGS - saves pointer renditions etc. before rendering and restores them thereafter</li>
     *   <li>SHOWMOL_NO_HOURGLASS - does not switch on the busy mouse cursor (hourglass) during the operation.</li>
     * </ul>
     */
    public void showMolecules(final MDocStorage storage, int flags) {
        // An empty storage leaves the current view as it is, including its visibility and menus.
        if (storage.getSize() < 1) {
            return;
        }
        // Saved before initTable changes the panel, so SHOWMOL_PRESERVE_SETTINGS can restore them
        // at the end.
        final Color molbg = viewPanel.getMolbg();
        final String rendering = viewPanel.getRendering();
        final String navmode = viewPanel.getNavmode();
        ViewHandler viewHandler = viewPanel.getViewHandler();
        final int topLeft0 = viewHandler.getTopLeft();
        final int ncols0 = viewHandler.getColumnCount();
        final int nr0 = viewHandler.getNumRecordsInARow();
        // Row of the top-left cell before the rebuild. For example, topLeft0 = 20 with ncols0 = 4
        // gives row 5.
        final int topRow0 = topLeft0 / ncols0;
        try {
            // Swing changes must run on the event thread. invokeAndWait makes the table exist
            // before the cells are filled.
            if (EventQueue.isDispatchThread()) {
                setTableMenusEnabled(false);
                viewPanel.setVisible(false);
                initTable(storage.getSize(), storage, null);
                // Fetched again because initTable has just reset the panel's view properties.
                viewHandler = viewPanel.getViewHandler();
                int ncols = viewHandler.getColumnCount();
                int nr = viewHandler.getNumRecordsInARow();
                // If the column count and records per row are unchanged, the old top-left is kept.
                // Otherwise the row is scaled: topRow0 = 5, nr0 = 4, nr = 2 gives row 10, and with
                // ncols = 2 the new top-left is 20.
                viewHandler.setTopLeft(
                		(ncols == ncols0 && nr == nr0) ? topLeft0
                        :
                        (topRow0 * nr0 / nr) * ncols);
            } else {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        setTableMenusEnabled(false);
                        viewPanel.setVisible(false);
                        initTable(storage.getSize(), storage, null);
                        ViewHandler viewHandler = viewPanel.getViewHandler();
                        int ncols = viewHandler.getColumnCount();
                        int nr = viewHandler.getNumRecordsInARow();
                        viewHandler.setTopLeft(
                        		(ncols == ncols0 && nr == nr0) ? topLeft0
                                :
                                (topRow0 * nr0 / nr) * ncols);
                    }
                });
            }
        } catch (InterruptedException iex) {
            // Errors from the event-thread step are only logged; cells are still filled below.
            System.err.println("ViewTableUtil.showMolecules: "+iex.toString());
        } catch (InvocationTargetException itex) {
            Throwable tex = itex.getTargetException();
            System.err.println("ViewTableUtil.showMolecules:");
            tex.printStackTrace();
        }
        // The largest cached molecule dimension, but never below 2. It is used as the clean
        // dimension when settings are not preserved.
        final int max = Math.max(2, storage.getMaxDimCached());
        sdfColoring.init();
        viewHandler.getCellFiller().setSDFColoring(sdfColoring);
        try {
            // The hourglass start and end check the same flag, so they always come in pairs.
            if ((flags & SHOWMOL_NO_HOURGLASS) == 0)
                viewPanel.beginHourglass();
            fillCells(storage);
        } finally {
            if ((flags & SHOWMOL_NO_HOURGLASS) == 0)
                viewPanel.endHourglass();
        }
        // With preservation, the saved background, navigation mode and rendering are restored.
        // Otherwise only the clean dimension is changed, and only when it differs.
        if ((flags & SHOWMOL_PRESERVE_SETTINGS) != 0) {
            viewPanel.setMolbg(molbg);
            viewPanel.setNavmode(navmode);
            viewPanel.setRendering(rendering);
        } else if (max != viewPanel.getCleanDim())
            viewPanel.setCleanDim(max);
        // The panel is shown and the menus are enabled again on the event thread, after all cells
        // are filled.
        try {
            viewPanel.repaint();
            if (EventQueue.isDispatchThread()) {
                viewPanel.setVisible(true);
                setTableMenusEnabled(true);
            } else {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        viewPanel.setVisible(true);
                        setTableMenusEnabled(true);
                    }
                });

            }
        } catch (InterruptedException iex) {
            System.err.println("ViewTableUtil.showMolecules: "+iex.toString());
        } catch (InvocationTargetException itex) {
            System.err.println("ViewTableUtil.showMolecules: "+itex.toString());
        }
    }

    /**
     * Examines molecules and decides whether molfile fields shown, whether to show
     * names etc.
     */
    private boolean[] examine(MProgressMonitor pmonitor) {
        // Only the first four records are read, so examining a large storage stays cheap. Returns
        // {any record has properties, names should be shown}.
        final int MAX_EXAMINE = 4;

        boolean anyProps = false;
        boolean anyNames = false;
        boolean numberedNames = false;

        try {
        	MDocStorage dst = getDocStorage();
            // without a storage there is no record to examine
            if (dst == null)
                return new boolean[] {false, false};
            final int offset = dst.getOffset();
            // Stops at four records, at the storage size, or at the first missing document.
            for (int i = 0;; ++i) {
                if (i >= MAX_EXAMINE || i >= dst.getSize()) {
                    break; // examined enough
                }
                MDocument doc = dst.getMainDoc(i, pmonitor);
                if (doc == null) { // no more documents
                    break;
                }
                // The main molecule graph is cast to Molecule, so that document type is required
                // here.
                Molecule mol = (Molecule) doc.getMainMoleculeGraph();
                anyProps |= mol.getPropertyCount()>0;
                String molname = mol.getName().trim();
                anyNames |= molname.length()!=0;
                // numberedNames stays true only while every name equals its 1-based record number.
                // With offset 0, names "1","2","3" count as numbered, so names are not shown. Once
                // false, it stays false.
                if (i == 0 || numberedNames) {
                    numberedNames = molname.equals(String.valueOf(offset+i+1));
                }
            }
        } catch (MDocStorage.RecordUnavailableException rex) {
        } catch (MDocStorage.CancellationException cex) {
        } catch (IOException ioex) {
        }
        // Any exception above ends the scan early; the flags found up to that point are returned.
        return new boolean[] {
                anyProps,
                anyNames && !numberedNames
        };
    }

    /**
     * Prepares the view to show the given number of molecules, needed memory
     * is calculated based on this storage size.
     */
    public void initTable(int size, MDocStorage storage,
                          MProgressMonitor pmonitor) {
        // The flag is cleared in finally so that docProduced works again even if setup throws.
        try {
            initializing = true;
            initTable0(size, storage, pmonitor);
        } finally {
            initializing = false;
        }
    }

    /**
     * Prepares the view to show the given number of molecules, needed memory
     * is calculated based on this storage size.
     */
    private void initTable0(int size, MDocStorage storage,
                            MProgressMonitor pmonitor) {
        // view handler type: 0 = automatic, 1 = image grid, 2 = spreadsheet
        int viewHandlerType =
                tableOptions.getViewHandlerType();
        // The records are read only when the view type is automatic or the name visibility has not
        // been decided yet.
        if (viewHandlerType == 0
                || !nameShownSet) {
            boolean[] fdf = examine(pmonitor);
            boolean anyProps = fdf[0];
            if (viewHandlerType == 0) {
                // Automatic mode picks the spreadsheet (2) when any examined record has
                // properties, and the image grid (1) otherwise.
                viewHandlerType = anyProps ?
                        2
                        : 1;
            }
            boolean anyNames = fdf[1];
            // Names are switched on automatically only when the user has not already switched them
            // on, and only once per instance.
            if (!nameShownSet && !tableOptions.isMolNameShown()) {
                tableOptions.setMolNameShown(anyNames);
                nameShownSet = true;
            }
            // In the same way, fields are shown by default only for the spreadsheet, and this is
            // decided once.
            if (!fieldsShownSet && !tableOptions.getFieldsShown()) {
                tableOptions.setFieldsShown(viewHandlerType
                        == 2);
                fieldsShownSet = true;
            }
        }
        setFieldFont(null, tableOptions.getFieldFontSize());
        setFieldFont("$MolName", tableOptions.getMolNameFontSize());
        setFieldFont("$GenName", tableOptions.getGenNameFontSize());
        setFieldFont("$SMILES", tableOptions.getSMILESFontSize());
        // Any type other than 1 or 2 leaves the panel's view properties as they are.
        if (viewHandlerType == 2) {
            initSpreadsheetView(viewPanel, size, storage);
        } else if (viewHandlerType == 1) {
            initGridBagView(viewPanel, size, storage);
        }
        // The cell filler is taken after the properties are set, so it belongs to the view handler
        // just configured.
        CellFiller cf = viewPanel.getViewHandler().getCellFiller();
        cf.setSDFColoring(sdfColoring);
        cf.setSingleCellLabelShown(tableOptions.isSingleCellLabelShown());
        cf.setMolNameShown(tableOptions.isMolNameShown());
        cf.setGenNameShown(tableOptions.isGenNameShown());
        cf.setSMILESShown(tableOptions.isSMILESShown());
        cf.setFieldsShown(tableOptions.getFieldsShown());
        cf.setSelectedFields(tableOptions.getSelectedFields());
        initCache();
        // Preloads the records that the first grid page shows. Example: size 7, maxc 3, maxr 5,
        // final size gives 3 columns and 3 rows, so min(9, cell count) records are loaded.
        if (viewHandlerType == 1
                && !isMovie()) {
            int maxc = tableOptions.getMaxCols();
            int maxr = tableOptions.getMaxRows();
            int cols = size < maxc ? size : maxc;
            int rows = size % cols == 0 ? size / cols : size / cols + 1;
            // Unless the storage size is final, the full maxr rows are used, since more records
            // may still come.
            rows = (rows < maxr && (storage == null || storage.isSizeFinal()))?
                    rows : maxr;
            cols = cols < maxc ? cols : maxc;
            int nc = Math.min(rows * cols,viewPanel.getViewHandler().getCellCount());
            if (storage != null) {
                try {
                    // Any failure stops the preload quietly; missing cells are left for later
                    // filling.
                    for (int i = 0; i < nc; i++) { // preload cache
                        storage.getDoc(i, null, null);
                    }
                } catch (MDocStorage.RecordUnavailableException rex) {
                } catch (MDocStorage.CancellationException cex) {
                } catch (IOException ioex) {
                }
            }
        }
    }

    /**
     * Keeps the current font's family and style and changes only its size. If no font is set for
     * the name, plain Dialog is used. A null name is used for the general field font.
     */
    public void setFieldFont(String name, int size) {
        Font f = viewPanel.getFieldFont(name);
        f = (f == null) ? new Font("Dialog", Font.PLAIN, size) : new Font(f.getName(), f.getStyle(), size);
        viewPanel.setFieldFont(name, f);
    }

    /**
     * Writes GridBagView properties into the panel: the grid size and one layout entry and one
     * parameter entry for each cell part.
     */
    private void initGridBagView(ViewPanel viewPanel, int size,
            			MDocStorage storage) {
        int maxc = tableOptions.getMaxCols();
        int maxr = tableOptions.getMaxRows();
        if (isMovie()) {
            maxr = 1;
            maxc = 1;
        }
        // Columns are min(size, maxc), and rows are size / cols rounded up. For size 10 and maxc
        // 4: cols 4, rows 3. This is capped at maxr, and maxr is used whenever the storage size is
        // not final.
        int cols = size < maxc ? size : maxc;
        int rows = size % cols == 0 ? size / cols : size / cols + 1;
        rows = (rows < maxr && (storage == null || storage.isSizeFinal())) ?
                rows : maxr;
        int visibleCols = cols < maxc ? cols : maxc;
        int ii = 0;
        boolean molnames = tableOptions.isMolNameShown();
        boolean genNames = tableOptions.isGenNameShown();
        boolean smiles = tableOptions.isSMILESShown();
        boolean fieldsShown = tableOptions.getFieldsShown();
        int numFields = (fieldsShown) ? tableOptions.getSelectedFields().length
                        : 0;
        int fieldFontSize = tableOptions.getFieldFontSize();
        int molNameFontSize = tableOptions.getMolNameFontSize();
        int genNameFontSize = tableOptions.getGenNameFontSize();
        int smilesFontSize = tableOptions.getSMILESFontSize();
        // Every cell gets a label when more than one record is shown or when the single-cell label
        // option is on.
        boolean label = (tableOptions.isSingleCellLabelShown() || size > 1);
        Properties props = viewPanel.getProperties();
        props.setProperty("viewhandler", "GridBagView");
        props.setProperty("rows", "0");
        props.setProperty("cols", ""+cols);
        props.setProperty("visiblecols", ""+visibleCols);
        props.setProperty("visiblerows", ""+rows);
        // The count of layout rows: two entries plus one per selected field, plus one each for
        // molecule name, generic name and SMILES when shown.
        int ngrids = 2 + numFields; /* L:M */
        if (molnames) {
            ++ngrids;
        }
        if (genNames) {
            ++ngrids;
        }
        if (smiles) {
            ++ngrids;
        }
        // Each part appends ":type:index:...", and ii numbers the parts in order: label, molecule,
        // names, SMILES, fields. The fields part spans numFields rows.
        props.setProperty("layout", new StringBuffer()
                    .append(":").append(ngrids).append(":1")
                    .append(label ? (":L:"+ (ii++) +":0:1:1:c:n:0:0") : "")
                    .append((":M:")+ (ii++) +":0:1:1:c:b:1:1")
                    .append(molnames ? (":T:"+ (ii++) +":0:1:1:nw:h:0:0") : "")
                    .append(genNames ? (":T:"+ (ii++) +":0:1:1:nw:h:0:0") : "")
                    .append(smiles ? (":T:"+ (ii++) +":0:1:1:nw:h:0:0") : "")
                    .append(fieldsShown && numFields != 0 ?
                        (":T:"+ (ii++) + ":0:"+ numFields + ":1:nw:b:0:0") : "")
                    .toString());
        // The parameter entries must follow the same part order as the layout. The molecule gets
        // cellSize by cellSize, and each text part gets its font size.
        props.setProperty("param", new StringBuffer()
                    .append(label ? ":L:10b" : "")
                    .append(":M:").append(cellSize).append(":").append(cellSize)
                    .append(molnames ? (":T:"+ molNameFontSize + ":10:r") : "")
                    .append(genNames ? (":T:"+ genNameFontSize + ":10:r") : "")
                    .append(smiles ? (":T:"+ smilesFontSize + ":10:r") : "")
                    .append(fieldsShown && numFields !=0 ?
                        (":T:"+ fieldFontSize + ":10:r") : "")
                    .toString());
        viewPanel.setProperties(props);
        // Removing before adding keeps repeated initTable calls from registering this listener
        // twice.
        if (storage != null) {
            storage.removeListener(this);
            storage.addListener(this);
        }
    }

    /**
     * Builds a column list after "SpreadsheetView:#": M for the molecule when bit 2 of the main
     * molecule setting is set, then name and SMILES columns, then each selected field.
     */
    private void initSpreadsheetView(ViewPanel viewPanel, int size,
    		MDocStorage storage) {
        int rh = tableOptions.getRowHeight();
        int cw = tableOptions.getColumnWidth();
        Properties props = viewPanel.getProperties();
        StringBuffer buf = new StringBuffer("SpreadsheetView:#");
        // main molecule column shown in table view
        if ((tableOptions.getMainMolFieldness() & 2) != 0)
            buf.append(",M");
        if (tableOptions.isMolNameShown()) {
            buf.append(",T:$MolName");
        }
        if (tableOptions.isGenNameShown()) {
            buf.append(",T:$GenName");
        }
        if (tableOptions.isSMILESShown()) {
            buf.append(",T:$SMILES");
        }
        // The storage's field accessor is wrapped once and stored back. This lets the name and
        // SMILES fields be turned on or off to match the columns.
        MFieldAccessor mfa = getDocStorage().getFieldAccessor();
        if (!(mfa instanceof MFieldAccessorWrapper)) {
			mfa = new MFieldAccessorWrapper(mfa);
			getDocStorage().setFieldAccessor(mfa);
        }
        MFieldAccessorWrapper fdaxw = (MFieldAccessorWrapper)mfa;
        fdaxw.setMolNameEnabled(tableOptions.isMolNameShown());
        fdaxw.setGenNameEnabled(tableOptions.isGenNameShown());
        fdaxw.setSMILESEnabled(tableOptions.isSMILESShown());
        if (tableOptions.getFieldsShown()) {
            String selFields[] = tableOptions.getSelectedFields();
            for (int i = 0; i < selFields.length; ++i) {
                buf.append(",T:").append(selFields[i]);
            }
        }
        props.setProperty("viewhandler", buf.toString());
        // Row height and column width are passed as strings in the view properties.
        props.setProperty("rowheight", String.valueOf(rh));
        props.setProperty("columnwidth", String.valueOf(cw));
        viewPanel.setProperties(props);
    }

    /**
     * Fills only the cells whose records are in the storage cache now. A failed record is reported
     * through the panel's error display, and the loop goes on with the next one.
     */
    private void fillCells(MDocStorage storage) {
        int size = storage.getSize();
        int[] cache = storage.getCachedDocIndices();
        MProgressMonitor pmonitor = new MDialogProgressMonitor(viewPanel,
                "Reading input");
        for (int i = 0; i < cache.length; ++i) {
            int idx = cache[i];
            MDocument mainDoc = null;
            try {
                mainDoc = storage.getMainDoc(idx, pmonitor);
            } catch (MDocStorage.RecordUnavailableException rex) {
                viewPanel.getErrorDisplay().error(
                        "Cannot get non-existent record", rex);
            } catch (MDocStorage.CancellationException cex) {
                viewPanel.getErrorDisplay().error(
                        "Cannot get record because operation was cancelled",
                        cex);
            } catch (IOException ioex) {
                viewPanel.getErrorDisplay().error(
                        "Read error before getting molecule " + idx + ":\n"
                                + ioex.getMessage(), ioex);
            }
            if (mainDoc != null) {
                // Labels count from the start-at option: with startAt 5 and idx 2, label index 6
                // is passed.
                String label = storage.getDocLabel(
                		tableOptions.getStartAt() - 1 + idx, mainDoc);
                fillCell(idx, mainDoc, label, size);
            }
        }
        viewPanel.requestFocus();
    }

    /**
     * Does nothing when the panel has no view handler.
     */
    public void fillCell(int index, MDocument mainDocument, String label,
            int cellCount) {
        ViewHandler viewHandler = viewPanel.getViewHandler();
        if (viewHandler != null) {
        	viewHandler.getCellFiller().fillCellInViewApp(index,
                mainDocument, label, cellCount);
        }
    }

    private void initCache() {
        MDocStorage dst = getDocStorage();
        if (!autoCacheSize || dst == null)
            return;
        // A non-zero maximum size is used as it is. Otherwise the cache holds three pages, but at
        // least 100 records: 4 x 5 gives 60, raised to 100; 10 x 10 gives 300.
        if (tableOptions.getMaxSize() != 0)
            dst.setCacheCapacity(tableOptions.getMaxSize());
        else { // memory heuristics: 3 times as much molecules as a page has
            dst.setCacheCapacity(Math.max(3
                    * tableOptions.getMaxRows() * tableOptions.getMaxCols(),
                    100));
        }
    }

    /**
     * Called by the storage as each document arrives. Documents produced while initTable runs are
     * skipped. From another thread, the cell is filled on the event thread, and the producer waits
     * for it.
     */
    public void docProduced(MDocStorage s, MDocument doc, int idx) {
        if (!initializing) {
            String label = s.getDocLabel(tableOptions.getStartAt() - 1 + idx, doc);
            if (EventQueue.isDispatchThread()) {
                fillCell(idx, doc, label, s.getSize());
            } else {
                final MDocStorage fds = s;
                final int fi = idx;
                final MDocument fdoc = doc;
                final String flabel = label;
                try {
                    // Interruption and errors inside the filling are ignored, so the producer goes
                    // on. The storage size is read when the Runnable runs.
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            fillCell(fi, fdoc, flabel, fds.getSize());
                        }
                    });
                } catch (InterruptedException iex) {
                } catch (InvocationTargetException itex) {
                }
            }
        }
    }

    /**
     * Only passes the size change on to the current view handler.
     */
    public void storageSizeChanged(MDocStorage storage, int oldsize,
            int newsize) {
        viewPanel.getViewHandler().storageSizeChanged(oldsize, newsize);
    }

}
