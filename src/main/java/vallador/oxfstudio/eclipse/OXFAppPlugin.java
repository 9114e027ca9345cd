/*
 * Acts as the plug-in's one shared instance: start stores it in a static field and loads the
 * resource bundle, and most static helpers here read that field. getImage, getDlgSettings,
 * getPreference, getContextTypeRegistry and getTemplateStore use it with no null check, so they
 * need start to have run first. Images, dialog-setting sections, the context type registry and the
 * template store are created on first request and then reused. Errors go to the plug-in log while
 * the instance exists; before that only the exception's stack trace is printed.
 */
package vallador.oxfstudio.eclipse;

import java.io.Closeable;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: its resource strings, images, dialog settings, preferences and
 * templates, and the helpers the other classes share.
 */
public class OXFAppPlugin extends AbstractUIPlugin {
	/**
	 * Used as the plug-in id in every Status built here and as the prefix of the context type
	 * registry id and the template preference key.
	 */
	public static final String PLUGIN_ID = "vallador.oxfstudio.eclipse";

	/**
	 * Preference key under which the template store keeps its templates in the plug-in's
	 * preference store.
	 */
	private static final String TEMPLATES_KEY = PLUGIN_ID + ".templates";

	/**
	 * Set in start; stop does not clear it, so after stop getDefault still returns this instance
	 * while running() reports false.
	 */
	private static OXFAppPlugin plugin;

	private boolean running;

	private ResourceBundle resourceBundle;

	private ContributionContextTypeRegistry contextTypeRegistry;

	private ContributionTemplateStore templateStore;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned before the bundle is loaded, so a missing bundle is logged through this
		// plug-in's log rather than printed.
		plugin = this;
		try {
			// A missing bundle is only logged and start goes on; getResourceString then returns
			// each key as its own text.
			resourceBundle = ResourceBundle.getBundle("vallador.oxfstudio.eclipse.OXFAppPluginResources");
		} catch (MissingResourceException e) {
			log(e, null);
		}
		running = true;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so code checking running() stops using the plug-in before it
		// is torn down.
		running = false;
		super.stop(context);
	}

	public static OXFAppPlugin getDefault() {
		return plugin;
	}

	public boolean running() {
		return running;
	}

	public static void log(Throwable t, String msg) {
		// With both arguments null the message becomes "null"; with t null the Status has no
		// exception.
		if (msg == null)
			msg = String.valueOf(t);
		Status s = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, msg, t);
		// Without an instance a null t means nothing is printed at all, and the message is lost
		// either way.
		if (plugin != null)
			plugin.getLog().log(s);
		else if (t != null)
			t.printStackTrace();
	}

	/**
	 * Returns the text of key from the plug-in's resource bundle, or the key itself when it has
	 * none. Never throws: static initialisers call it.
	 */
	public static String getResourceString(String key) {
		// Before start, or when the bundle failed to load, there is no bundle and the key itself
		// is returned.
		ResourceBundle bundle = plugin == null ? null : plugin.resourceBundle;
		try {
			return bundle == null ? key : bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Returns the image at the bundle-relative path, created once and kept in the image registry;
	 * a missing file gives a copy of the missing image, still one distinct image per path.
	 */
	public static Image getImage(String path) {
		ImageRegistry reg = plugin.getImageRegistry();
		Image img = reg.get(path);
		if (img == null) {
			ImageDescriptor desc = getImageDescriptor(path);
			// No descriptor is found when the path does not resolve in the bundle; the
			// missing-image descriptor stands in.
			if (desc == null)
				desc = ImageDescriptor.getMissingImageDescriptor();
			// The registry owns the created image and disposes it with the plug-in, so callers
			// must not dispose it.
			reg.put(path, desc.createImage());
			img = reg.get(path);
		}
		return img;
	}

	public static IDialogSettings getDlgSettings(String section) {
		return getDlgSettings(new String[] { section });
	}

	/**
	 * Walks path one section at a time, creating each missing one; {"a","b"} gives section b
	 * inside a, and an empty array gives the root settings.
	 */
	public static IDialogSettings getDlgSettings(String[] path) {
		IDialogSettings ds = plugin.getDialogSettings();
		for (int i = 0; i < path.length; i++) {
			IDialogSettings sub = ds.getSection(path[i]);
			if (sub == null)
				sub = ds.addNewSection(path[i]);
			ds = sub;
		}
		return ds;
	}

	public static void silentClose(Closeable c) {
		if (c == null)
			return;
		try {
			// Close failures are ignored; a null argument is skipped.
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Null when there is no active window, for example when called outside the UI thread.
		return w == null ? null : w.getShell();
	}

	public static boolean safeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Compares two values, ordering null before any other value.
	 */
	public static int safeCompare(Comparable a, Comparable b) {
		// With a null and b "x" the result is -1; with both null it is 0.
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	public static String getPreference(String key) {
		return plugin.getPreferenceStore().getString(key);
	}

	public static ContextTypeRegistry getContextTypeRegistry() {
		if (plugin.contextTypeRegistry == null) {
			plugin.contextTypeRegistry = new ContributionContextTypeRegistry(PLUGIN_ID + ".contextTypes");
		}
		return plugin.contextTypeRegistry;
	}

	public static TemplateStore getTemplateStore() {
		if (plugin.templateStore == null) {
			// The cast holds because getContextTypeRegistry only ever creates a
			// ContributionContextTypeRegistry.
			plugin.templateStore = new ContributionTemplateStore((ContributionContextTypeRegistry)getContextTypeRegistry(),
					plugin.getPreferenceStore(), TEMPLATES_KEY);
			try {
				// A failed load is logged and the store is still kept, so the load is not tried
				// again.
				plugin.templateStore.load();
			} catch (IOException e) {
				log(e, null);
			}
		}
		return plugin.templateStore;
	}

	/**
	 * Shows t in an error dialog over shell, or over the active workbench shell when shell is null.
	 */
	public static void errorDialog(Shell shell, Throwable t) {
		if (shell == null)
			shell = getActiveWorkbenchShell();
		// Exceptions without a message show their toString, which includes the class name.
		String msg = t.getLocalizedMessage() == null ? t.toString() : t.getLocalizedMessage();
		Status s = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, msg, t);
		ErrorDialog.openError(shell, null, null, s);
	}

}
