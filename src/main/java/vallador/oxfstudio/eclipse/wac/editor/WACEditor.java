/*
 * Multi-page XML editor for a WAC configuration file that keeps its caret in step with a shared
 * WACSelectionModel. setSite fetches the model for this editor, and setInput reports the opened
 * file to it. Page, action or result selections coming from the model move the caret to the
 * matching XML element. In the other direction, updateSelection maps the caret to an enclosing
 * result, action or page element and pushes it back into the model.
 */
package vallador.oxfstudio.eclipse.wac.editor;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.wac.model.WACDocumentProvider;
import vallador.oxfstudio.eclipse.wac.model.WACSelectionModel;
import vallador.oxfstudio.eclipse.wac.model.WACSelectionModelListener;
import vallador.oxfstudio.eclipse.wac.views.ActionItem;
import vallador.oxfstudio.eclipse.wac.views.PageItem;
import vallador.oxfstudio.eclipse.wac.views.ResultItem;
import vallador.oxfstudio.eclipse.xml.editor.MultiPageXMLEditor;
import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;

public class WACEditor extends MultiPageXMLEditor implements WACSelectionModelListener{
	private WACSelectionModel	wacSelectionModel;

	/**
	 * A zero-length selection at the element's start offset moves the caret there and reveals it.
	 */
	private void gotoXmlObject(XMLPartitioner.XmlDocObject o) {
		XMLEditor e = getXMLEditor();
		int offst = o.getOffset();
		e.selectAndReveal(offst, 0);
	}

	protected void createPagesBeforeXMLEditor(){
	}

	protected XMLEditor createXMLEditor(){
		XMLEditor ret = null;
		try {
			ret = new XMLEditor(WACDocumentProvider.instance());
			// Adds the XML editor as a page showing this editor's own input.
			int index = addPage(ret, getEditorInput());
			setPageText(index, "Source");
		} catch (PartInitException e) {
			IWorkbenchPartSite s = getSite();
			Shell sh = s.getShell();

			IStatus sts = e.getStatus();
			ErrorDialog.openError(sh,
			"Error creating nested text editor", null, sts);

		}		
		return ret;
	}
	
	protected void createPagesAfterXMLEditor(){
	}

	public void setInput(IEditorInput i) {
		super.setInput(i);
		// Assumes a file editor input; the cast in getInputFile throws otherwise.
		IFile f = getInputFile();
		wacSelectionModel.setSelectedFile(f);
		String ttl = f.getName();
		setPartName(ttl);
	}
	
	public IFile getInputFile() {
		FileEditorInput fi = (FileEditorInput) getEditorInput();
		IFile ret = fi.getFile();
		return ret;
	}

	public void setSite(IWorkbenchPartSite s) {
		// Stops listening to the model of any earlier site before fetching the model for the new
		// one.
		if (wacSelectionModel != null) {
			wacSelectionModel.removeListener(this);
		}
		super.setSite(s);
		wacSelectionModel = WACSelectionModel.getSelectionModel(this, true);		
	}
	
	public void fileSelected(IFile f) {
		// do nothing
	}

	public void pageSelected(PageItem p) {
		// Null means the selection was cleared; the caret stays where it is.
		if (p != null) {
			gotoXmlObject(p.getPageObject());
		}
	}

	public void actionSelected(ActionItem a) {
		if (a != null) {
			gotoXmlObject(a.getActionObject());
		}
	}

	public void resultSelected(ResultItem r) {
		if (r != null) {
			gotoXmlObject(r.getResultObject());
		}
	}
	
	public void updateSelection(WACSelectionModel m) {
		try {
			XMLEditor e = getXMLEditor();
		
			Point p = e.getSelectedRange();
			// Only a bare caret is mapped; a selection of nonzero length leaves the model
			// unchanged.
			if (p.y != 0) { /* cursor position only */
				return;
			}
			IDocumentExtension3 d = (IDocumentExtension3)e.getDocument();
			// The partitioner registered under this name maps document offsets to XML element
			// positions.
			XMLPartitioner wp = (XMLPartitioner)d.getDocumentPartitioner(".xmlObjPosition");
			XMLPartitioner.XmlDocObject obj = wp.getPosition(p.x);
			// Follows getStartTag from the object at the caret and stops at the first start tag
			// typed as result, action or page, tested in that order. If none matches, the loop
			// ends when getStartTag yields null and the model is untouched.
			while(obj != null) {
				if (obj.isStart()) {
					if (obj.typeEquals(ConfigDocSchemaFactory.resultType)) {
						ResultItem ri = new ResultItem(obj);
						wacSelectionModel.setSelectedResult(ri);
						break;
					}
					if (obj.typeEquals(ConfigDocSchemaFactory.actionType)) {
						ActionItem ai = new ActionItem(obj);
						wacSelectionModel.setSelectedAction(ai);
						break;
					}
					if (obj.typeEquals(ConfigDocSchemaFactory.pageType)) {
						PageItem pi = new PageItem(obj);
						wacSelectionModel.setSelectedPage(pi);
						break;
					}
				}
				
				obj = obj.getStartTag();
			}
		} catch(Throwable t) {
			OXFAppPlugin.log(t, null);
		}
	}
	
	public boolean isUnlinked() {
		return true;
	}
}
