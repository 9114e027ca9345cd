/*
 * Shows the workspace's debug statements in a table whose columns come from DebugColumn, with the
 * workspace as viewer input and the DebugStatement providers supplying rows and labels. One Sorter
 * is shared by every column header, so sorting state follows the last header clicked. Opening a
 * row, by double click or the context menu, runs the same OpenDebugStatementAction; the viewer is
 * the site's selection provider and its menu is registered so other plug-ins can contribute.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * Lists the debug statements of the workspace's .xpl files. A header click sorts by that column,
 * a second click reverses the order; opening a row opens the file at the statement.
 */
public class DebugStatementView extends ViewPart {
	/**
	 * Without a column the statements keep their file, line and column order.
	 */
	private static class Sorter extends ViewerComparator {
		/**
		 * Null until the first header click.
		 */
		DebugColumn column;
		boolean reverse;

		Sorter() {
			super();
		}

		public int compare(final Viewer v, final Object lhs, final Object rhs) {
			final DebugStatement lhsItem= (DebugStatement) lhs;
			final DebugStatement rhsItem= (DebugStatement) rhs;
			// With no column the statements' own compareTo decides; otherwise the column compares
			// the two rows.
			final int ret= (this.column == null ? lhsItem.compareTo(rhsItem) : this.column.compare(lhsItem, rhsItem));
			// Negating the result reverses the order of any comparison.
			return (this.reverse ? -ret : ret);
		}
	}

	private TableViewer viewer;

	public TableViewer getViewer() {
		return this.viewer;
	}

	public void createPartControl(final Composite parent) {
		final Table table= new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		this.viewer= new TableViewer(table);
		final Sorter sorter= new Sorter();
		final TableLayout layout= new TableLayout();
		for (int i= 0; i < DebugColumn.getColumnCount(); i++) {
			final DebugColumn dc= DebugColumn.getColumn(i);
			layout.addColumnData(dc.layout);
			final TableColumn tc= new TableColumn(table, SWT.LEFT);
			tc.setText(dc.header);
			tc.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					// First click on column A gives A ascending, a second click A descending, a
					// third A ascending again; clicking B then gives B ascending.
					sorter.reverse= (sorter.column == dc && !sorter.reverse);
					sorter.column= dc;
					// The viewer re-sorts its rows with the changed sorter.
					DebugStatementView.this.viewer.refresh();
				}
			});
		}
		table.setLayout(layout);
		this.viewer.setContentProvider(new DebugStatementContentProvider());
		this.viewer.setLabelProvider(new DebugStatementLabelProvider());
		this.viewer.setComparator(sorter);
		// The content provider takes the workspace as its input.
		this.viewer.setInput(ResourcesPlugin.getWorkspace());
		getSite().setSelectionProvider(this.viewer);

		final OpenDebugStatementAction openAction= new OpenDebugStatementAction(this);
		final MenuManager mgr= new MenuManager();
		// The menu is emptied and rebuilt each time it opens.
		mgr.setRemoveAllWhenShown(true);
		mgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(final IMenuManager m) {
				m.add(openAction);
				// This separator is where contributions registered below are placed.
				m.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			}
		});
		table.setMenu(mgr.createContextMenu(table));
		getSite().registerContextMenu(mgr, this.viewer);
		this.viewer.addOpenListener(new IOpenListener() {
			public void open(final OpenEvent event) {
				// The action returns at once when no statement is selected.
				openAction.run();
			}
		});
	}

	public void setFocus() {
		this.viewer.getControl().setFocus();
	}
}
