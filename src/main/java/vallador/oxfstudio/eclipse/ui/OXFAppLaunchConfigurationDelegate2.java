/*
 * Runs the launch in steps whose order matters: resolve the container from its ID, init its
 * workspace folders, get its runner configuration for the resolved location, then merge the user's
 * JVM settings into that configuration and run it. Failures surface as CoreExceptions carrying
 * OXFAppLaunchCfgConstants error codes. Before running, the configuration is saved with this
 * plug-in's process factory ID, so the runner's process is made by that factory.
 */
package vallador.oxfstudio.eclipse.ui;

import java.io.File;
import java.text.MessageFormat;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.server.IJ2EEContainer;
import vallador.oxfstudio.eclipse.server.J2EEContainerManager;
import vallador.oxfstudio.eclipse.server.LaunchUtil;
import vallador.oxfstudio.eclipse.server.OXFAppLaunchCfgConstants;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Delegate of the "OXF Application" launch type: starts the configuration's J2EE container in the
 * JRE of the Java tabs, their arguments added to the container's own.
 */
public class OXFAppLaunchConfigurationDelegate2 extends AbstractJavaLaunchConfigurationDelegate {
	/**
	 * Written into configurations that do not name a process factory of their own.
	 */
	private static final String PROCESS_FACTORY_ID = "vallador.oxfstudio.eclipse.server.ProcessFactory";

	public void launch(ILaunchConfiguration cfg, String mode, ILaunch lnch, IProgressMonitor mon) throws CoreException {
		String id = cfg.getAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, "");
		// A missing attribute and an empty one both read as "" here.
		if (id.length() == 0)
			abort(OXFAppPlugin.getResourceString("OXFAppLaunchConfigurationDelegate2.containerIDError.message"), null,
					OXFAppLaunchCfgConstants.ERR_J2EE_CONTAINER_ID_NOT_DEFINED);
		// Null when no registered descriptor has this ID.
		IJ2EEContainer cntnr = J2EEContainerManager.getInstance().createContainer(id);
		if (cntnr == null) {
			String msg = OXFAppPlugin.getResourceString("OXFAppLaunchConfigurationDelegate2.containerAdapterError.message");
			abort(MessageFormat.format(msg, new Object[] { id }), null, OXFAppLaunchCfgConstants.ERR_CONTAINER_ADAPTER_DOES_NOT_EXIST);
		}
		try {
			cntnr.init();
		} catch (OXFStudioException e) {
			// init wraps the CoreException that carries the error code
			if (e.getCause() instanceof CoreException)
				throw (CoreException)e.getCause();
			// Any other init failure gets the config-folder-conflict code, with the cause kept.
			abort(e.getMessage(), e.getCause(), OXFAppLaunchCfgConstants.ERR_CONFIG_FOLDER_CONFLICT);
		}
		// init runs first because TomcatContainer's configuration copies files into, and points
		// at, the folders that init creates.
		VMRunnerConfiguration runCfg = cntnr.getRunnerConfiguration(LaunchUtil.getContainerLocation(cfg));
		// verifyVMInstall gives the JRE chosen on the JRE tab; a JRE with no runner for this mode,
		// run or debug, aborts.
		IVMRunner runner = verifyVMInstall(cfg).getVMRunner(mode);
		if (runner == null) {
			String msg = OXFAppPlugin.getResourceString("OXFAppLaunchConfigurationDelegate2.vmRunnerError.message");
			abort(MessageFormat.format(msg, new Object[] { mode }), null, OXFAppLaunchCfgConstants.ERR_VM_RUNNER_DOES_NOT_EXIST);
		}

		ExecutionArguments args = new ExecutionArguments(getVMArguments(cfg), getProgramArguments(cfg));
		// The container's arguments come first and the user's follow; for Tomcat the program
		// arguments become "start" followed by those from the Arguments tab.
		runCfg.setVMArguments(concat(runCfg.getVMArguments(), args.getVMArgumentsArray()));
		runCfg.setProgramArguments(concat(runCfg.getProgramArguments(), args.getProgramArgumentsArray()));
		runCfg.setEnvironment(getEnvironment(cfg));
		runCfg.setVMSpecificAttributesMap(getVMSpecificAttributesMap(cfg));
		// When this is null, the runner's default working directory is used.
		File wd = verifyWorkingDirectory(cfg);
		if (wd != null)
			runCfg.setWorkingDirectory(wd.getAbsolutePath());

		// DebugPlugin.newProcess takes the process factory from the configuration only.
		if (cfg.getAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, (String)null) == null) {
			// Saving the working copy writes the attribute to the stored configuration, so later
			// launches of it skip this step.
			ILaunchConfigurationWorkingCopy wc = cfg.getWorkingCopy();
			wc.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, PROCESS_FACTORY_ID);
			wc.doSave();
		}
		lnch.setAttribute(OXFAppLaunchCfgConstants.J2EE_CONTAINER_ID, id);
		setDefaultSourceLocator(lnch, cfg);
		runner.run(runCfg, lnch, mon);
	}

	/**
	 * Returns a new array holding a's items followed by b's; neither argument may be null.
	 */
	private static String[] concat(String[] a, String[] b) {
		String[] ret = new String[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
