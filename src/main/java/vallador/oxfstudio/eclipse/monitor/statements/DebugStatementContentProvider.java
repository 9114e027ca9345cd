/*
 * Feeds debug statements to table viewers, with all providers sharing one state. The statements
 * live in a TreeSet of per-file lists, ordered by the file of each list's first statement. The set
 * is held through a weak reference, so every provider created while one still holds it reuses it.
 * When the first viewer attaches, a resource visitor walks the whole workspace, the set is
 * flattened into the shared elements array and the visitor is registered as a workspace change
 * listener. Viewers are tracked in a static list, and the listener is removed when the last one is
 * disposed.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class DebugStatementContentProvider implements IStructuredContentProvider {
	/**
	 * Orders lists by the file of their first statement; an empty list sorts as "", so two empty
	 * lists count as the same element.
	 */
	private static class DebugStatementListComparator implements Comparator {
		DebugStatementListComparator() {
		}
		
		public int compare(final Object lhs, final Object rhs) {
			final ArrayList lhsItem= (ArrayList) lhs;
			final ArrayList rhsItem= (ArrayList) rhs;
			final DebugStatement lhsDbgStatement= (lhsItem.size() == 0 ? null : (DebugStatement) lhsItem.get(0));
			final DebugStatement rhsDbgStatement= (rhsItem.size() == 0 ? null : (DebugStatement) rhsItem.get(0));
			final String lhsName= (lhsDbgStatement == null ? "" : lhsDbgStatement.file.toString());
			final String rhsName= (rhsDbgStatement == null ? "" : rhsDbgStatement.file.toString());
			final int ret= lhsName.compareTo(rhsName);
			return ret;
		}
	}

	/**
	 * One visitor, shared by all providers, both scans the workspace and listens for resource
	 * changes.
	 */
	private static final XPLVisitor resourceVisitor= new XPLVisitor();
	private static final Comparator debugStatementListComparator= new DebugStatementListComparator();
	/**
	 * Lets the shared set be collected once no provider holds it strongly.
	 */
	private static WeakReference debugStatementsWeakRef;
	/**
	 * Viewers currently attached; when its size is zero, inputChanged rescans the workspace and
	 * dispose drops the listener.
	 */
	static final ArrayList viewers= new ArrayList();
	/**
	 * A snapshot shared by every viewer, taken when the first viewer attaches and after each change.
	 */
	static Object [] elements;

	/**
	 * Flattens in set order: files sorted by path, and each file's statements in list order.
	 */
	static Object [] toArray(final SortedSet set) {
		final ArrayList allStatements= new ArrayList();
		final Iterator iter= set.iterator();
		while (iter.hasNext()) {
			ArrayList statements= (ArrayList) iter.next();
			allStatements.addAll(statements);
		}
		final Object [] ret= allStatements.toArray();
		return ret;
	}
	
	/**
	 * When the shared set is gone, returns a new empty TreeSet with no comparator that is not
	 * stored, so nothing added to it reaches the providers.
	 */
	static SortedSet getDebugStatements(){
		SortedSet ret= null;
		if (debugStatementsWeakRef != null) {
			ret= (SortedSet) debugStatementsWeakRef.get();
		}
		if (ret == null) {
			ret= new TreeSet();
		}
		return ret;
	}
	
	private final IWorkspace workSpace= ResourcesPlugin.getWorkspace();
	private Viewer viewer;
	private final TreeSet debugStatements;
	
	DebugStatementContentProvider() {
		// Reuses the live shared set if one exists, so every provider sees the same statements.
		final TreeSet temp= (debugStatementsWeakRef == null ? null : (TreeSet) debugStatementsWeakRef.get());
		if (temp == null) {
			this.debugStatements= new TreeSet(DebugStatementContentProvider.debugStatementListComparator);
			DebugStatementContentProvider.debugStatementsWeakRef= new WeakReference(this.debugStatements);
		}
		else {
			this.debugStatements= temp;
		}
	}

	public void dispose() {
		DebugStatementContentProvider.viewers.remove(this.viewer);
		// The listener stays registered while any viewer remains.
		if (DebugStatementContentProvider.viewers.size() == 0) {
			this.workSpace.removeResourceChangeListener(DebugStatementContentProvider.resourceVisitor);
		}
	}

	public Object [] getElements(final Object element) {
		// Ignores the input element; before the first scan the snapshot is null and an empty array
		// is returned.
		final Object [] ret= (DebugStatementContentProvider.elements == null ? new Object [0] : DebugStatementContentProvider.elements);
		return ret;
	}

	public void inputChanged(final Viewer newViewer, final Object oldInput, final Object newInput) {
		// The snapshot is taken after the scan so it holds what the scan found, and the listener
		// is added only then.
		if (DebugStatementContentProvider.viewers.size() == 0 && newViewer != null) {
			final IWorkspaceRoot root= this.workSpace.getRoot();
			try {
				root.accept(DebugStatementContentProvider.resourceVisitor, IResource.NONE);
			}
			catch (final CoreException e) {
				OXFAppPlugin.log(e, null);
			}
			DebugStatementContentProvider.elements= DebugStatementContentProvider.toArray(this.debugStatements);
			this.workSpace.addResourceChangeListener(DebugStatementContentProvider.resourceVisitor);
		}
		// Re-attaching moves this provider's entry from the old viewer to the new one.
		if (this.viewer != null) {
			DebugStatementContentProvider.viewers.remove(this.viewer);
		}
		this.viewer= newViewer;
		if (this.viewer != null) {
			DebugStatementContentProvider.viewers.add(this.viewer);
		}
	}
}
