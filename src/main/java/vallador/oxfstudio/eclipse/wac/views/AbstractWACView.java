package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.wac.model.WACSelectionModel;
import vallador.oxfstudio.eclipse.wac.model.WACSelectionModelListener;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * A view listing items of the window's WACSelectionModel. Its table is the site's selection
 * provider, so the model asks the view to update from it when the user selects rows.
 */
public abstract class AbstractWACView extends ViewPart implements WACSelectionModelListener {
	protected WACSelectionModel	wacSelectionModel;
	private TableViewer viewer;

	abstract IStructuredContentProvider getContentProvider();
	abstract Object getSelectedItem();

	public void createPartControl(Composite parent) {
		wacSelectionModel = WACSelectionModel.getSelectionModel(this, true);
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		viewer.setContentProvider(getContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		viewer.setInput(wacSelectionModel);
		getSite().setSelectionProvider(viewer);
		refreshView();
	}

	/**
	 * Re-reads the items and selects the model's item.
	 */
	protected void refreshView() {
		viewer.refresh();
		Object o = getSelectedItem();
		viewer.setSelection(o == null ? StructuredSelection.EMPTY : new StructuredSelection(o));
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		if (wacSelectionModel != null) {
			wacSelectionModel.removeListener(this);
		}
		super.dispose();
	}
}
