/*
 * configure adds XMLBuilder to the project's build spec and deconfigure removes it. Each edits a
 * copy of the command list and writes the description back with setDescription, because changes to
 * a fetched description take effect only when it is set.
 */
package vallador.oxfstudio.eclipse.wac.model;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * A project with this nature has its page-flow.xml files checked by XMLBuilder.
 */
public class WACNature implements IProjectNature {
	public static final String BUILDER_ID = "vallador.oxfstudio.eclipse.XMLBuilder";

	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription d = project.getDescription();
		ArrayList cmds = new ArrayList(Arrays.asList(d.getBuildSpec()));
		for (int i = 0; i < cmds.size(); i++) {
			// The builder is already present, so return without calling setDescription;
			// configuring twice adds no duplicate.
			if (((ICommand) cmds.get(i)).getBuilderName().equals(BUILDER_ID)) {
				return;
			}
		}
		ICommand c = d.newCommand();
		c.setBuilderName(BUILDER_ID);
		cmds.add(c);
		d.setBuildSpec((ICommand[]) cmds.toArray(new ICommand[cmds.size()]));
		project.setDescription(d, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription d = project.getDescription();
		ArrayList cmds = new ArrayList(Arrays.asList(d.getBuildSpec()));
		// Walking backwards means removing an entry does not skip the next one, so every copy of
		// the builder is removed.
		for (int i = cmds.size() - 1; i >= 0; i--) {
			if (((ICommand) cmds.get(i)).getBuilderName().equals(BUILDER_ID)) {
				cmds.remove(i);
			}
		}
		d.setBuildSpec((ICommand[]) cmds.toArray(new ICommand[cmds.size()]));
		project.setDescription(d, null);
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject p) {
		project = p;
	}
}
