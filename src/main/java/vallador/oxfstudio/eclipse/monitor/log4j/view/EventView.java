/*
 * Shows log4j logging events in an Eclipse table view with columns the user can hide, show, sort
 * and filter, and keeps the selection on the same pipeline location across refreshes.
 * createPartControl builds the table and wires the content provider, the per-column filters, the
 * menus and the toolbar. Column visibility, the chosen filter and its config, the sort state and
 * the clear-on-request flag are saved in dialog settings under VIEW_ID, with a subsection per
 * column id. One static EventSorter is shared by every instance of the view. Header clicks and
 * sort actions change it, refresh the viewer and save its state.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

public class EventView extends ViewPart {  
    
    /**
     * Key for the shared HeaderListener in the table's data, so static helpers such as makeColumn
     * and HideShowAction can reach it without a view instance.
     */
    private static final String HEADERLISTENER_KEY = "vallador.eventview.headerlistener"; 
    /**
     * Per-column dialog-settings keys that hold the chosen filter's ID and its config string.
     */
    private static final String FILTER_KEY = "filter";
    private static final String FILTER_CFG_KEY = "filter.cfg";
    
    
    /**
     * Base for menu actions bound to one EventColumn.
     */
    private static class ColumnAction extends Action {
        
        protected final EventColumn column;
        
        ColumnAction(EventColumn ec) {
            this.column = ec;
        }
        
    }
    
    /**
     * Column-menu item that shows or hides one column by creating or disposing its TableColumn,
     * then saves the visibility under the column's settings section.
     */
    private static class HideShowAction extends ColumnAction {
                
        final TableViewer tableViewer;
        
        public HideShowAction(EventColumn ec, TableViewer tv) {
            super(ec);
            this.tableViewer = tv;        
            setText(column.header);
        }
        
        public void run() {
            Table table = tableViewer.getTable();            
            boolean isChecked = isChecked();           
          
            // Unchecked means the column is removed. Checked means it is recreated in its ordinal
            // position.
            if ( !isChecked ) {               
                int count = table.getColumnCount();
                
                for ( int i=0; i<count; i++ ) {
                    TableColumn tc = table.getColumn(i);
                    // The column is found by identity against the EventColumn stored in widget
                    // data, because hidden columns shift the table indexes.
                    if ( tc.getData(EVENTCOLUMN_KEY) == column ) {                         
                        HeaderListener hl = (HeaderListener)table.getData(HEADERLISTENER_KEY);
                        // The shared header listener is detached before the widget is disposed.
                        tc.removeSelectionListener(hl);
                        tc.dispose();
                        break;
                    }
                }
            } else {
                int count = table.getColumnCount();                
                
                int index;
                
                // The insertion point is the first visible column with a greater ordinal, or count
                // if there is none, which appends. Example: visible ordinals 0, 2, 3 and showing
                // ordinal 1 give index 1.
                for ( index=0; index<count; index++ ) {
                    TableColumn tc = table.getColumn(index);
                    EventColumn ec = (EventColumn)tc.getData(EVENTCOLUMN_KEY);
                    if ( ec.ordinal.compareTo(column.ordinal) > 0 )
                        break;
                }
                
                TableColumn newColumn = makeColumn(table, column, index);
                // A TableLayout needs column data for every column in the current order, so it is
                // rebuilt from scratch; count+1 takes in the new column.
                TableLayout tl = new TableLayout();           
                
                for ( int i=0; i<count+1; i++ ) {
                    TableColumn tc = table.getColumn(i);
                    EventColumn ec = (EventColumn)tc.getData(EVENTCOLUMN_KEY);
                    tl.addColumnData(ec.layout);
                }
                
                // The refresh fills the new column's cells before the layout applies the widths,
                // and showColumn then scrolls it into view.
                tableViewer.refresh();
                tl.layout(table, true);

                table.showColumn(newColumn);                
            }
     
            // Saved under the same VIEW_ID/column-id section that createPartControl reads when
            // deciding initial visibility.
            String[] path = {EventView.VIEW_ID, column.id };
            IDialogSettings sttngs = OXFAppPlugin.getDlgSettings(path);                      
            sttngs.put(VISIBILITY_KEY, isChecked);                    
        }
    }
    
    /**
     * Toolbar button that empties the event list through the content provider.
     */
    private static class ClearAction extends Action  {  
        
        private final EventContentProvider contentProvider;
        
        ClearAction(EventContentProvider cp) {
            String text = OXFAppPlugin.getResourceString("LogEvents.action.label.clear");
            setText(text);
            setToolTipText(text);
            
            contentProvider = cp;
                    
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor
                ("vallador/oxfstudio/ui/clear.gif");
            setImageDescriptor(idesc);
            
            ImageDescriptor idescHover = OXFAppPlugin.getImageDescriptor
                ("vallador/oxfstudio/ui/clear_hover.gif");
            setHoverImageDescriptor(idescHover);
        }
        
        public void run() {
            contentProvider.clear();
        }
    }
    
    /**
     * Toolbar toggle that sets EventContentProvider's static flag for clearing events when a
     * browser request arrives.
     */
    private static class ClearEventsOnBrowserRequestAction extends Action {
        
        /**
         * The flag is stored negated, so a missing setting, which getBoolean reads as false,
         * leaves clearing on by default.
         */
        private static final String NO_CLEAR_REQ = "no-clear-on-request";
        
        ClearEventsOnBrowserRequestAction(boolean chckd) {
            String text = OXFAppPlugin.getResourceString
                ("LogEvents.action.label.clearOnReq");
            setText(text);
            setToolTipText(text);
            
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor
            ("vallador/oxfstudio/ui/browser.gif");
            setImageDescriptor(idesc);
            
            IDialogSettings sttngs = OXFAppPlugin.getDlgSettings(EventView.VIEW_ID);  
            boolean noClear = sttngs.getBoolean(NO_CLEAR_REQ);            
            
            // The checked state and the provider flag both start from the saved setting.
            setChecked(!noClear);
            EventContentProvider.setClearOnBrowserRequest(!noClear);
        }
        
        public void run() {
            boolean isChecked = isChecked();
            
            if (isChecked) {
                EventContentProvider.setClearOnBrowserRequest(true);
            } else {
                EventContentProvider.setClearOnBrowserRequest(false);
            }
            
            IDialogSettings sttngs = OXFAppPlugin.getDlgSettings(EventView.VIEW_ID);
            // Stores the inverse of the checked state, matching the negated key.
            sttngs.put(NO_CLEAR_REQ, !isChecked);
        }
    }
    
    /**
     * Mouse-track listener that sets the table tooltip to the event's level text while the pointer
     * hovers over a row in the level column.
     */
    private static class LvlColumnHover extends MouseTrackAdapter {
        
        final Table table;
        final Point point = new Point(0,0);
        
        LvlColumnHover(Table t) {
            this.table = t;
        }
        
        public void mouseHover(MouseEvent me) {
            TableColumn[] columns = table.getColumns();
                        
            int x=0, index=0;
            
            // Walks the columns left to right, summing widths, to find the one under me.x.
            // Example: widths 20 and 100 with x=50 select the second column. The bounds are
            // strict, so a pointer exactly on a border matches no column and leaves the tooltip
            // unchanged.
            for (index=0; index<columns.length; index++) {
                TableColumn tc = columns[index];
                
                if (me.x > x  && me.x < x + tc.getWidth() ) {                    
                    Object ec = tc.getData(EVENTCOLUMN_KEY);
                    
                    if (ec == EventColumn.LEVEL) {
                        point.x = me.x;
                        point.y = me.y;
                        // getItem returns null when the point lies below the last row, and then
                        // the tooltip is left as it was.
                        TableItem ti = table.getItem(point);
                        
                        if ( ti != null ) {
                            LoggingEventRef ler = (LoggingEventRef) ti.getData();
                            LoggingEvent le = ler.getEvent();
                        
                            String lvlStr = EventColumn.LEVEL.getText(le);
                            
                            // Empty level-column text marks an ordinary level, whose localized
                            // name is looked up under "LogLevel." plus the lowercased level, e.g.
                            // WARN gives "LogLevel.warn".
                            if ( lvlStr.length() == 0 ) { /* ordinary log-level */
                                Level lvl = le.getLevel();
                                lvlStr = lvl.toString();
                                String key = new StringBuffer("LogLevel.")
                                    .append(lvlStr.toLowerCase()).toString();
                                lvlStr = OXFAppPlugin.getResourceString(key);
                            }
                            
                            table.setToolTipText(lvlStr);
                        }
                    } else {
                        // Any other column clears the tooltip.
                        table.setToolTipText(null);
                    }
                    
                    break;
                }
                
                x+=tc.getWidth();
            }
            
        }
        
        public void mouseExit(MouseEvent me) {
            table.setToolTipText(null);
        }
    }
    
    /**
     * Opens FilterDialog and, on OK, stores each column's chosen filter in the shared map,
     * persists its ID and config, and refreshes the viewer.
     */
    private static class FilterAction extends Action {        
        
        private final Viewer vwr;
        /**
         * Column ordinal to active filter. This is the same map whose values the viewer's Filter
         * iterates, so the puts below take effect on the next refresh.
         */
        private final Map colOrd2FltMap;
        /**
         * Column ordinal to the array of filters that column offers.
         */
        private final Map colOrd2FltArrMap;
        
        FilterAction(Viewer v, Map m, Map marr) {
            String text = OXFAppPlugin.getResourceString("LogEvents.action.label.filters");
            setText(text);
            
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor
            ("vallador/oxfstudio/ui/filter.gif");
            setImageDescriptor(idesc);
            
            vwr = v;
            colOrd2FltMap = m;
            colOrd2FltArrMap = marr;
        }
        
        public void run() {
            Shell sh = OXFAppPlugin.getActiveWorkbenchShell();           
         
            FilterDialog dlg = new FilterDialog( sh, colOrd2FltMap, colOrd2FltArrMap );
            dlg.create();
            
            if ( dlg.open() == Window.OK ) {
                int colCount = EventColumn.getColumnCount();
                
                for (int i=0; i<colCount; i++) {
                    EventColumn ec = EventColumn.getColumn(i);
                    LogEventFilter lef = dlg.getFilter(ec);
                    // put replaces the column's previous filter, so the map keeps exactly one
                    // filter per column ordinal.
                    colOrd2FltMap.put(ec.ordinal, lef);
                    
                    String fltId = lef.getID();
                    String fltCfg = lef.getCfg();
                    String[] pth = {EventView.VIEW_ID, ec.id};
                    IDialogSettings sttngs = OXFAppPlugin.getDlgSettings(pth);                    
                    sttngs.put(FILTER_KEY, fltId);                    
                    sttngs.put(FILTER_CFG_KEY, fltCfg);                    
                }
                
                vwr.refresh();
            }
        }
    }
    
    /**
     * Viewer filter that keeps an event only if every filter in the collection accepts it. Refs
     * without an event always pass.
     */
    private static class Filter extends ViewerFilter {
        
        private final Collection fltrs;
        
        Filter(Collection c) {
            this.fltrs = c;
        }
        
        public boolean select(Viewer v, Object prntElt, Object elt) {
            LoggingEventRef eref = (LoggingEventRef) elt;
            LoggingEvent e = eref.getEvent();
            boolean ret = true;
            
            if (e != null) {
                
                // The loop stops at the first filter that rejects.
                for (Iterator iter = fltrs.iterator(); ret && iter.hasNext(); ) {
                   LogEventFilter lef = ( LogEventFilter )iter.next();
                   ret = lef.accept(e);
                }                 
            } 
            
            return ret;
        }
        
    }
    
    /**
     * TableViewer whose refresh reselects rows sharing the pipeline resource, folder, line and
     * column of the previously selected event.
     */
    private static class SelectionManagingTableViewer extends TableViewer {
        
        private String lastRes;
        private String lastFldr;
        private String lastLine;
        private String lastCol;
        
        SelectionManagingTableViewer(Table t) {
            super(t);
        }
        
        /**
         * Equality that treats two nulls as equal, used to compare property values that may be
         * absent.
         */
        private boolean equals(String lhs, String rhs) {
            boolean ret = lhs == null ? rhs == null : lhs.equals(rhs);
            return ret;
        }
        
        /**
         * Remembers the pipeline location (resource, folder, line, column) of a single selected
         * event, but only when all four properties are present; any other non-empty selection
         * forgets it, and an empty one keeps it. After the refresh it reselects rows with a
         * remembered location. Each match calls setSelection, so the last matching row ends up
         * selected.
         */
        public void refresh() {                       
            IStructuredSelection ss = (IStructuredSelection) getSelection();
            // Only lastRes is cleared; the other three fields keep stale values, but a null
            // lastRes disables the matching loop below.
            if ( !ss.isEmpty() )
                lastRes = null;
                        
            if ( ss.size() == 1 ) {
                LoggingEventRef ler = (LoggingEventRef) ss.getFirstElement();                
                LoggingEvent le = ler.getEvent();
                
                if ( le != null ) {        
                    String res = le.getProperty( EventColumn.PIPELINE_RESOURCE_KEY );
                    
                    if ( res != null )
                    {
                        String fldr = le.getProperty( EventColumn.PIPELINE_FOLDER_KEY );                    
                
                        if ( fldr != null ) {         
                            String line = le.getProperty( EventColumn.PIPELINE_LINE_KEY );
                            
                            if ( line != null ) {
                                String col = le.getProperty( EventColumn.PIPELINE_COL_KEY );
                                
                                if ( col != null ) {                               
                                    lastRes = res;
                                    lastFldr = fldr;
                                    lastLine = line;
                                    lastCol = col;
                                }
                            }
                        }
                    }
                }
            }
            
            // The super refresh applies sorting and filtering first, so the indexes below refer to
            // the rows as now displayed.
            super.refresh();
            
            Table tbl = getTable();
            
            int rows = tbl.getItemCount();
                        
            for ( int i=0; i<rows; i++) {
                LoggingEventRef ler = (LoggingEventRef) getElementAt(i);                
                LoggingEvent le = ler.getEvent();
                
                if ( le != null && lastRes != null ) {
                    String res = le.getProperty( EventColumn.PIPELINE_RESOURCE_KEY );
                    
                    if ( equals( lastRes, res ) ) {
                        String fldr = le.getProperty( EventColumn.PIPELINE_FOLDER_KEY );                    
                        
                        if ( equals(lastFldr, fldr) ) {         
                            String line = le.getProperty( EventColumn.PIPELINE_LINE_KEY );
                            
                            if ( equals(lastLine, line) ) {
                                String col = le.getProperty( EventColumn.PIPELINE_COL_KEY );
                                
                                if ( equals(lastCol, col) ) {                               
                                    StructuredSelection matchSel = new StructuredSelection(ler);
                                    setSelection(matchSel);
                                }
                            }
                        }
                    }
                }
             }
        }
    }   
    
    /**
     * Static, so every EventView instance shares one sort order. Its state is restored from the
     * VIEW_ID settings and saved there after each change.
     */
    private static final EventSorter sorter = new EventSorter();
    /**
     * Key under which each TableColumn stores its EventColumn.
     */
    static final String EVENTCOLUMN_KEY = "vallador.eventview.eventcolumn";
    /**
     * Per-column settings key holding visibility as a boolean string.
     */
    static final String VISIBILITY_KEY = "visible";
    
    /**
     * View identifier, also used as the root of every dialog-settings path here.
     */
    public static final String VIEW_ID = "vallador.oxfstudio.eclipse.monitor.log4j.view.EventView";
    
    /**
     * Creates a column at index j with the header listener taken from the table's data, so
     * HEADERLISTENER_KEY must be set on the table first.
     */
    private static TableColumn makeColumn(Table t, EventColumn ec, int j) {
        TableColumn ret = new TableColumn(t, SWT.NONE, j);
        HeaderListener  hl = (HeaderListener)t.getData(HEADERLISTENER_KEY);
        
        ret.setResizable(ec.layout.resizable);                    
        ret.setText(ec.header);
        ret.setData(EventView.EVENTCOLUMN_KEY, ec);                    
        ret.addSelectionListener(hl);
        
        return ret;
    }
    
    private void updateSortState() {
    }  
    
    /**
     * Sets the direction of the top-priority sort key, refreshes and saves the sorter state.
     */
    private class ChangeSortDirectionAction extends Action {
        
        private final Integer direction;
        
        ChangeSortDirectionAction(Integer i) {
            this.direction = i;
        }
        
        public void run() {
            if (direction == EventSorter.ASCENDING)
                sorter.setTopPriorityAscending();
            else
                sorter.setTopPriorityDescending();
            
            updateSortState();
            viewer.refresh();
            
            IDialogSettings settings = OXFAppPlugin.getDlgSettings(VIEW_ID);
            sorter.saveState(settings);
        }
        
    }
    
    /**
     * Makes its column the top-priority sort key, refreshes and saves the sorter state.
     */
    private class SortByAction extends ColumnAction {
        
        public SortByAction(EventColumn ec) {
            super(ec);
        }
        
        public void run() {
            sorter.setTopPriority(column);
            updateSortState();
            viewer.refresh();
            
            IDialogSettings settings = OXFAppPlugin.getDlgSettings(VIEW_ID);
            sorter.saveState(settings);
        }
    }
    
    /**
     * Header-click handler. Clicking the current top-priority column reverses its direction, and
     * clicking any other column makes that column top priority.
     */
    private class HeaderListener extends SelectionAdapter {
        
        HeaderListener() {
            
        }
        
        public void widgetSelected (SelectionEvent e) {            
            TableColumn tc = (TableColumn)e.widget;
            // hidden columns shift table indexes, so take the column from the widget data
            EventColumn dc = (EventColumn)tc.getData(EVENTCOLUMN_KEY);
            
            if (dc == sorter.getTopPriority()) {
                sorter.reverseTopPriorityDirection();
            } else {
                sorter.setTopPriority(dc);                
            }
            
            updateSortState();
            viewer.refresh();
            
            IDialogSettings settings = OXFAppPlugin.getDlgSettings(VIEW_ID);
            sorter.saveState(settings);            
        }
    }
    
    /**
     * One listener instance shared by every column; createPartControl stores it in the table's
     * data.
     */
    private final HeaderListener headerListener = new HeaderListener();  
        
    private TableViewer viewer;
    
    private SortByAction sortByDescriptionAction;
    private SortByAction sortByResourceAction;
    private SortByAction sortByFolderAction;
    private SortByAction sortByLineAction;
    private ChangeSortDirectionAction sortAscendingAction;
    private ChangeSortDirectionAction sortDescendingAction;
    private IMemento memento;
    
    /**
     * TreeMap keyed by column ordinal, so Filter applies the active filters in column order. Its
     * values view is handed to Filter and stays live.
     */
    private final TreeMap colOrdToFilterMap = new TreeMap();
    /**
     * Column ordinal to all filters the column offers, passed to FilterDialog.
     */
    private final TreeMap colOrdToFiltersArrMap = new TreeMap();
    
    public TableViewer getViewer() {
        return viewer;
    }
    
    /**
     * Builds the table and viewer, restores column visibility, filters and sort from dialog
     * settings, then installs the menus, toolbar and listeners.
     */
    public void createPartControl(Composite parent) {        
        Table table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        viewer = new SelectionManagingTableViewer(table);
        
        // Must precede the makeColumn calls in the loop below, which read the listener from the
        // table's data.
        table.setData(HEADERLISTENER_KEY, headerListener);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        
        LvlColumnHover lch = new LvlColumnHover(table);
        table.addMouseTrackListener(lch);
                
        TableLayout layout = new TableLayout();
        table.setLayout(layout);
        
        EventContentProvider contentProvider = new EventContentProvider();
        viewer.setContentProvider(contentProvider);
        
        IViewSite site = getViewSite();        
        // The view site is the viewer input and the viewer is the site's selection provider, so
        // other parts see the selected event refs.
        viewer.setInput(site);        
        site.setSelectionProvider(viewer);
        
        // A live values view, so later changes to the map by FilterAction change what Filter
        // checks.
        Collection vals = colOrdToFilterMap.values();        
        Filter flt = new Filter(vals);
        viewer.addFilter( flt );                
        
        IActionBars actionBars = site.getActionBars();
        IMenuManager menu = actionBars.getMenuManager();
        
        String clms = OXFAppPlugin.getResourceString("LogEvents.action.label.columns");
        IMenuManager colMenu = new MenuManager(clms);
        menu.add(colMenu);
        
        int columns = EventColumn.getColumnCount();
        
        // visibleIndex counts only the created columns, so visible columns are appended in ordinal
        // order while hidden ones are skipped.
        for (int i=0, visibleIndex=0; i<columns; i++) {
            EventColumn ec = EventColumn.getColumn(i);
            HideShowAction hsa = new HideShowAction(ec, viewer);
            
            String[] path = {EventView.VIEW_ID, ec.id};
            IDialogSettings sttngs = OXFAppPlugin.getDlgSettings(path);
            
            String visCfgStr = sttngs.get(VISIBILITY_KEY);
            Boolean visCfg = Boolean.valueOf(visCfgStr);
            
            // A saved value overrides the column's default; with no saved value a column is
            // visible unless marked hidden. Any saved string other than "true" means hidden.
            boolean visible = visCfgStr == null ? !ec.hidden : visCfg.booleanValue();
            
            if ( visible ) {
                // Layout data is added in the same order as the columns, which TableLayout
                // requires.
                layout.addColumnData(ec.layout);
                int j = visibleIndex++;
                makeColumn(table, ec, j);
            }
            
            hsa.setChecked(visible);            
            
            colMenu.add(hsa);
            
            // Restores the saved filter by matching its ID against the column's filters and
            // applies any saved config to it.
            String testID = sttngs.get(FILTER_KEY);
            LogEventFilter[] flts = ec.getFilters();
            
            colOrdToFiltersArrMap.put(ec.ordinal, flts);
                        
            for (int j=0; j<flts.length; j++) {
                LogEventFilter fltr = flts[j];
                String smplID = fltr.getID();
                
                // With no saved ID, testID is null and equals returns false, so the fallback below
                // applies.
                if ( smplID.equals( testID ) ) {
                   colOrdToFilterMap.put(ec.ordinal, fltr);
                   String cfg = sttngs.get(FILTER_CFG_KEY);
                   
                   if ( cfg != null )
                       fltr.config( cfg );
                   
                   break;
                }
            }
            
            // Falls back to the column's first filter, which requires every column to offer at
            // least one filter.
            if ( colOrdToFilterMap.get(ec.ordinal) == null )
                colOrdToFilterMap.put(ec.ordinal, flts[0]);               
        }
        
        FilterAction fa = new FilterAction(viewer, colOrdToFilterMap, colOrdToFiltersArrMap);
        menu.add(fa);
        
        EventLabelProvider lp = new EventLabelProvider(table);        
        viewer.setLabelProvider( lp );
        // The sort state is restored before the sorter is installed, so the first display is
        // already ordered.
        sorter.restoreState(OXFAppPlugin.getDlgSettings(VIEW_ID));
        viewer.setSorter(sorter);
        
        // One open action is shared by the context menu, the open gesture and selection tracking.
        final OpenLogEventAction openAction = new OpenLogEventAction(this);
        MenuManager mgr = new MenuManager();
        // The menu is rebuilt on each show. The additions separator gives contributions registered
        // below a place to go.
        mgr.setRemoveAllWhenShown(true);
        
        mgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager m) {
                m.add(openAction);                                
                Separator sp = new Separator(IWorkbenchActionConstants.MB_ADDITIONS);
                m.add(sp);
            }
        });

        Menu contextMenu = mgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(contextMenu);
        site.registerContextMenu(mgr, viewer);
        
        IToolBarManager tbm = actionBars.getToolBarManager();
        ClearAction ca = new ClearAction(contentProvider);
        tbm.add(ca);
        ClearEventsOnBrowserRequestAction cebr = new ClearEventsOnBrowserRequestAction(true);
        tbm.add(cebr);
        tbm.update(false);
        
        // Opening a row, for example by double-click, runs the same action as the context menu.
        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                openAction.run();
            }
        });        
        
        // Each selection change is forwarded to the open action so it works on the current
        // selection.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {                
                ISelection selection = event.getSelection();
                openAction.selectionChanged(selection);
            }
        });
    }
    
    /**
     * Gives keyboard focus to the table.
     */
    public void setFocus() {        
        Control ctrl = viewer.getControl();
        ctrl.setFocus();
    }
}
