/*
 * Drives the Event view end to end in a running workbench. Most tests write a log4j.xml into a new
 * workspace project, open the view and send events from a separate log4j Hierarchy through a
 * SocketAppender or SocketHubAppender, then wait on the UI thread for table rows. Helpers build
 * the XML, pick free ports, spin the SWT event loop and search menus, toolbars and widget trees by
 * text or type. Appenders given to sender(), the project, editors and the view are torn down after
 * each test.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.net.SocketHubAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.RootLogger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import vallador.oxfstudio.eclipse.monitor.browser.BrowserController;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogEventEditor;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;
import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

/**
 * Events sent by log4j 1.2 socket appenders of another logger hierarchy (as from another JVM)
 * through the log4j.xml of a workspace project into the Event view, and what the view does with
 * them.
 */
public class EventViewTest {
	/**
	 * Messages on this logger carry a pipeline location line, which the view parses into the
	 * pipeline columns; EventRulesTest uses it too.
	 */
	static final String DEBUG_LOGGER = "org.vallador.oxf.processor.DebugProcessor";

	private IProject project;
	private EventView view;
	/**
	 * Appenders registered by sender(); tearDown closes each one before deleting the project.
	 */
	private final List closeables = new ArrayList();

	@After
	public void tearDown() throws Exception {
		for (int i = 0; i < closeables.size(); i++)
			((org.apache.log4j.Appender)closeables.get(i)).close();
		if (project != null)
			project.delete(true, null);
		// Editors are closed without saving, so an event editor opened by a test does not stay
		// open.
		page().closeAllEditors(false);
		if (view != null)
			page().hideView(view);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Binding port 0 lets the operating system choose an unused port; the socket is closed on
	 * return so the view or a hub can bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/**
	 * The params are wrapped in the only appender of the configuration, named socket.
	 */
	static String log4jXml(String appenderClass, String params) {
		return "<?xml version=\"1.0\"?>\n<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">\n"
			+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
			+ "  <appender name=\"socket\" class=\"" + appenderClass + "\">" + params + "</appender>\n"
			+ "</log4j:configuration>\n";
	}

	static String param(String name, Object value) {
		return "<param name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	/**
	 * Creates and opens the project, then writes log4j.xml at its root in UTF-8; callers delete
	 * the project afterwards, as tearDown does.
	 */
	static IProject project(String name, String log4jXml) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		p.create(null);
		p.open(null);
		p.getFile("log4j.xml").create(new ByteArrayInputStream(log4jXml.getBytes("UTF-8")), true, null);
		return p;
	}

	/**
	 * Runs the SWT event loop for ms milliseconds so asynchronous UI updates can happen, sleeping
	 * 10 ms whenever no event is pending. Display.getCurrent() is null off the UI thread, so this
	 * must be called from it.
	 */
	static void spin(long ms) {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!d.readAndDispatch())
				try { Thread.sleep(10); } catch (InterruptedException e) { }
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, for exactly n rows, then asserts the
	 * count so a timeout fails showing the real number.
	 */
	private Table waitRows(int n) {
		Table t = view.getViewer().getTable();
		for (int i = 0; i < 100 && t.getItemCount() != n; i++)
			spin(100);
		assertEquals(n, t.getItemCount());
		return t;
	}

	private LoggingEvent row(int i) {
		// Each table item's data is a LoggingEventRef wrapping the displayed event.
		return ((LoggingEventRef)view.getViewer().getTable().getItem(i).getData()).getEvent();
	}

	/** The other JVM's side: its own logger hierarchy sending through the appender. */
	private Logger sender(String name, org.apache.log4j.Appender a) {
		// Registered before use so tearDown closes the appender even if the test fails later.
		closeables.add(a);
		// A fresh Hierarchy with its root at ALL keeps these events out of the default log4j
		// hierarchy and lets every level through.
		Logger l = new Hierarchy(new RootLogger(Level.ALL)).getLogger(name);
		l.addAppender(a);
		return l;
	}

	private void openView() throws Exception {
		view = (EventView)page().showView(EventView.VIEW_ID);
		// Clear drops rows left by earlier tests, and waiting for zero rows ensures the clear has
		// reached the table before events are sent.
		find(view.getViewSite().getActionBars().getToolBarManager(), "Clear").run();
		waitRows(0);
	}

	/**
	 * Depth-first search of the contribution items, descending into submenus, for the first action
	 * whose text equals text; returns null when none matches.
	 */
	private static IAction find(IContributionManager m, String text) {
		IContributionItem[] items = m.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ActionContributionItem
				&& text.equals(((ActionContributionItem)items[i]).getAction().getText()))
				return ((ActionContributionItem)items[i]).getAction();
			if (items[i] instanceof IMenuManager) {
				IAction a = find((IMenuManager)items[i], text);
				if (a != null)
					return a;
			}
		}
		return null;
	}

	/**
	 * Adds every descendant of c that is an instance of type, each parent before its children, in
	 * widget order; filterLevel relies on this order following the column order.
	 */
	private static void collect(Composite c, Class type, List into) {
		Control[] kids = c.getChildren();
		for (int i = 0; i < kids.length; i++) {
			if (type.isInstance(kids[i]))
				into.add(kids[i]);
			if (kids[i] instanceof Composite)
				collect((Composite)kids[i], type, into);
		}
	}

	private Logger socketSender() throws Exception {
		int port = freePort();
		// The project's log4j.xml names a SocketAppender to localhost on a free port, which is
		// where the view is expected to listen. The test-side appender connects to that port with
		// location info on, so the Java file column can show EventViewTest.java.
		project = project("eventsSocket", log4jXml("org.apache.log4j.net.SocketAppender",
			param("RemoteHost", "localhost") + param("Port", port)));
		openView();
		SocketAppender sa = new SocketAppender("localhost", port);
		sa.setLocationInfo(true);
		return sender("org.vallador.test", sa);
	}

	@Test
	public void socketAppenderEventsFillTheTable() throws Exception {
		Logger l = socketSender();
		// The debug sender shares the first appender, so its event uses the same connection and
		// arrives third.
		Logger dbg = sender(DEBUG_LOGGER, (org.apache.log4j.Appender)closeables.get(0));
		l.info("hello");
		l.warn("careful", new IllegalStateException("boom"));
		dbg.debug("Output\noxf:/pipelines/main.xpl, line 12, column 5\n<root/>");
		waitRows(3);
		LoggingEvent info = row(0), warn = row(1), debug = row(2);
		assertEquals("hello", EventColumn.MESSAGE.getText(info));
		// The remote endpoint column shows the sender's host and port, which begins with
		// localhost: here.
		assertTrue(EventColumn.REMOTE_ENDPOINT.getText(info).startsWith("localhost:"));
		assertEquals("EventViewTest.java", EventColumn.JAVA_FILE.getText(info));
		assertTrue(EventColumn.THROWABLE.getText(warn).indexOf("boom") >= 0);
		assertEquals("main.xpl", EventColumn.PIPELINE_RESOURCE.getText(debug));
		assertEquals("/pipelines/", EventColumn.PIPELINE_FOLDER.getText(debug));
		assertEquals("12", EventColumn.PIPELINE_LINE.getText(debug));
	}

	@Test
	public void socketHubAppenderEventsFillTheTable() throws Exception {
		int port = freePort();
		SocketHubAppender hub = new SocketHubAppender(port);
		Logger l = sender("org.vallador.hub", hub);
		project = project("eventsHub", log4jXml("org.apache.log4j.net.SocketHubAppender", param("Port", port)));
		openView();
		Table t = view.getViewer().getTable();
		// the hub drops events until the receiver has connected
		for (int i = 0; i < 50 && t.getItemCount() == 0; i++) {
			// Sent again each round, every 200 ms for up to 50 rounds, because an event sent
			// before the view connects is lost.
			l.error("via hub");
			spin(200);
		}
		assertTrue(t.getItemCount() > 0);
		assertEquals("via hub", EventColumn.MESSAGE.getText(row(0)));
	}

	@Test
	public void columnsHideShowAndHeadersSort() throws Exception {
		Logger l = socketSender();
		l.warn("first");
		l.info("second");
		Table t = waitRows(2);
		IMenuManager menu = view.getViewSite().getActionBars().getMenuManager();
		// The view menu holds one checkable action per column, named by its header. Unchecking and
		// running it removes LOGGER from position 1, and checking it again puts it back there.
		IAction logger = find(menu, EventColumn.LOGGER.header);
		logger.setChecked(false);
		logger.run();
		assertFalse(EventColumn.LOGGER.header.equals(t.getColumn(1).getText()));
		logger.setChecked(true);
		logger.run();
		assertEquals(EventColumn.LOGGER.header, t.getColumn(1).getText());

		// ID is the default top priority: its header reverses it, then LEVEL's header sorts by level
		t.getColumn(0).notifyListeners(SWT.Selection, new Event());
		// Clicking the header of the current top priority reverses it, so the later event comes
		// first.
		assertEquals("second", EventColumn.MESSAGE.getText(row(0)));
		// Clicking a header that is not top priority makes it top priority in ascending order, so
		// INFO comes first; a second click reverses it.
		t.getColumn(2).notifyListeners(SWT.Selection, new Event());
		assertEquals(Level.INFO, row(0).getLevel());
		t.getColumn(2).notifyListeners(SWT.Selection, new Event());
		assertEquals(Level.WARN, row(0).getLevel());
		t.getColumn(0).notifyListeners(SWT.Selection, new Event());
		// Back on ID, which starts ascending again, so the first event leads.
		assertEquals("first", EventColumn.MESSAGE.getText(row(0)));
	}

	/** Sets the LEVEL row of the open Filters dialog, presses OK and tells whether it closed. */
	private boolean filterLevel(final int type, final String value) {
		// Written by the queued runnable and read after the action returns; an array because the
		// anonymous class may only capture final variables.
		final boolean[] closed = new boolean[1];
		final Display d = Display.getCurrent();
		// Queued before the Filters... action opens the dialog, so it runs from the dialog's own
		// event loop. The result is read after run() returns, which happens once the dialog is
		// gone.
		d.asyncExec(new Runnable() {
			public void run() {
				Shell[] shells = d.getShells();
				List combos = new ArrayList(), texts = new ArrayList(), buttons = new ArrayList();
				Shell dlg = null;
				for (int i = 0; i < shells.length; i++)
					if ("Filters".equals(shells[i].getText()))
						dlg = shells[i];
				collect(dlg, Combo.class, combos);
				final Shell filters = dlg;
				collect(dlg, Text.class, texts);
				collect(dlg, Button.class, buttons);
				// Combos and texts are picked by the column's ordinal, one of each per column.
				// type is the combo index: 3 selects the equality test, and 0 is what the tests
				// use to lift the filter.
				Combo c = (Combo)combos.get(EventColumn.LEVEL.ordinal.intValue());
				c.select(type);
				c.notifyListeners(SWT.Selection, new Event());
				((Text)texts.get(EventColumn.LEVEL.ordinal.intValue())).setText(value);
				// a value that is no number opens an error box; close it
				d.asyncExec(new Runnable() {
					// Closes each shell owned by the dialog, such as the error box OK opens for a
					// value that is not a number.
					public void run() {
						Shell[] s = d.getShells();
						for (int i = 0; i < s.length; i++)
							if (!filters.isDisposed() && s[i].getParent() == filters)
								s[i].close();
					}
				});
				for (int i = 0; i < buttons.size(); i++) {
					Button b = (Button)buttons.get(i);
					// The OK button is recognised by its data being IDialogConstants.OK_ID.
					if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
						b.notifyListeners(SWT.Selection, new Event());
				}
				// The dialog is disposed only when OK accepted the value. Otherwise it is closed
				// here so the action can return, and the result is false.
				closed[0] = dlg.isDisposed();
				if (!closed[0])
					dlg.close();
			}
		});
		find(view.getViewSite().getActionBars().getMenuManager(), "Filters...").run();
		return closed[0];
	}

	@Test
	public void levelFilterAndClear() throws Exception {
		Logger l = socketSender();
		l.warn("kept");
		l.info("dropped");
		Table t = waitRows(2);
		// warn is not a number, so the dialog stays open and both rows remain.
		assertFalse(filterLevel(3, "warn"));
		assertEquals(2, t.getItemCount());
		try {
			assertTrue(filterLevel(3, Integer.toString(Level.WARN_INT)));
			assertEquals(1, t.getItemCount());
			assertEquals("kept", EventColumn.MESSAGE.getText(row(0)));
		} finally {
			// Combo entry 0 with an empty value lifts the filter, and doing it in finally means
			// later steps see every row even if an assertion above fails.
			assertTrue(filterLevel(0, ""));
		}
		assertEquals(2, t.getItemCount());
		find(view.getViewSite().getActionBars().getToolBarManager(), "Clear").run();
		assertEquals(0, t.getItemCount());
	}

	private int queued() {
		// Counts the events held by the content provider, not the rows shown in the table.
		return ((EventContentProvider)view.getViewer().getContentProvider()).getElements(null).length;
	}

	@Test
	public void browserRequestsClearTheQueueOncePerRequest() throws Exception {
		openView();
		Shell sh = new Shell();
		try {
			Browser b;
			try {
				b = new Browser(sh, SWT.NONE);
			} catch (SWTError e) {
				// Browser creation throws SWTError where no browser engine is available, and the
				// test is then skipped rather than failed.
				Assume.assumeNoException(e);
				return;
			}
			BrowserController bc = new BrowserController(b);
			Logger l = LogManager.getLogger("org.vallador.request");
			l.info("before");
			// A new location starts a request and clears the queue, so the event logged before it
			// is gone.
			bc.changing(new LocationEvent(b));
			assertEquals(0, queued());
			l.info("during");
			// Progress within the same request does not clear again, so the event logged during it
			// stays.
			bc.changed(new ProgressEvent(b));
			assertEquals(1, queued());
			bc.changed(new LocationEvent(b));
			IAction onReq = find(view.getViewSite().getActionBars().getToolBarManager(), "Clear on browser request");
			// With the toggle off, the refresh below must leave kept in the queue, even though the
			// static flag is set to true before the view reopens.
			onReq.setChecked(false);
			onReq.run();
			// as after a restart: the saved state is applied when the view opens
			EventContentProvider.setClearOnBrowserRequest(true);
			page().hideView(view);
			openView();
			l.info("kept");
			bc.refresh();
			assertEquals(1, queued());
		} finally {
			sh.dispose();
			IAction onReq = find(view.getViewSite().getActionBars().getToolBarManager(), "Clear on browser request");
			// Turning the toggle back on leaves clearing enabled for the tests that follow.
			onReq.setChecked(true);
			onReq.run();
		}
	}

	@Test
	public void openedEventShowsMessageAndExceptionPages() throws Exception {
		Logger l = socketSender();
		l.warn("short", new IllegalStateException("boom"));
		l.info("plain");
		StringBuffer longMsg = new StringBuffer();
		// Builds a message of at least 20000 characters, paired with a RuntimeException that has
		// no message.
		while (longMsg.length() < 20000)
			longMsg.append("<a>long message</a>");
		l.error(longMsg, new RuntimeException());
		Table t = waitRows(3);
		t.setSelection(0);
		// DefaultSelection on the selected row, as a double-click does, opens the event in a
		// LogEventEditor; spin gives the editor time to open.
		t.notifyListeners(SWT.DefaultSelection, new Event());
		spin(300);
		LogEventEditor ed = (LogEventEditor)page().getActiveEditor();
		assertNotNull(ed);
		IEditorPart[] pages = ed.findEditors(ed.getEditorInput());
		// An event with a throwable gets two pages: the message in an XMLEditor and the exception
		// text. For this short message the exception page is the one shown.
		assertEquals(2, pages.length);
		assertEquals("short", ((XMLEditor)pages[0]).getDocument().get());
		assertTrue(((ITextEditor)pages[1]).getDocumentProvider().getDocument(ed.getEditorInput()).get().indexOf("boom") > 0);
		assertEquals(pages[1], ed.getSelectedPage());
		view.getViewer().setSelection(new StructuredSelection(t.getItem(1).getData()));
		spin(300);
		// The open editor follows the view's selection, and an event without a throwable leaves
		// only the message page.
		assertEquals(1, ed.findEditors(ed.getEditorInput()).length);
		view.getViewer().setSelection(new StructuredSelection(t.getItem(0).getData()));
		spin(300);
		assertEquals(ed.findEditors(ed.getEditorInput())[1], ed.getSelectedPage());
		// the message is longer than its exception: back to the message page
		view.getViewer().setSelection(new StructuredSelection(t.getItem(2).getData()));
		spin(300);
		assertEquals(2, ed.findEditors(ed.getEditorInput()).length);
		assertEquals(pages[0], ed.getSelectedPage());
		// closing the editor releases the exception document
		IDocumentProvider dp = ((ITextEditor)ed.findEditors(ed.getEditorInput())[1]).getDocumentProvider();
		page().closeEditor(ed, false);
		assertNull(dp.getDocument(ed.getEditorInput()));
	}

	@Test
	public void refreshKeepsTheUsersSelection() throws Exception {
		openView();
		// Only this first event carries a pipeline location.
		LogManager.getLogger(DEBUG_LOGGER).debug("a\noxf:/p.xpl, line 1, column 1\n<x/>");
		Logger l = LogManager.getLogger("org.vallador.selection");
		l.info("plain");
		l.info("other");
		Table t = waitRows(3);
		// Selecting the located event and refreshing first gives the view a location to remember.
		view.getViewer().setSelection(new StructuredSelection(t.getItem(0).getData()));
		view.getViewer().refresh();
		// an event without a pipeline location stays selected, whatever was selected before it
		view.getViewer().setSelection(new StructuredSelection(t.getItem(1).getData()));
		view.getViewer().refresh();
		assertEquals(1, t.getSelectionIndex());
	}

	@Test
	public void clearKeepsTheRememberedLocation() throws Exception {
		openView();
		Logger l = LogManager.getLogger(DEBUG_LOGGER);
		l.debug("a\noxf:/p.xpl, line 1, column 1\n<x/>");
		Table t = waitRows(1);
		view.getViewer().setSelection(new StructuredSelection(t.getItem(0).getData()));
		view.getViewer().refresh();
		find(view.getViewSite().getActionBars().getToolBarManager(), "Clear").run();
		waitRows(0);
		l.debug("b\noxf:/p.xpl, line 1, column 1\n<y/>");
		waitRows(1);
		view.getViewer().refresh();
		// Nobody selected the new event, yet it is selected after refresh because it has the same
		// location, so Clear did not drop the remembered location.
		assertEquals(0, t.getSelectionIndex());
	}
}
