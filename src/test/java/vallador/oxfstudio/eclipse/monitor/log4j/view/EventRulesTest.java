/*
 * Exercises the Event view's rules mostly without the full socket path. Events logged to the
 * DebugProcessor logger in this JVM are read back from the view's content provider. Filters and
 * the sorter are driven directly on hand-built LoggingEvents. Log4jConfigVisitor is fed log4j.xml
 * files to show that a receiver on a port stays up while any visited file names that port.
 * Projects made by file() are collected so tearDown deletes them, and the view is hidden only when
 * a test opened it.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.RootLogger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.DialogSettings;
import org.junit.After;
import org.junit.Test;

import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;

/**
 * The rules the Event view rests on: the DebugProcessor location line, the column filters, the
 * multi-column sorter and the sharing of receivers between log4j.xml files.
 */
public class EventRulesTest {
	/**
	 * Projects made through file() during a test; tearDown deletes each one.
	 */
	private final List projects = new ArrayList();
	private EventView view;

	@After
	public void tearDown() throws Exception {
		for (int i = 0; i < projects.size(); i++)
			((IProject)projects.get(i)).delete(true, null);
		if (view != null)
			EventViewTest.page().hideView(view);
	}

	/**
	 * Builds an event in the default hierarchy with Logger as the caller class name and no
	 * throwable.
	 */
	private static LoggingEvent event(String logger, Level lvl, String msg) {
		return new LoggingEvent(Logger.class.getName(), Logger.getLogger(logger), lvl, msg, null);
	}

	@Test
	public void debugProcessorLocationLineFillsPipelineProperties() throws Exception {
		view = (EventView)EventViewTest.page().showView(EventView.VIEW_ID);
		// These lines go through the default hierarchy, and the test reads their events back as
		// the last three elements of the content provider, in logging order.
		Logger dbg = LogManager.getLogger(EventViewTest.DEBUG_LOGGER);
		dbg.debug("a\noxf:/dir/sub/p.xpl, line 7, column 3\n<x/>");
		dbg.debug("b\nfile:x.xpl\n<x/>");
		dbg.debug("c without a location line");
		Object[] rows = ((EventContentProvider)view.getViewer().getContentProvider()).getElements(null);
		LoggingEvent full = ((LoggingEventRef)rows[rows.length - 3]).getEvent();
		assertEquals("p.xpl", full.getProperty(EventColumn.PIPELINE_RESOURCE_KEY));
		assertEquals("/dir/sub/", full.getProperty(EventColumn.PIPELINE_FOLDER_KEY));
		assertEquals("7", full.getProperty(EventColumn.PIPELINE_LINE_KEY));
		assertEquals("3", full.getProperty(EventColumn.PIPELINE_COL_KEY));
		LoggingEvent noLine = ((LoggingEventRef)rows[rows.length - 2]).getEvent();
		assertEquals("x.xpl", noLine.getProperty(EventColumn.PIPELINE_RESOURCE_KEY));
		assertEquals("", noLine.getProperty(EventColumn.PIPELINE_FOLDER_KEY));
		assertEquals(null, noLine.getProperty(EventColumn.PIPELINE_LINE_KEY));
		LoggingEvent none = ((LoggingEventRef)rows[rows.length - 1]).getEvent();
		assertEquals(null, none.getProperty(EventColumn.PIPELINE_RESOURCE_KEY));
	}

	@Test
	public void filtersTestNumbersAndPatterns() {
		LogEventFilter[] lvl = EventColumn.LEVEL.getFilters();
		// Index 3 of the LEVEL filters tests equality against log4j's integer level, configured
		// here with WARN_INT.
		LogEventFilter eq = lvl[3];
		eq.config(Integer.toString(Level.WARN_INT));
		assertTrue(eq.accept(event("a", Level.WARN, "m")));
		assertFalse(eq.accept(event("a", Level.INFO, "m")));
		// A non-numeric value makes config throw NumberFormatException, and getCfg below shows
		// that the previously accepted value is kept.
		try {
			eq.config("warn");
		} catch (NumberFormatException e) {
			// the earlier value stays
		}
		assertEquals(Integer.toString(Level.WARN_INT), eq.getCfg());
		// the event's level is what must be greater or less than the entered one
		lvl[1].config(Integer.toString(Level.WARN_INT));
		lvl[2].config(Integer.toString(Level.WARN_INT));
		// With WARN configured, ERROR passes filter 1 and INFO passes filter 2, and not the other
		// way round.
		assertTrue(lvl[1].accept(event("a", Level.ERROR, "m")));
		assertFalse(lvl[1].accept(event("a", Level.INFO, "m")));
		assertTrue(lvl[2].accept(event("a", Level.INFO, "m")));
		assertFalse(lvl[2].accept(event("a", Level.ERROR, "m")));
		LogEventFilter[] msg = EventColumn.MESSAGE.getFilters();
		// For the same pattern ab, filter 1 accepts abc but not cab, and filter 2 gives the
		// opposite answers. Filter 0 accepts an event without being configured.
		msg[1].config("ab");
		msg[2].config("ab");
		// matched from the start, not to the end
		assertTrue(msg[1].accept(event("a", Level.INFO, "abc")));
		assertFalse(msg[1].accept(event("a", Level.INFO, "cab")));
		assertFalse(msg[2].accept(event("a", Level.INFO, "abc")));
		assertTrue(msg[2].accept(event("a", Level.INFO, "cab")));
		assertTrue(msg[0].accept(event("a", Level.DEBUG, "m")));
		// a null message is matched as empty text
		assertFalse(msg[1].accept(event("a", Level.INFO, null)));
	}

