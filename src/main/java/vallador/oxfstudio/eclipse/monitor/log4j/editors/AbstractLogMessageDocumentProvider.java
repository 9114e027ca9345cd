/*
 * Supplies read-only documents for a LogMessageEditorInput. createDocument builds a document
 * through doCreateDocument, fills it from the input's current selection and subscribes it to later
 * post-selection changes. disposeElementInfo unsubscribes that same document. Saving does nothing,
 * and no annotation model is supplied.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

abstract class AbstractLogMessageDocumentProvider 
    extends AbstractDocumentProvider
{

    /**
     * Each call must return a new document, because createDocument subscribes every returned
     * document to the selection provider.
     */
    abstract AbstractLogMessageDocument doCreateDocument();
    
    public void setCanSaveDocument(Object obj) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#doSaveDocument(org.eclipse.core.runtime.IProgressMonitor, java.lang.Object, org.eclipse.jface.text.IDocument, boolean)
     */
    protected void doSaveDocument(IProgressMonitor pm, Object obj, IDocument d, 
            boolean overwrite) 
            {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#getOperationRunner(org.eclipse.core.runtime.IProgressMonitor)
     */
    
    protected IRunnableContext getOperationRunner(IProgressMonitor pm) {
        return null;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createElementInfo(java.lang.Object)
     */
    
    protected ElementInfo createElementInfo(Object obj) {
        // Building the element info is what creates and subscribes the document, so connecting an
        // input starts selection tracking.
        ElementInfo ret = new ROElementInfo(obj);
        return ret;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#disposeElementInfo(java.lang.Object, org.eclipse.ui.texteditor.AbstractDocumentProvider.ElementInfo)
     */
    
    protected void disposeElementInfo(Object obj, ElementInfo inf) {
        // This undoes what createDocument did, with the same casts on the input and the document.
        // Removing the listener stops a disposed document from being refilled by later selections.
        IPostSelectionProvider sprov = ((LogMessageEditorInput)obj).getSelectionProvider();
        sprov.removePostSelectionChangedListener((AbstractLogMessageDocument)inf.fDocument);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createDocument(java.lang.Object)
     */
    
    protected final IDocument createDocument(Object obj) {
        IPostSelectionProvider sprov = ((LogMessageEditorInput)obj).getSelectionProvider();
        IStructuredSelection ss = (IStructuredSelection)sprov.getSelection();
        AbstractLogMessageDocument ret = doCreateDocument();
        // Filling before subscribing gives the document the current selection's content even if no
        // further selection event arrives.
        ret.setFromSelection(ss);
        sprov.addPostSelectionChangedListener(ret);
        return ret;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createAnnotationModel(java.lang.Object)
     */
    
    public IAnnotationModel createAnnotationModel(Object obj) {
        return null;
    }
    
    protected class ROElementInfo 
        extends ElementInfo 
    {

        ROElementInfo(Object obj) 
        {
            // createDocument runs before the base ElementInfo is built, so fDocument holds the
            // subscribed document that disposeElementInfo later unsubscribes.
            super(createDocument(obj), createAnnotationModel(obj));
        }
        
        /* (non-Javadoc)
         * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
         */
        
        public void documentChanged(DocumentEvent event) {
            // Do Nothing; Document is read only.
        }
        
    }

}
