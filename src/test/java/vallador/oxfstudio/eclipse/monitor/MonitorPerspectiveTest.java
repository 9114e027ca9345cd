/*
 * Checks that switching the active page to the monitor perspective shows the editor area and the
 * expected views, offers the debug-statement view as a shortcut, and places the event, expression
 * and browser views relative to one another by screen position. The test pumps the display for a
 * second so the layout settles, and reads private controls of the browser and expression views
 * through reflection. The finally block restores the previous perspective and closes the monitor
 * perspective even when an assertion fails.
 */
package vallador.oxfstudio.eclipse.monitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.jface.viewers.TreeViewer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import vallador.oxfstudio.eclipse.monitor.browser.BrowserView;
import vallador.oxfstudio.eclipse.monitor.log4j.view.EventView;

public class MonitorPerspectiveTest {
	/**
	 * Screen coordinates of the control's top-left corner, so that controls in different parts of
	 * the window can be compared.
	 */
	private static Point at(Control c) {
		return c.toDisplay(0, 0);
	}

	@Test
	public void opensWithItsLayout() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IPerspectiveDescriptor before = page.getPerspective();
		IPerspectiveDescriptor monitor = PlatformUI.getWorkbench().getPerspectiveRegistry()
			.findPerspectiveWithId("vallador.oxfstudio.eclipse.monitor.MonitorPerspectiveFactory");
		page.setPerspective(monitor);
		try {
			// Dispatching UI events for a second lets the perspective create and lay out its views
			// before any position is read.
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
				Display.getCurrent().readAndDispatch();
			assertTrue(page.isEditorAreaVisible());
			String[] views = {EventView.VIEW_ID, "vallador.oxfstudio.eclipse.monitor.expressions.ExpressionView",
				"vallador.oxfstudio.eclipse.monitor.browser.BrowserView", "org.eclipse.ui.console.ConsoleView",
				IPageLayout.ID_PROBLEM_VIEW, IPageLayout.ID_TASK_LIST};
			for (int i = 0; i < views.length; i++)
				assertNotNull(views[i], page.findViewReference(views[i]));
			assertTrue(Arrays.asList(page.getShowViewShortcuts()).contains("vallador.oxfstudio.eclipse.monitor.statements.DebugStatementView"));
			Point events = at(((EventView) page.findView(EventView.VIEW_ID)).getViewer().getControl());
			IViewPart browserView = page.findView("vallador.oxfstudio.eclipse.monitor.browser.BrowserView");
			// The browser view keeps its widget in a private field, so it is read through
			// reflection.
			Field browserField = BrowserView.class.getDeclaredField("browser");
			browserField.setAccessible(true);
			Point browser = at((Control) browserField.get(browserView));
			IViewPart exprsView = page.findView("vallador.oxfstudio.eclipse.monitor.expressions.ExpressionView");
			Field tree = exprsView.getClass().getDeclaredField("treeView");
			tree.setAccessible(true);
			Point exprs = at(((TreeViewer) tree.get(exprsView)).getControl());
			// events above the editor area with the expressions right of them, the browser right of the editor area
			assertTrue(browser.y > events.y && browser.x > events.x);
			assertTrue(exprs.x > events.x && exprs.y < browser.y);
		} finally {
			// Switching back before closing leaves the page as the next test expects to find it.
			page.setPerspective(before);
			page.closePerspective(monitor, false, false);
		}
	}
}
