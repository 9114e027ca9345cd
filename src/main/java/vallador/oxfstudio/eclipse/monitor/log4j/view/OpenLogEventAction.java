/*
 * Opens the selected log event in the log event editor, using an input built from the view's table
 * viewer; the action is enabled only while exactly one row is selected.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogEventEditor;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogMessageEditorInput;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;

class OpenLogEventAction extends LogEventAction {
  public OpenLogEventAction(EventView view) {
    super(view,OXFAppPlugin.getResourceString("LogEvents.action.label.open"));
    // Stays disabled until a selection change reports a single row.
    setEnabled(false);
    ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/search_goto.gif");
    setImageDescriptor(idesc);
  }

  public void run() {
    EventView view = getView();
    TableViewer viewer = view.getViewer();
    // The editor input is built from the viewer itself rather than from the selected row.
    LogMessageEditorInput einput = new LogMessageEditorInput(viewer);
    IWorkbenchPartSite site = view.getSite();
    IWorkbenchPage page = site.getPage();
    try {
      page.openEditor(einput,LogEventEditor.EDITOR_ID);
    }
    catch(PartInitException e) {
      // A failure to open the editor is passed to OXFAppPlugin.log and not rethrown.
      OXFAppPlugin.log(e,null);
    }
  }

  public void selectionChanged(IStructuredSelection sel) {
    int size = sel.size();
    setEnabled(size == 1);
  }
}
