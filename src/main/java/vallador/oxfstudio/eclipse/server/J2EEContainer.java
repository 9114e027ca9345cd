/*
 * Base for J2EE container adapters that prepares a workspace area for each container and gives
 * subclasses shared helpers. init builds, in order, a ".oxfContainers" project tagged with the
 * container-config nature, a home folder named after the descriptor's label, and the config and
 * log folders that subclasses supply. Any CoreException during that setup is turned into an
 * OXFStudioException. Subclasses provide the config folder, log folder and main class, and can use
 * abort to raise error statuses, getJDKToolsJar to find the default VM's tools.jar, and
 * getFileContents to read a file into memory.
 */
package vallador.oxfstudio.eclipse.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;

public abstract class J2EEContainer
implements IJ2EEContainer
    {
    /**
     * Fixed at construction; its label names the home folder, so two containers with the same
     * label share one folder.
     */
    protected final J2EEContainerDescriptor descriptor;
    /**
     * Null means getHost reports "localhost".
     */
    protected String host;
    /**
     * Zero means getTimeout reports 30.
     */
    protected int timeout;

    protected J2EEContainer(
        final J2EEContainerDescriptor desc)
        {
        super();
        descriptor = desc;
        }

    private void createConfigFolder()
    throws CoreException
        {
        final IFolder folder = getConfigFolder();
        // Existing folders are kept as they are, so init can run again without error.
        if (!folder.exists())
            folder.create(true, true, null);
        }

    private void createLogFolder()
    throws CoreException
        {
        final IFolder folder = getLogFolder();
        if (!folder.exists())
            folder.create(true, true, null);
        }

    private void createHomeFolder()
    throws CoreException
        {
        final IFolder folder = getHomeFolder();
        if (!folder.exists())
            folder.create(true, true, null);
        }

    private void createContainersProject()
    throws CoreException
        {
        final IProject prj = getContainersProject();
        if (prj.exists())
            {
            // The project is opened before hasNature is called, because Eclipse cannot read the
            // natures of a closed project.
            if (!prj.isOpen())
                prj.open(null);
            // An existing project without the nature is not claimed; setup stops with
            // ERR_CONFIG_FOLDER_CONFLICT instead of writing into it.
            if (!prj.hasNature("vallador.oxfstudio.eclipse.j2eeContainerConfigNature"))
                {
                final String msg = OXFAppPlugin.getResourceString("J2EEContainer.configFolderConflictError.message");
                abort(msg, null, OXFAppLaunchCfgConstants.ERR_CONFIG_FOLDER_CONFLICT);
                }
            }
        else
            {
            // A new project must be created and opened before its description can be read;
            // setNatureIds replaces the whole nature list, here with exactly one id.
            prj.create(null);
            prj.open(null);
            final IProjectDescription desc = prj.getDescription();
            final String[] natures = new String[] { "vallador.oxfstudio.eclipse.j2eeContainerConfigNature" };
            desc.setNatureIds(natures);
            prj.setDescription(desc, null);
            }
        }

    protected abstract IFolder getConfigFolder();

    protected abstract IFolder getLogFolder();

    protected abstract String getMainClass();

    protected void abort(
        final String msg,
        final Throwable excptn,
        final int code)
    throws CoreException
        {
        // The status carries the plugin id, one of the OXFAppLaunchCfgConstants error codes and
        // excptn, which init later unwraps as the cause.
        final Status sts = new Status(IStatus.ERROR, "vallador.oxfstudio.eclipse", code, msg, excptn);
        throw new CoreException(sts);
        }

    protected File getJDKToolsJar()
        {
        final IVMInstall vm = JavaRuntime.getDefaultVMInstall();
        // The path is <install>/lib/tools.jar of the workspace default JVM; the File is built
        // whether or not the jar exists there.
        final File vmLoc = vm.getInstallLocation();
        final File lib = new File(vmLoc, "lib");
        final File ret = new File(lib, "tools.jar");
        return ret;
        }

    protected StringBuffer getFileContents(
        final IPath pth)
    throws IOException
        {
        // Each line is appended with a single '\n', so CRLF endings become LF and a final newline
        // is added even when the file has none; e.g. "a\r\nb" yields "a\nb\n".
        final StringBuffer ret = new StringBuffer();
        FileReader rdr = null;
        BufferedReader in = null;
        try
            {
            rdr = new FileReader(pth.toOSString());
            in = new BufferedReader(rdr);
            String ln = in.readLine();
            while (ln != null)
                {
                ret.append(ln);
                ret.append('\n');
                ln = in.readLine();
                }
            return ret;
            }
        finally
            {
            // closing the buffered reader also closes the underlying file reader
            if (in == null)
                OXFAppPlugin.silentClose(rdr);
            else
                OXFAppPlugin.silentClose(in);
            }
        }

    protected IFolder getHomeFolder()
        {
        // The home folder sits directly under the containers project, e.g. ".oxfContainers/Tomcat"
        // for the label "Tomcat".
        final IProject prj = getContainersProject();
        final String lbl = descriptor.getLabel();
        final IFolder ret = prj.getFolder(lbl);
        return ret;
        }

    protected IProject getContainersProject()
        {
        final IWorkspace ws = OXFAppPlugin.getWorkspace();
        final IWorkspaceRoot root = ws.getRoot();
        // Every container shares this one project; the handle is returned whether or not the
        // project exists yet.
        final IProject ret = root.getProject(".oxfContainers");
        return ret;
        }

    public void stop(final IProcess p)
    throws OXFStudioException
        {
        terminate(p);
        }

    public String getHost()
        {
        final String ret = (host == null) ? "localhost" : host;
        return ret;
        }

    public int getTimeout()
        {
        final int ret = (timeout == 0) ? 30 : timeout;
        return ret;
        }

    public void init()
    throws OXFStudioException
        {
        try
            {
            // The project must exist and be open before any folder inside it can be created, so it
            // is set up first.
            createContainersProject();
            createHomeFolder();
            createConfigFolder();
            createLogFolder();
            }
        catch(final CoreException e)
            {
            // CoreException reports the exception stored in its status as its cause, so the
            // message comes from that underlying failure when one was given, and from the
            // CoreException itself otherwise.
            Throwable cause = e.getCause();
            cause = (cause == null) ? e : cause;
            final String msg = cause.getLocalizedMessage();
            throw new OXFStudioException(msg, cause);
            }
        }

    public J2EEContainerDescriptor getDescriptor()
        {
        return descriptor;
        }
    }
