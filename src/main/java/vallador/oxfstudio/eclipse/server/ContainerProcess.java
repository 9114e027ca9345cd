/*
 * Wraps the JVM of a container launch so that terminate looks up the container from the launch's
 * container id attribute and asks it to stop this process, while destroy is the direct path to
 * RuntimeProcess's own termination.
 */
package vallador.oxfstudio.eclipse.server;

import java.util.Map;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * The JVM of a container launch. Terminate goes through the launch's container, which ends the
 * process with destroy().
 */
public class ContainerProcess
extends RuntimeProcess
    {
    public ContainerProcess(
        final ILaunch lnch,
        final Process proc,
        final String lbl,
        final Map attrbs)
        {
        super(lnch, proc, lbl, attrbs);
        }

    public void terminate()
    throws DebugException
        {
        final String id = getLaunch().getAttribute(OXFAppLaunchCfgConstants.J2EE_CONTAINER_ID);
        final J2EEContainerManager mgr = J2EEContainerManager.getInstance();
        // A missing id or manager leaves no container, and the JVM is then ended directly.
        final IJ2EEContainer cntnr = ((id == null) || (mgr == null)) ? null : mgr.createContainer(id);
        if (cntnr == null)
            destroy();
        else
            {
            try
                {
                cntnr.stop(this);
                }
            catch(final OXFStudioException e)
                {
                // The failure becomes a DebugException with the target-request-failed code,
                // carrying the original exception.
                final Status sts = new Status(IStatus.ERROR, OXFAppPlugin.PLUGIN_ID, DebugException.TARGET_REQUEST_FAILED, e.getMessage(), e);
                throw new DebugException(sts);
                }
            }
        }

    /**
     * Ends the JVM itself.
     */
    public void destroy()
    throws DebugException
        {
        // Calls the superclass directly; calling this.terminate would go back through the
        // container.
        super.terminate();
        }
    }
