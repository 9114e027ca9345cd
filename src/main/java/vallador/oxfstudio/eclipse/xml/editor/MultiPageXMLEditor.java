/*
 * Abstract multi-page editor built around one XMLEditor page. Subclasses add pages through three
 * hooks, which createPages calls in a fixed order: before, the XML editor itself, then after. Once
 * the XML editor exists, its site's selection provider becomes the inner provider of
 * selectionProvider, which init already installed on this editor's site. Saving, marker navigation
 * and the XMLEditor adapter all go to that inner editor. A workspace listener registered in the
 * constructor closes the editor when its project is about to close.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.texteditor.IDocumentProvider;

public abstract class MultiPageXMLEditor
	extends MultiPageEditorPart
	implements IResourceChangeListener,
			   IGotoMarker
{


	/**
	 * This page site reports the outer editor's contributor, and createSite builds one for every
	 * page, so all pages share one MultiPageXMLEditorContributor.
	 */
	private static class MultiPageXMLEditorSite extends MultiPageEditorSite {

		public MultiPageXMLEditorSite(MultiPageEditorPart multiPageEditor, IEditorPart pageEditor) {
			super(multiPageEditor, pageEditor);
		}

		public IEditorActionBarContributor getActionBarContributor() {
			MultiPageXMLEditor edtr = (MultiPageXMLEditor) getMultiPageEditor();
			MultiPageXMLEditorContributor ret = edtr.getContributor();
			return ret;
		}
	}

	/**
	 * Created with the editor and given to the site in init, before any page exists; its inner
	 * provider arrives later in createPages.
	 */
	final MultiPageEditorSelectionProvider2 selectionProvider = new MultiPageEditorSelectionProvider2(this);

	private XMLEditor editor;

	public MultiPageXMLEditor() {
		super();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * Activates the page whose editor is ep, scanning from the last page down to page 0.
	 */
	private int setActive(IEditorPart ep) {
		int count = getPageCount();
		while (--count >= 0) {
			IEditorPart test = getEditor(count);
			if (test == ep)
				setActivePage(count);
		}
		return count;
	}

	protected abstract void createPagesBeforeXMLEditor();
	protected abstract XMLEditor createXMLEditor();
	protected abstract void createPagesAfterXMLEditor();

	protected IEditorSite createSite(IEditorPart edtr) {
		IEditorSite ret = new MultiPageXMLEditorSite(this, edtr);
		return ret;
	}

	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
	}

	/**
	 * The order is fixed here: editor has to be assigned before its site is read below.
	 */
	protected final void createPages() {
		createPagesBeforeXMLEditor();
		editor = createXMLEditor();
		createPagesAfterXMLEditor();

		IWorkbenchSite s = editor.getSite();
		ISelectionProvider p = s.getSelectionProvider();
		selectionProvider.setSelectionProvider(p);
	}

	public void dispose() {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		// Removes the workspace listener that the constructor added.
		ws.removeResourceChangeListener(this);

		// discard unsaved changes in the shared document
		IDocumentProvider p = editor.getDocumentProvider();
		// resetDocument reloads the provider's document from its input, so unsaved edits are not
		// kept in the provider after this editor closes.
		if (editor.isDirty()) {

			IEditorInput ie = editor.getEditorInput();
			try {
				p.resetDocument(ie);
			} catch(CoreException e) {
				OXFAppPlugin.log(e, null);
			}
		}

		super.dispose();
	}

	public void doSave(IProgressMonitor m) {
		editor.doSave(m);
	}

	public void doSaveAs() {
		editor.doSaveAs();
		String ttl = editor.getTitle();
		// Page 0 receives the new title, so the XML editor is expected to be the first page;
		// setInput then points this editor at the new input.
		setPageText(0, ttl);
		IEditorInput in = editor.getEditorInput();
		setInput(in);
	}

	public void setSite(IWorkbenchPartSite s) {
		super.setSite(s);
	}

	public void gotoMarker(IMarker marker) {
		// The XML page is brought forward before IDE.gotoMarker moves its caret, so the marker's
		// location is shown.
		setActive(editor);
		IDE.gotoMarker(editor, marker);
	}

	public void init(IEditorSite s, IEditorInput i) {
		setSite(s);
		setInput(i);
		// Installing selectionProvider here gives the workbench a provider at once, even though
		// its inner provider is set only when the pages are created.
		s.setSelectionProvider(selectionProvider);
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	public void resourceChanged(final IResourceChangeEvent event) {

		// Only PRE_CLOSE is handled, and the work is posted with asyncExec so that it runs on the
		// UI thread.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {

					IWorkbenchPartSite site = getSite();
					IWorkbenchWindow win = site.getWorkbenchWindow();
					IWorkbenchPage[] pages = win.getPages();

					for(int i = 0; i < pages.length; i++) {

						// The input is cast to FileEditorInput. The editor is closed in each page
						// of the window when its file's project is the resource being closed, and
						// true asks to save pending changes.
						FileEditorInput in = (FileEditorInput) editor.getEditorInput();
						IFile fil = in.getFile();
						IProject prj = fil.getProject();
						IResource res = event.getResource();

						if (prj.equals(res)) {
							IWorkbenchPage p = pages[i];
							IEditorPart ep = p.findEditor(in);
							p.closeEditor(ep, true);
						}
					}
				}
			});
		}
	}

	public IEditorPart getActiveEditor() {
		return super.getActiveEditor();
	}

	public MultiPageXMLEditorContributor getContributor() {
		IEditorSite site = getEditorSite();
		// The cast holds only when this editor's contributor is a MultiPageXMLEditorContributor.
		MultiPageXMLEditorContributor ret = (MultiPageXMLEditorContributor) site.getActionBarContributor();
		return ret;
	}

	public XMLEditor getXMLEditor() {
		return editor;
	}

    public Object getAdapter(Class adptr) {

    	// Asking for the XMLEditor adapter returns the inner editor.
    	Object ret = XMLEditor.class == adptr ? editor : super.getAdapter(adptr);
		return ret;
    }
}
