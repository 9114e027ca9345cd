package vallador.oxfstudio.eclipse.server;

import vallador.oxfstudio.OXFStudioException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * A container that an OXF application launch starts in its own JVM.
 */
public interface IJ2EEContainer
    {
    /**
     * Creates the container's home, config and log folders in the ".oxfContainers" project.
     */
    void init()
    throws OXFStudioException;

    /**
     * The JVM that runs the container installed at loc: main class, classpath and arguments.
     */
    VMRunnerConfiguration getRunnerConfiguration(
        IPath loc)
    throws CoreException;

    void stop(
        IProcess p)
    throws OXFStudioException;

    /**
     * Ends the container's process.
     */
    void terminate(
        IProcess p)
    throws OXFStudioException;

    String getHost();

    int getTimeout();

    J2EEContainerDescriptor getDescriptor();
    }
