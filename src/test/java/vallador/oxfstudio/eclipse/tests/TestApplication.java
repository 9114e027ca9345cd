/*
 * Runs the IDE workbench as the Eclipse application while a daemon thread waits for its window,
 * then posts the test run to the UI thread. runTests runs JUnit on the selected classes, stores
 * the failure count in the shared volatile field and closes the workbench. Closing it makes the
 * blocked ide.start return, after which start turns the count into the exit code.
 */
package vallador.oxfstudio.eclipse.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Test application: starts the IDE workbench, runs the fragment's *Test classes (or those named by the
 * system property oxf.tests) in the UI thread once the workbench window is up, prints
 * "N passed, N failed", closes the workbench and returns 1 when a test failed.
 */
public class TestApplication implements IApplication {
	/**
	 * Stays at -1 until the tests report; if the workbench closes before that, start still returns
	 * 1, since only 0 counts as success.
	 */
	private volatile int failed = -1;

	public Object start(IApplicationContext context) throws Exception {
		// Finds the IDE workbench application's extension and creates its run class, so that the
		// normal IDE is what this application wraps.
		IApplication ide = (IApplication)Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
		Thread t = new Thread(this::waitAndRun, "test runner");
		t.setDaemon(true);
		t.start();
		// Blocks until the workbench closes, either from runTests or from outside.
		ide.start(context);
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private void waitAndRun() {
		try {
			// Polls every 500 ms until both the workbench and an active window exist, then waits a
			// further 2 seconds before posting the tests.
			while (!PlatformUI.isWorkbenchRunning() || !windowOpen())
				Thread.sleep(500);
			Thread.sleep(2000);
			// asyncExec runs the tests on the UI thread, which the tests rely on to pump events
			// through Display.getCurrent.
			Display.getDefault().asyncExec(this::runTests);
		} catch (InterruptedException e) {
			// stop
		}
	}

	private boolean windowOpen() {
		boolean[] open = new boolean[1];
		// The active window is read through syncExec on the UI thread; the one-element array
		// carries the result out of the lambda.
		Display.getDefault().syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
		return open[0];
	}

	private void runTests() {
		try {
			Result r = new JUnitCore().run(testClasses());
			for (Failure f : r.getFailures()) {
				System.out.println("FAILED: " + f.getTestHeader());
				System.out.println(f.getTrace());
			}
			failed = r.getFailureCount();
			System.out.println((r.getRunCount() - failed) + " passed, " + failed + " failed");
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.out.println("0 passed, 1 failed");
			failed = 1;
		}
		System.out.flush();
		PlatformUI.getWorkbench().close();
	}

	private Class[] testClasses() throws ClassNotFoundException {
		Bundle host = Platform.getBundle("vallador.oxfstudio.eclipse");
		// An empty property selects every class; the isEmpty check guards against "".split(",")
		// yielding a single empty name.
		String only = System.getProperty("oxf.tests", "");
		List names = Arrays.asList(only.split(","));
		List classes = new ArrayList();
		Enumeration e = host.findEntries("/", "*Test.class", true);
		while (e != null && e.hasMoreElements()) {
			String p = ((URL)e.nextElement()).getPath();
			// Strips the leading slash and ".class": for example "/a/b/XTest.class" becomes
			// "a.b.XTest", matched against the property by its simple name "XTest".
			String cn = p.substring(1, p.length() - 6).replace('/', '.');
			if (only.isEmpty() || names.contains(cn.substring(cn.lastIndexOf('.') + 1)))
				classes.add(host.loadClass(cn));
		}
		// Sorting by full name gives the same run order every time.
		classes.sort((a, b) -> ((Class)a).getName().compareTo(((Class)b).getName()));
		return (Class[])classes.toArray(new Class[0]);
	}

	public void stop() {
	}

}
