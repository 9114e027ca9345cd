/*
 * Base for actions that act on the selection of a debug statement view and keep a reference back
 * to that view.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.ui.actions.SelectionProviderAction;

abstract class DebugStatementAction extends SelectionProviderAction {
	private final DebugStatementView view;

	protected DebugStatementAction(final DebugStatementView v, final String label) {
		// The view's viewer becomes the selection provider whose changes this action follows.
		super(v.getViewer(), label);
		this.view= v;
	}

	public DebugStatementView getView() {
		return this.view;
	}
}
