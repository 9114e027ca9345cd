package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;

final class LogMessageExceptionEditor 
	extends TextEditor 
{
	
    private boolean disposed = false;
    
	/**
	 * Constructor.
	 */
	
	LogMessageExceptionEditor()
	{
		// All exception editors share the single provider instance.
		IDocumentProvider dp = LogMessageExceptionDocumentProvider.instance();
		setDocumentProvider(dp);
	}
	
	boolean isDisposed()
    {
        return disposed;
    }
	
	/**
	 * Determine whether the displayed document is empty.
	 * 
	 * @return <code>true</code> if the document has no content.
	 */
	
	boolean isEmpty()
	{
		boolean ret;
		int len = getDocLength();
		if (len == 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Length of the displayed document, or 0 if there is none.
	 */
	
	int getDocLength()
	{
		IDocumentProvider dp = getDocumentProvider();
		IEditorInput in = getEditorInput();
		// With no provider or no input yet, the length is 0.
		IDocument doc = dp == null || in == null ? null : dp.getDocument(in);
		int ret = doc == null ? 0: doc.getLength();
		return ret;
	}
	
	public void dispose()
    {
        // Makes dispose idempotent, so super.dispose() runs at most once even when called
        // repeatedly.
        if (!disposed) {
            super.dispose();
            disposed = true;
        }
    }
	
}
