/*
 * Debug process factory that wraps every launched system process in a ContainerProcess, the type
 * J2EEContainerManager expects as a container launch's first process.
 */
package vallador.oxfstudio.eclipse.server;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

public class ProcessFactory
implements IProcessFactory
    {
    public IProcess newProcess(
        final ILaunch lnch,
        final Process proc,
        final String lbl,
        final Map attrbs)
        {
        return new ContainerProcess(lnch, proc, lbl, attrbs);
        }
    }
