/*
 * Holds text that is refilled from a structured selection. As a selection listener, each incoming
 * event's selection is cast and passed to the subclass's setFromSelection, so the text always
 * follows the latest selection.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.xml.util.PartiallySynchronizedDocument;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

abstract class AbstractLogMessageDocument 
    extends PartiallySynchronizedDocument 
    implements ISelectionChangedListener
{

    /**
     * Fills this document from the given selection.
     */
    
    abstract void setFromSelection(IStructuredSelection ss);
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    
    public final void selectionChanged(SelectionChangedEvent event) 
    {
        // The cast expects every event to carry a structured selection; any other kind throws
        // ClassCastException here.
        setFromSelection((IStructuredSelection)event.getSelection());
    }

}
