/*
 * Launches the OXF application configuration type against a Tomcat installation and checks the
 * container manager's bookkeeping around each launch. Every test starts from a new, unsaved
 * working copy, and the ".oxfContainers" project is deleted before and after each test, so
 * container homes never carry over between tests. The launch test writes its own server.xml with a
 * free loopback port. It then launches, polls that port over HTTP while pumping the SWT event
 * queue, and terminates the launch. Finally it checks that the port goes quiet and that no
 * container is reported as running. The other test checks the status codes of launches that must
 * be refused.
 */
package vallador.oxfstudio.eclipse.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Launches of the "OXF Application" type. Needs Apache Tomcat at /usr/share/tomcat10 (Debian's
 * tomcat10 package).
 */
public class ContainerLaunchTest {
	private static final String TOMCAT = "/usr/share/tomcat10";
	/**
	 * Project in which the container manager creates one home folder per container, named by the
	 * descriptor's label.
	 */
	private IProject containers;
	private ILaunchConfigurationWorkingCopy cfg;

	@Before
	public void setUp() throws Exception {
		containers = ResourcesPlugin.getWorkspace().getRoot().getProject(".oxfContainers");
		containers.delete(true, null);
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		// The working copy is never saved; each test sets attributes on it and launches it
		// directly.
		cfg = lm.getLaunchConfigurationType(OXFAppLaunchCfgConstants.ID_OXF_APPLICATION).newInstance(null, "containerLaunchTest");
	}

	@After
	public void tearDown() throws Exception {
		containers.delete(true, null);
	}

	@Test
	public void runsTomcatInTheDefaultContainerUntilTerminated() throws Exception {
		J2EEContainerManager mgr = J2EEContainerManager.getInstance();
		IJ2EEContainer c = mgr.createContainer(OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER);
		// Asking twice for the same id returns the same instance, which the later
		// getRunningContainer check depends on.
		assertSame(c, mgr.createContainer(OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER));
		// the test's own server.xml: a free loopback port; the other files come from the installation
		c.init();
		IFolder home = containers.getFolder(c.getDescriptor().getLabel());
		int port = freePort();
		String xml = "<Server port=\"-1\"><Service name=\"Catalina\"><Connector port=\"" + port
				+ "\" address=\"127.0.0.1\"/><Engine name=\"Catalina\" defaultHost=\"localhost\">"
				+ "<Host name=\"localhost\" appBase=\"webapps\"/></Engine></Service></Server>";
		home.getFile("conf/server.xml").create(new ByteArrayInputStream(xml.getBytes()), true, null);

		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER);
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_LOC_ID, TOMCAT);
		ILaunch lnch = cfg.launch(ILaunchManager.RUN_MODE, null);
		try {
			// By the time launch returns, the home already holds the installation's conf/web.xml
			// and a logs folder.
			assertTrue(home.getFile("conf/web.xml").exists());
			assertTrue(home.getFolder("logs").exists());
			assertTrue(lnch.getProcesses()[0] instanceof ContainerProcess);
			assertSame(c, mgr.getRunningContainer());
			// Tomcat starts in a separate process, so the port is polled for up to 60 seconds,
			// every 500 ms, with UI events handled between tries.
			for (long end = System.currentTimeMillis() + 60000; !answers(port) && System.currentTimeMillis() < end;)
				spin(500);
			assertTrue(answers(port));
		} finally {
			// Terminating in finally keeps a failed assertion from leaving Tomcat running on the
			// port.
			lnch.terminate();
		}
		for (long end = System.currentTimeMillis() + 30000; !lnch.isTerminated() && System.currentTimeMillis() < end;)
			spin(200);
		assertTrue(lnch.isTerminated());
		// Once the process has ended, the port refuses connections and the manager no longer
		// reports a running container.
		assertFalse(answers(port));
		assertEquals(null, mgr.getRunningContainer());
	}

	@Test
	public void refusesAMissingOrUnknownContainerAndAForeignContainersProject() throws Exception {
		// At this point the working copy has no container id attribute.
		assertLaunchFails(OXFAppLaunchCfgConstants.ERR_J2EE_CONTAINER_ID_NOT_DEFINED);
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, "no.such.container");
		assertLaunchFails(OXFAppLaunchCfgConstants.ERR_CONTAINER_ADAPTER_DOES_NOT_EXIST);
		// a user project of that name, without the nature, is not taken over
		containers.create(null);
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER);
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_LOC_ID, TOMCAT);
		assertLaunchFails(OXFAppLaunchCfgConstants.ERR_CONFIG_FOLDER_CONFLICT);
		// The refused launch wrote no container home into the user's project.
		assertFalse(containers.getFolder("Tomcat").exists());
	}

	/**
	 * Passes only when launch throws a CoreException whose status code equals code; a launch that
	 * succeeds fails the test.
	 */
	private void assertLaunchFails(int code) {
		try {
			cfg.launch(ILaunchManager.RUN_MODE, null);
			fail("launched");
		} catch (CoreException e) {
			assertEquals(code, e.getStatus().getCode());
		}
	}

	private static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; the socket is closed on return, so Tomcat can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static boolean answers(int port) {
		try {
			// Any HTTP status, even 404, counts as an answer; a refused connection or a timeout
			// raises IOException and counts as no answer.
			HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/").openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(5000);
			return con.getResponseCode() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	private static void spin(long ms) throws InterruptedException {
		// Must run on the UI thread, where getCurrent returns the display; pending events are
		// drained first so the workbench keeps working during the sleep.
		Display d = Display.getCurrent();
		while (d.readAndDispatch());
		Thread.sleep(ms);
	}
}
