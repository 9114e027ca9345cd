/*
 * Lists the results of the currently selected action and keeps the shared selection model in step
 * with this view. Whenever a file, page, action or result is picked, the view refreshes, so the
 * content provider re-reads the selected action. When the user selects in the viewer,
 * updateSelection writes that choice back to the model.
 */
package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.wac.model.WACSelectionModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IViewSite;

public class WACResultsView extends AbstractWACView {

	private final IStructuredContentProvider contentProvider = new IStructuredContentProvider() {

		public void inputChanged(Viewer v, Object o, Object n) {
			// nop
		}

		public void dispose() {
			// nop
		}

		public Object[] getElements(Object o) {
			// With no action selected the viewer gets an empty array, so the list clears instead
			// of failing.
			ActionItem a = wacSelectionModel.getSelectedAction();
			Object[] ret = a == null ? new Object[0] :a.getResultArray();
			return ret;
		}

	};

	IStructuredContentProvider getContentProvider() {
		return contentProvider;
	}

	Object getSelectedItem() {
		ResultItem ret = wacSelectionModel.getSelectedResult();
		return ret;
	}


	public void fileSelected(IFile f) {
		refreshView();
	}

	public void pageSelected(PageItem p) {
		refreshView();
	}

	public void actionSelected(ActionItem a) {
		refreshView();
	}

	public void resultSelected(ResultItem r) {
		refreshView();
	}

	public void updateSelection(WACSelectionModel m) {
		IViewSite s = getViewSite();
		ISelectionProvider isp = s.getSelectionProvider();
		IStructuredSelection sel = (IStructuredSelection) isp.getSelection();
		// Only a single selected element counts as the selected result; no selection or several
		// selected elements clear it to null.
		ResultItem ri = sel.size() == 1 ? (ResultItem) sel.getFirstElement() : null;
		m.setSelectedResult(ri);
	}
}
