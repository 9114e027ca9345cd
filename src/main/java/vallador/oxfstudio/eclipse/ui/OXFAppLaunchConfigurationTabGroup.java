/*
 * Lists the tabs in the order the dialog shows them. They all read and write the same
 * configuration, and the delegate reads what the container, arguments, JRE and environment tabs
 * store.
 */
package vallador.oxfstudio.eclipse.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

/**
 * The container tab and the standard Java tabs; the container supplies the classpath.
 */
public class OXFAppLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// The same tabs are used in every mode; the mode argument is not read.
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { new ContainerTab(), new JavaArgumentsTab(),
				new JavaJRETab(), new SourceLookupTab(), new EnvironmentTab(), new CommonTab() };
		setTabs(tabs);
	}
}
