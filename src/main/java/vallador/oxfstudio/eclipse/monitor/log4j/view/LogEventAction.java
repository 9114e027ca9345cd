/*
 * Base for actions on an EventView: the view's viewer becomes the selection provider, so
 * subclasses hear of its selection changes, and the view stays reachable through getView.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import org.eclipse.ui.actions.SelectionProviderAction;

abstract class LogEventAction extends SelectionProviderAction {
  private final EventView view;

  protected LogEventAction(EventView view,
                           String label) {
    super(view.getViewer(),label);
    this.view = view;
  }

  public EventView getView() {
    return view;
  }
}