	@Test
	public void sorterRanksColumnsAndRestoresItsState() {
		EventSorter s = new EventSorter();
		// IDs are set as strings, so the ordering must be numeric: 2 precedes 10 only when
		// compared as numbers.
		LoggingEvent a = event("b", Level.INFO, "1"), b = event("a", Level.INFO, "2"), c = event("c", Level.WARN, "3");
		a.setProperty(EventColumn.ID_KEY, "1");
		b.setProperty(EventColumn.ID_KEY, "2");
		c.setProperty(EventColumn.ID_KEY, "10");
		LoggingEventRef ra = new LoggingEventRef(a), rb = new LoggingEventRef(b), rc = new LoggingEventRef(c);
		// The default order is ID ascending, so ID 2 ranks before ID 10.
		assertTrue(s.compare(null, rb, rc) < 0);
		s.setTopPriority(EventColumn.LEVEL);
		s.reverseTopPriorityDirection();
		// Once LEVEL is top priority and reversed, WARN ranks before INFO.
		assertTrue(s.compare(null, rc, ra) < 0);
		// equal levels fall through to the next column, ID, still ascending
		assertTrue(s.compare(null, ra, rb) < 0);
		s.setTopPriority(EventColumn.LOGGER);
		// Making LOGGER top priority starts it ascending here, so logger a (rb) comes before
		// logger b (ra).
		assertTrue(s.compare(null, rb, ra) < 0);
		s.reverseTopPriorityDirection();
		DialogSettings ds = new DialogSettings("t");
		// The reversed LOGGER priority is saved to DialogSettings and read into a fresh sorter.
		// That sorter must report LOGGER with direction -1, and so place logger b before logger a.
		s.saveState(ds);
		EventSorter restored = new EventSorter();
		restored.restoreState(ds);
		assertEquals(EventColumn.LOGGER, restored.getTopPriority());
		assertEquals(-1, restored.getTopPriorityDirection());
		assertTrue(restored.compare(null, ra, rb) < 0);
	}

	/**
	 * Tells whether something accepts TCP connections on the loopback port; any failure to connect
	 * counts as not listening.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private IFile file(String project, String xml) throws Exception {
		IProject p = EventViewTest.project(project, xml);
		projects.add(p);
		return p.getFile("log4j.xml");
	}

	@Test
	public void receiversAreSharedAndStoppedWithTheLastFile() throws Exception {
		// Both files name the same SocketAppender port, so the visitor's receiver for that port is
		// shared. It must survive a change to one file and close only when the last file naming it
		// is removed.
		int port = EventViewTest.freePort();
		String xml = EventViewTest.log4jXml("org.apache.log4j.net.SocketAppender",
			EventViewTest.param("RemoteHost", "localhost") + EventViewTest.param("Port", port));
		IFile a = file("rcvA", xml), b = file("rcvB", xml);
		Log4jConfigVisitor v = new Log4jConfigVisitor();
		v.visitFile(a);
		v.visitFile(b);
		// a file visited again still counts once
		v.visitFile(a);
		assertTrue(listening(port));
		v.fileRemoved(a);
		assertTrue(listening(port));
		v.fileChanged(b);
		assertTrue(listening(port));
		v.fileRemoved(b);
		assertFalse(listening(port));
	}

	@Test
	public void pluginReceiverKeepsItsThreshold() throws Exception {
		int port = EventViewTest.freePort();
		IFile f = file("rcvPlugin", "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
			+ "<plugin name=\"r\" class=\"org.apache.log4j.net.SocketReceiver\">" + EventViewTest.param("Port", port)
			+ EventViewTest.param("Threshold", "WARN") + "</plugin></log4j:configuration>");
		// Collects the rendered messages that reach logger org.vallador.rules in the default
		// hierarchy, where the receiver delivers the remote events in this test.
		final List got = new ArrayList();
		AppenderSkeleton app = new AppenderSkeleton() {
			protected void append(LoggingEvent e) { got.add(e.getRenderedMessage()); }
			public void close() { }
			public boolean requiresLayout() { return false; }
		};
		Logger target = LogManager.getLogger("org.vallador.rules");
		target.addAppender(app);
		Log4jConfigVisitor v = new Log4jConfigVisitor();
		SocketAppender sa = new SocketAppender();
		sa.setRemoteHost("localhost");
		sa.setPort(port);
		try {
			v.visitFile(f);
			sa.activateOptions();
			// A separate hierarchy with its root at ALL plays the remote sender, so both events
			// leave it and only the receiver's WARN threshold can drop one.
			Logger l = new Hierarchy(new RootLogger(Level.ALL)).getLogger("org.vallador.rules");
			l.addAppender(sa);
			l.info("dropped");
			l.warn("kept");
			// Waits up to about five seconds for the first event, then 200 ms more, so an INFO
			// event passed by mistake would have time to arrive.
			for (int i = 0; i < 50 && got.isEmpty(); i++)
				Thread.sleep(100);
			Thread.sleep(200);
			assertEquals("[kept]", got.toString());
		} finally {
			// Closing the sender and removing the file stop the receiver that visitFile started on
			// the port.
			sa.close();
			target.removeAppender(app);
			v.fileRemoved(f);
		}
	}
}
