package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The Workbench editor input for Eclipse Editor Parts related to 
 * Log4J Log Message documents.
 */

public class LogMessageEditorInput 
	implements IEditorInput
{
	
	/**
	 * The decorated selection provider.
	 */
	
	final IPostSelectionProvider selectionProvider;
	
	/**
	 * Constructor.
	 * 
	 * @param p the decorated selection provider.
	 */
	
	public LogMessageEditorInput(
		IPostSelectionProvider p)
	{
		selectionProvider = p;
	}

	/**
	 * Accessor method for obtaining the decorated selection provider.
	 * 
	 * @return the decorated selection provider.
	 */
	
	IPostSelectionProvider getSelectionProvider() 
	{
		return selectionProvider;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#exists()
	 */
	
	public boolean exists() 
	{
		// This input has no persistent backing; it only wraps a live selection provider.
		return false;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	
	public ImageDescriptor getImageDescriptor() 
	{
		return null;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	
	public String getName() 
	{
		// Uses the same resource string as the message tab label.
		String ret = OXFAppPlugin.getResourceString("LogEvntEdtr.msgTab");
		return ret;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	
	public IPersistableElement getPersistable() 
	{
		return null;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	
	public String getToolTipText() 
	{
		String ret = getName();
		return ret;
	}
	
	/**
	 * @see org.eclipse.ui.IEditorInput#getAdapter(java.lang.Class)
	 */
	
	public Object getAdapter(Class adapter) 
	{
		return null;
	}
	
	/**
	 * (Overrides method in superclass.)
	 */
	
	public boolean equals(Object rhs) 
	{
		// Two inputs are equal when they wrap equal selection providers, so the workbench can find
		// an editor already open on the same provider.
		boolean ret = this == rhs;
		if (!ret) {
			ret = rhs instanceof LogMessageEditorInput;
			if (ret) {
				LogMessageEditorInput rhsItem = (LogMessageEditorInput)rhs;
				ret = selectionProvider.equals(rhsItem.selectionProvider);
			}
		}
		return ret;
	}
	
	/**
	 * (Overrides method in superclass.)
	 */
	
	public int hashCode() 
	{
		// A null provider hashes to 0.
		int ret = selectionProvider == null ? 0 : selectionProvider.hashCode();
		return ret;
	}
	
}
