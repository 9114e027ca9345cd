/*
 * Selection provider for a multi-page editor that forwards listener registration to a single inner
 * provider, which setSelectionProvider sets. It keeps its own lists of plain and post-selection
 * listeners. When the inner provider is replaced, it detaches every listener from the old provider
 * and attaches it to the new one. Post-selection listeners are forwarded only when the provider is
 * an IPostSelectionProvider.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.MultiPageSelectionProvider;

public class MultiPageEditorSelectionProvider2
	extends MultiPageSelectionProvider
	implements IPostSelectionProvider
{
	private ISelectionProvider selectionProvider;
	/**
	 * These lists hold every listener added and not yet removed, even while no inner provider is
	 * set, so a later setSelectionProvider can attach them.
	 */
	private final ArrayList
		selListeners = new ArrayList(1),
		postSelListeners = new ArrayList(1);

	public MultiPageEditorSelectionProvider2(MultiPageEditorPart p) {
		super(p);
	}

	public void setSelectionProvider(ISelectionProvider p) {

		// Listeners are detached from the old provider first, so its events stop reaching
		// listeners that now follow the new one.
		if (this.selectionProvider != null) {

			for(Iterator i = selListeners.iterator(); i.hasNext(); ) {
				ISelectionChangedListener l = (ISelectionChangedListener) i.next();
				selectionProvider.removeSelectionChangedListener(l);
			}

			if (selectionProvider instanceof IPostSelectionProvider) {
				for(Iterator i = postSelListeners.iterator(); i.hasNext(); ) {
					ISelectionChangedListener l = (ISelectionChangedListener) i.next();
					((IPostSelectionProvider)selectionProvider).removePostSelectionChangedListener(l);
				}
			}
		}

		// p is used directly by the loop below, so it must not be null while plain listeners are
		// registered.
		selectionProvider = p;

		for(Iterator i = selListeners.iterator(); i.hasNext(); ) {
			ISelectionChangedListener l = (ISelectionChangedListener) i.next();
			selectionProvider.addSelectionChangedListener(l);
		}

		if (selectionProvider instanceof IPostSelectionProvider) {
			for(Iterator i = postSelListeners.iterator(); i.hasNext(); ) {
				ISelectionChangedListener l = (ISelectionChangedListener) i.next();
				((IPostSelectionProvider)selectionProvider).addPostSelectionChangedListener(l);
			}
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener l) {
		// The listener is recorded here and forwarded at once if a provider is set; otherwise it
		// is attached on the next setSelectionProvider.
		selListeners.add(l);
		if (selectionProvider != null)
			selectionProvider.addSelectionChangedListener(l);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener l) {
		selListeners.remove(l);
		if (selectionProvider != null)
			selectionProvider.removeSelectionChangedListener(l);
	}

	public void addPostSelectionChangedListener(ISelectionChangedListener l) {
		postSelListeners.add(l);
		if (selectionProvider instanceof IPostSelectionProvider)
			((IPostSelectionProvider)selectionProvider).addPostSelectionChangedListener(l);
	}

	public void removePostSelectionChangedListener(ISelectionChangedListener l) {
		postSelListeners.remove(l);
		if (selectionProvider instanceof IPostSelectionProvider)
			((IPostSelectionProvider)selectionProvider).removePostSelectionChangedListener(l);
	}

	/**
	 * This does nothing on purpose: listeners sit on the inner provider and hear its events
	 * directly.
	 */
	public void fireSelectionChanged(SelectionChangedEvent e) {
	}
}
