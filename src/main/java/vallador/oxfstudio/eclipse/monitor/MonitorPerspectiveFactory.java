/*
 * Sets up the initial layout of an Eclipse perspective: it enables the navigation and launch
 * action sets and adds show-view shortcuts. It arranges an event view, an expressions view and a
 * browser view around the visible editor area, with a bottom folder holding console, problems and
 * tasks.
 */
package vallador.oxfstudio.eclipse.monitor;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class MonitorPerspectiveFactory implements IPerspectiveFactory {
	
	private static final String STATEMENT_VIEW_ID = "vallador.oxfstudio.eclipse.monitor.statements.DebugStatementView";
	private static final String BROWSER_VIEW_ID = "vallador.oxfstudio.eclipse.monitor.browser.BrowserView";
    private static final String BOTTOM_VIEW_ID = "vallador.oxfstudio.eclipse.monitor.BottomView";
    private static final String EXPRS_VIEW_ID = "vallador.oxfstudio.eclipse.monitor.expressions.ExpressionView";
    
	public void createInitialLayout(IPageLayout layout) {
		layout.addActionSet(
                "org.eclipse.ui.NavigateActionSet");
		layout.setEditorAreaVisible(true);
		
		layout.addShowViewShortcut(STATEMENT_VIEW_ID);
		layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut("org.eclipse.ui.views.ContentOutline");
		
		// EventView fills a strip above the editor area, and it must be added before the
		// expressions view, which uses it as its reference part.
		layout.addView("vallador.oxfstudio.eclipse.monitor.log4j.view.EventView", IPageLayout.TOP, 0.2f, IPageLayout.ID_EDITOR_AREA);
		layout.addView(EXPRS_VIEW_ID, IPageLayout.RIGHT, 0.5f, "vallador.oxfstudio.eclipse.monitor.log4j.view.EventView");
		layout.addView(BROWSER_VIEW_ID, IPageLayout.RIGHT, 0.5625f, IPageLayout.ID_EDITOR_AREA);
		
		IFolderLayout bottom = layout.createFolder(BOTTOM_VIEW_ID, IPageLayout.BOTTOM, 0.8f, IPageLayout.ID_EDITOR_AREA);
		bottom.addView("org.eclipse.ui.console.ConsoleView");
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addView(IPageLayout.ID_TASK_LIST);
		// Bookmarks and properties are not shown at first; their placeholders make them open
		// inside the bottom folder when the user shows them.
		bottom.addPlaceholder(IPageLayout.ID_BOOKMARKS);
		bottom.addPlaceholder(IPageLayout.ID_PROP_SHEET);
		
		// Debug Action Sets
		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
	}
	
}
