package vallador.oxfstudio.eclipse.wac.model;

import vallador.oxfstudio.eclipse.wac.views.ActionItem;
import vallador.oxfstudio.eclipse.wac.views.PageItem;
import vallador.oxfstudio.eclipse.wac.views.ResultItem;

import org.eclipse.core.resources.IFile;

/**
 * A part that shares the WACSelectionModel of its window.
 */
public interface WACSelectionModelListener {
	public void fileSelected(IFile f);
	public void pageSelected(PageItem p);
	public void actionSelected(ActionItem a);
	public void resultSelected(ResultItem r);
	/**
	 * Called when this part's own selection changed, to set the model from it.
	 */
	public void updateSelection(WACSelectionModel m);
}
