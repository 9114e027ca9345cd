package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.IXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.editor.MultiPageXMLEditor;
import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;

/**
 * A multi-page editor showing the selected log event's message page, plus an exception tab that
 * exists only while the selected event has exception text.
 */
public class LogEventEditor 
	extends MultiPageXMLEditor
{
	
    public static final String EDITOR_ID = 
        "vallador.oxfstudio.eclipse.monitor.log4j.editors.LogEventEditor";
    
	/**
	 * The document holding the selected event's exception text.
	 */
	private IDocument exceptionDoc;
	
	/**
	 * A flag indicating that the editor is currently removing a page.
	 * This is necessary to suppress the focus being set to children
	 * page editors that do not currently have focus.
	 */
	
	private boolean removingPage;
    
	private ExceptionTabController etc;
	
	/**
	 * Follows the selection provider and adds, removes or activates the exception tab to match the
	 * selected event.
	 */
	private class ExceptionTabController
		implements ISelectionChangedListener
	{
		
		/**
		 * The provider whose selection drives the exception tab.
		 */
        private final IPostSelectionProvider selProvider;
		
		/**
		 * Page index of the exception tab.
		 */
		private int index;
		
		ExceptionTabController(IPostSelectionProvider sp)
		{
			selProvider = sp;
			// Registers first, then applies the current selection, so the tab state is correct
			// before any event arrives.
			selProvider.addPostSelectionChangedListener(this);
			IStructuredSelection ss = 
				(IStructuredSelection)selProvider.getSelection();
			setFromSelection(ss);
		}
		
		void dispose()
		{
			selProvider.removePostSelectionChangedListener(this);
		}
		
		void setFromSelection(IStructuredSelection ss)
		{
			try {
				// One page means only the message page is present. exceptionDoc listens to the
				// same provider and was registered earlier (see createPagesAfterXMLEditor), so it
				// is expected to already hold the new event's text.
				if (getPageCount() == 1 && exceptionDoc.getLength() > 0) {
					IEditorInput in = getEditorInput();
					LogMessageExceptionEditor le = 
						new LogMessageExceptionEditor();
					// The index is remembered so the same page can be removed later.
					index = addPage(le, in);
					String tabNm = 
						OXFAppPlugin.getResourceString("LogEvntEdtr.excptnTab");
					setPageText(index, tabNm);
				} else if (getPageCount() > 1 && exceptionDoc.getLength() == 0) {				
					removePage(index);
				}
				
				if (exceptionDoc.getLength() > 0) {					
					XMLEditor e = getXMLEditor();
					IDocument doc = e.getDocument();
					// Shows whichever document is longer. For example, a 500-character exception
					// against a 200-character message activates the exception tab.
					if (exceptionDoc.getLength() > doc.getLength()) {
						setActivePage(index);
					} else {
						setActive(e);
					}
				}
			} catch (PartInitException e) {
				OXFAppPlugin.log(e, null);
			}
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
		 */
		
		public void selectionChanged(SelectionChangedEvent event)
		{
			IStructuredSelection ss = (IStructuredSelection)event.getSelection();
			setFromSelection(ss);		
		}			
	}
	
	/**
	 * Actively show / set focus to the page respective to the input editor.
	 * 
	 * @param ep The page within the multi-page editor to activate.
	 * @return the page index at which the search stopped. 
	 */
	
	private int setActive(
		IEditorPart ep)
	{
		// Visits page indexes from the last one down to 0.
		int count = getPageCount();
		while (--count >= 0) {			
			IEditorPart test = getEditor(count);
			if (test == ep) {
				setActivePage(count);
			}
		}
		return count;
	}
	
	/* (non-Javadoc)
	 * @see vallador.oxfstudio.eclipse.xml.editor.MultiPageXMLEditor#createPagesAfterXMLEditor()
	 */
	
	protected void createPagesAfterXMLEditor() 
	{
		LogMessageEditorInput in = 
			(LogMessageEditorInput)getEditorInput();
		try {
			LogMessageExceptionDocumentProvider dp = 
				LogMessageExceptionDocumentProvider.instance();
			// connect() creates the exception document and registers it with the selection
			// provider. This must come before the controller below is created.
			dp.connect(in);
			exceptionDoc = dp.getDocument(in);
		} catch (CoreException e) {
			OXFAppPlugin.log(e, null);
		}
		IPostSelectionProvider sp = in.getSelectionProvider();
		// Without the exception document there is no tab to control.
		if (exceptionDoc != null)
			etc = new ExceptionTabController(sp);	
	}
	
	/* (non-Javadoc) 			
	 * @see vallador.oxfstudio.eclipse.xml.editor.MultiPageXMLEditor#createPagesBeforeXMLEditor()
	 */

	protected void createPagesBeforeXMLEditor()
	{
		// Nothing to do.
	}

	/* (non-Javadoc)
	 * @see vallador.oxfstudio.eclipse.xml.editor.MultiPageXMLEditor#createXMLEditor()
	 */
	
	protected XMLEditor createXMLEditor()
	{
		XMLEditor ret = null;
		try {
			IXMLDocumentProvider prvdr = 
				LogMessageXMLDocumentProvider.instance();
			LogMessageXMLConfiguration cfg = new LogMessageXMLConfiguration();
			ret = new XMLEditor(prvdr, cfg);
			IEditorInput in = getEditorInput();
			// Pages before this one would come from createPagesBeforeXMLEditor(), which adds none.
			int index = addPage(ret, in);
			String tabNm = OXFAppPlugin.getResourceString("LogEvntEdtr.msgTab");
			setPageText(index, tabNm);
		} catch (PartInitException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.MultiPageEditorPart#dispose()
	 */
	
	public void dispose()
	{
		super.dispose();
		// Unregisters the controller from the selection provider and releases the connection to
		// the exception document; neither exists when the pages were not created.
		if (etc != null)
			etc.dispose();
		if (exceptionDoc != null)
			LogMessageExceptionDocumentProvider.instance().disconnect(getEditorInput());
	}
	
	/**
	 * (Overrides method in superclass.)
	 * 
	 * Does nothing; the pages are read only.
	 */
	
	public void doSave(IProgressMonitor pm)
	{
		// Do nothing; leaf editors are read only.
	}
	
	/**
	 * (Overrides method in superclass.)
	 * 
	 * Does nothing; the pages are read only.
	 */
	
	public void doSaveAs()
	{
		// Do nothing; leaf editors are read only.
	}
	
	/**
	 * (Overrides method in superclass.) 
	 * 
	 * This should always return false because leaf editors are read only.
	 */
	
	public boolean isSaveAsAllowed()
	{
		return false;
	}
	
	/**
	 * (Overrides method in superclass.)  
	 * 
	 * The super method is overridden here simply to notify this object
	 * that it has commenced its removal of pages.  When doing so, it 
	 * does not want to set focus on sub pages.
	 */
	
	public void removePage(int i) 
	{
		try {
			// Cleared in finally, so a failed removal does not leave focus changes suppressed.
			removingPage = true;
			super.removePage(i);
		} finally {
			removingPage = false;
		}		
	}
	
	/**
	 * (Overrides method in superclass.)
	 */
	
	public void setFocus()
	{
		// Ignored while a page is being removed, so focus is not handed to a page that did not
		// have it.
		if (!removingPage) {
			super.setFocus();
		}		
	}

}
