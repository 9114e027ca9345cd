/*
 * Drives the browser view against a one-page HTTP server on the loopback interface. Typing an
 * address and pressing Enter must load the page, fire location-changing and completed events
 * through the static BrowserController listener lists, animate only while loading, and keep the
 * address in the field. A controller refresh must notify the refresh listeners once and then load
 * the page again. The listeners are added before the view opens and removed in tearDown, so events
 * from other tests never reach these counters.
 */
package vallador.oxfstudio.eclipse.monitor.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BrowserViewTest {
	private ServerSocket server;
	private IWorkbenchPage page;
	private BrowserView view;
	/**
	 * Counts of the events seen by the listeners below; they start at zero for each test because
	 * JUnit makes a new instance per test.
	 */
	private int changing, completed, refreshes;
	private boolean animatedWhileLoading;

	private final LocationAdapter location = new LocationAdapter() {
		public void changing(LocationEvent e) {
			changing++;
		}
	};
	private final ProgressAdapter progress = new ProgressAdapter() {
		public void completed(ProgressEvent e) {
			// The controller hands the event on before the view stops the animation.
			animatedWhileLoading = ((Animation) field("animation")).isAnimated();
			completed++;
		}
	};
	private final BrowserRefreshListener refresh = new BrowserRefreshListener() {
		public void aboutToRefresh(BrowserController bc) {
			refreshes++;
		}
	};

	@Before
	public void setUp() throws Exception {
		// A one-page HTTP server on the loopback interface.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// The thread answers every connection with the same HTML page, reading only the first
		// chunk of the request; it ends when accept throws after tearDown closes the socket.
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						try (Socket s = server.accept()) {
							s.getInputStream().read(new byte[4096]);
							OutputStream out = s.getOutputStream();
							out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><title>local</title><body>served</body></html>".getBytes());
						}
					}
				} catch (Exception e) {
					// closed
				}
			}
		};
		// As a daemon, the thread cannot keep the JVM running if the server is never closed.
		t.setDaemon(true);
		t.start();
		BrowserController.addLocationListener(location);
		BrowserController.addProgressListener(progress);
		BrowserController.addRefreshListener(refresh);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		view = (BrowserView) page.showView("vallador.oxfstudio.eclipse.monitor.browser.BrowserView");
	}

	@After
	public void tearDown() throws Exception {
		BrowserController.removeLocationListener(location);
		BrowserController.removeProgressListener(progress);
		BrowserController.removeRefreshListener(refresh);
		page.hideView(view);
		server.close();
	}

	/**
	 * Pumps the UI event loop, sleeping while idle, until n pages have completed or twenty seconds
	 * have passed, then fails if the count is not exactly n.
	 */
	private void waitForCompleted(int n) {
		long end = System.currentTimeMillis() + 20000;
		while (completed < n && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch())
				Display.getCurrent().sleep();
		}
		assertEquals(n, completed);
	}

	/**
	 * Reads a private field of the view under test by reflection, turning a lookup failure into an
	 * unchecked error.
	 */
	private Object field(String name) {
		try {
			Field f = BrowserView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void loadsTypedAddressAndReportsRequests() throws Exception {
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/index.html";
		Text address = (Text) field("address");
		address.setText(url);
		// DefaultSelection is the event a Text receives when Enter is pressed.
		address.notifyListeners(SWT.DefaultSelection, null);
		waitForCompleted(1);
		assertTrue(changing > 0);
		assertTrue(animatedWhileLoading);
		assertFalse(((Animation) field("animation")).isAnimated());
		// The body text shows that the served page itself was loaded.
		assertEquals("served", ((Browser) field("browser")).evaluate("return document.body.textContent;"));
		assertEquals(url, address.getText());

		((BrowserController) field("controller")).refresh();
		// The refresh listener has already run once before the new load completes.
		assertEquals(1, refreshes);
		waitForCompleted(2);
	}
}
