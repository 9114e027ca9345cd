/*
 * A project nature that changes nothing when configured or deconfigured. It only keeps the project
 * that the workspace hands it through setProject, so that getProject can return it.
 */
package vallador.oxfstudio.eclipse.server;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * Marks the ".oxfContainers" project that J2EEContainer creates; it configures nothing.
 */
public class J2EEContainerConfigNature
implements IProjectNature
    {
    private IProject project;

    public void configure()
        {
        }

    public void deconfigure()
        {
        }

    public IProject getProject()
        {
        return project;
        }

    public void setProject(
        final IProject prj)
        {
        project = prj;
        }
    }
