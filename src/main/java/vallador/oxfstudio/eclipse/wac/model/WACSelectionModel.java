package vallador.oxfstudio.eclipse.wac.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.wac.views.ActionItem;
import vallador.oxfstudio.eclipse.wac.views.PageItem;
import vallador.oxfstudio.eclipse.wac.views.ResultItem;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.apache.xmlbeans.SchemaType;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The page-flow selection shared by the WAC editors and views of one workbench window. When a
 * listening part posts a selection, the part is asked to set the model from it; each setter tells
 * the other listeners, and only when the value changed. Selecting an item also selects the items
 * that enclose it and clears those below it.
 */
public class WACSelectionModel implements ISelectionListener {
	private static final Map models = new HashMap();

	private final ArrayList listeners = new ArrayList();
	private WACSelectionModelListener source;
	private IFile file;
	private PageItem page;
	private ActionItem action;
	private ResultItem result;

	private WACSelectionModel(IWorkbenchWindow w) {
		w.getSelectionService().addPostSelectionListener(this);
	}

	/**
	 * The model of the part's window, made when create is true and there is none. A part that is
	 * a WACSelectionModelListener is added to its listeners.
	 */
	public static WACSelectionModel getSelectionModel(IWorkbenchPart p, boolean create) {
		IWorkbenchWindow w = p.getSite().getWorkbenchWindow();
		WACSelectionModel ret = (WACSelectionModel) models.get(w);
		if (ret == null && create) {
			ret = new WACSelectionModel(w);
			models.put(w, ret);
		}
		if (ret != null && p instanceof WACSelectionModelListener && !ret.listeners.contains(p)) {
			ret.listeners.add(p);
		}
		return ret;
	}

	public void removeListener(WACSelectionModelListener l) {
		listeners.remove(l);
	}

	public void selectionChanged(IWorkbenchPart p, ISelection s) {
		if (listeners.contains(p)) {
			source = (WACSelectionModelListener) p;
			try {
				source.updateSelection(this);
			} finally {
				source = null;
			}
		}
	}

	private static XMLPartitioner.XmlDocObject enclosing(XMLPartitioner.XmlDocObject o, SchemaType t) {
		XMLPartitioner.XmlDocObject ret = o == null ? null : o.getStartTag();
		return ret != null && ret.typeEquals(t) ? ret : null;
	}

	/**
	 * Tells each listener but the one setting the model. An editor only hears of items of the
	 * file it edits.
	 */
	private void fire(int what, XMLPartitioner.XmlDocObject o) {
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			WACSelectionModelListener l = (WACSelectionModelListener) ls[i];
			if (l == source) {
				continue;
			}
			if (o != null && l instanceof IEditorPart) {
				IEditorInput in = ((IEditorPart) l).getEditorInput();
				if (!(in instanceof FileEditorInput) || !((FileEditorInput) in).getFile().equals(o.getFile())) {
					continue;
				}
			}
			switch (what) {
			case 0: l.fileSelected(file); break;
			case 1: l.pageSelected(page); break;
			case 2: l.actionSelected(action); break;
			default: l.resultSelected(result);
			}
		}
	}

	public void setSelectedFile(IFile f) {
		if (!OXFAppPlugin.safeEquals(file, f)) {
			file = f;
			fire(0, null);
		}
	}

	public void setSelectedPage(PageItem p) {
		if (!OXFAppPlugin.safeEquals(page, p)) {
			page = p;
			action = null;
			result = null;
			fire(1, p == null ? null : p.getPageObject());
		}
	}

	public void setSelectedAction(ActionItem a) {
		if (!OXFAppPlugin.safeEquals(action, a)) {
			action = a;
			result = null;
			XMLPartitioner.XmlDocObject o = a == null ? null : a.getActionObject();
			XMLPartitioner.XmlDocObject po = enclosing(o, ConfigDocSchemaFactory.pageType);
			page = po == null ? null : new PageItem(po);
			fire(2, o);
		}
	}

	public void setSelectedResult(ResultItem r) {
		if (!OXFAppPlugin.safeEquals(result, r)) {
			result = r;
			XMLPartitioner.XmlDocObject o = r == null ? null : r.getResultObject();
			XMLPartitioner.XmlDocObject ao = enclosing(o, ConfigDocSchemaFactory.actionType);
			if (ao != null) {
				action = new ActionItem(ao);
				XMLPartitioner.XmlDocObject po = enclosing(ao, ConfigDocSchemaFactory.pageType);
				page = po == null ? null : new PageItem(po);
			}
			fire(3, o);
		}
	}

	public ActionItem getSelectedAction() {
		return action;
	}

	public ResultItem getSelectedResult() {
		return result;
	}
}
