/*
 * Checks the rules that container launches rest on, without starting a server: how container
 * descriptors order and compare, which id the manager reports as the default for a given
 * preference, and how a location string becomes a filesystem path. The preference test builds
 * separate managers through the private constructor, while the descriptor listing uses the shared
 * instance. Changes to the preference and the workspace are undone in finally blocks.
 */
package vallador.oxfstudio.eclipse.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;

/**
 * The rules the launches rest on. The test fragment contributes a second container,
 * "a.test.container".
 */
public class ContainerRulesTest {
	private static final String TEST_CONTAINER = "a.test.container";

	@Test
	public void descriptorsOrderByIdThenLabelThenLocationRequired() {
		// Traced: "b" sorts before "c" whatever the labels are; with equal ids the label decides;
		// with equal id and label, false sorts before true; a null id sorts before any id.
		J2EEContainerDescriptor d = new J2EEContainerDescriptor("b", "x", false);
		assertTrue(d.compareTo(new J2EEContainerDescriptor("c", "a", false)) < 0);
		assertTrue(d.compareTo(new J2EEContainerDescriptor("b", "y", false)) < 0);
		assertTrue(d.compareTo(new J2EEContainerDescriptor("b", "x", true)) < 0);
		assertTrue(new J2EEContainerDescriptor("b", "x", true).compareTo(d) > 0);
		assertTrue(new J2EEContainerDescriptor(null, "x", false).compareTo(d) < 0);
		assertEquals(0, d.compareTo(new J2EEContainerDescriptor("b", "x", false)));
		assertEquals(d, new J2EEContainerDescriptor("b", "x", false));
		assertFalse(d.equals(new J2EEContainerDescriptor("b", "x", true)));

		// The registry yields exactly two descriptors, sorted so that the test fragment's
		// container comes before the plugin's own, which alone needs a location.
		J2EEContainerDescriptor[] descs = J2EEContainerManager.getInstance().getContainerDescriptors();
		assertEquals(2, descs.length);
		assertEquals(TEST_CONTAINER, descs[0].getID());
		assertFalse(descs[0].isLocationRequired());
		assertEquals(OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER, descs[1].getID());
		assertTrue(descs[1].isLocationRequired());
	}

	@Test
	public void defaultContainerIsThePreferredOneOrThePluginsOwn() throws Exception {
		IPreferenceStore ps = OXFAppPlugin.getDefault().getPreferenceStore();
		String key = OXFAppLaunchCfgConstants.DEFAULT_CONTAINER_ID_KEY;
		try {
			ps.setValue(key, TEST_CONTAINER);
			// A newly built manager takes the preferred id when it names a known container.
			assertEquals(TEST_CONTAINER, newManager().getDefaultContainerID());
			ps.setValue(key, "no.such.container");
			J2EEContainerManager mgr = newManager();
			// An unknown preferred id falls back to the plugin's own default container.
			assertEquals(OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER, mgr.getDefaultContainerID());
			// An unknown id passed to the setter also leaves the plugin's container as the
			// default.
			mgr.setDefaultContainerID("no.such.container");
			assertEquals(OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER, mgr.getDefaultContainerID());
			mgr.setDefaultContainerID(TEST_CONTAINER);
			assertEquals("Test Container", mgr.getDefaultContainerLabel());
		} finally {
			// Restoring the default keeps the test id from reaching later tests.
			ps.setToDefault(key);
		}
	}

	/**
	 * Calls the declared no-argument constructor, which is not reachable here otherwise, to get a
	 * manager apart from the one getInstance returns.
	 */
	private static J2EEContainerManager newManager() throws Exception {
		Constructor c = J2EEContainerManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		return (J2EEContainerManager)c.newInstance();
	}

	@Test
	public void containerLocationIsAPlainPathOrAWorkspaceFolder() throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("launchUtilTest");
		File dir = Files.createTempDirectory("tomcat").toFile();
		p.create(null);
		p.open(null);
		try {
			// Linking the folder to a temporary directory makes its workspace path resolve to an
			// operating-system path.
			p.getFolder("tomcat").createLink(new Path(dir.getPath()), 0, null);
			p.getFile("f.txt").create(new ByteArrayInputStream(new byte[0]), true, null);
			// toPath resolves a workspace_loc variable only when it names an existing folder; a
			// file or a missing resource gives null.
			assertEquals(new Path(dir.getPath()), LaunchUtil.toPath("${workspace_loc:/launchUtilTest/tomcat}"));
			assertNull(LaunchUtil.toPath("${workspace_loc:/launchUtilTest/f.txt}"));
			assertNull(LaunchUtil.toPath("${workspace_loc:/launchUtilTest/missing}"));
			// The string counts as workspace-relative only when it is a variable as a whole, so
			// one with a trailing segment does not.
			assertFalse(LaunchUtil.isWorkSpaceRelative("${workspace_loc:/launchUtilTest}/tomcat"));

			ILaunchConfigurationWorkingCopy cfg = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType(OXFAppLaunchCfgConstants.ID_OXF_APPLICATION).newInstance(null, "launchUtilTest");
			// Without the location attribute the result is null; a plain path comes back unchanged
			// as a Path.
			assertNull(LaunchUtil.getContainerLocation(cfg));
			cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_LOC_ID, "/opt/tomcat");
			assertEquals(new Path("/opt/tomcat"), LaunchUtil.getContainerLocation(cfg));
		} finally {
			p.delete(true, null);
			dir.delete();
		}
	}
}
