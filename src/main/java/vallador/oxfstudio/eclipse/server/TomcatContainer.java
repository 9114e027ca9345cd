/*
 * Supplies the Tomcat-specific parts of a J2EEContainer: the config and log folders sit under the
 * home folder, and getRunnerConfiguration builds the JVM launch. Before it builds the launch,
 * getRunnerConfiguration copies the installation's config files into the workspace config folder,
 * so they are in place when Tomcat reads them through catalina.base. terminate ends the process
 * through ContainerProcess.destroy when it can, and otherwise through IProcess.terminate.
 */
package vallador.oxfstudio.eclipse.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * The default container: the Apache Tomcat installed at the launch's location, run with its base
 * (catalina.base) in the home folder. The config folder starts as a copy of the installation's
 * conf folder (etc in Debian's layout); files already there are kept.
 */
public class TomcatContainer
extends J2EEContainer
    {
    public TomcatContainer(
        final J2EEContainerDescriptor desc)
        {
        super(desc);
        }

    protected IFolder getConfigFolder()
        {
        return getHomeFolder().getFolder("conf");
        }

    protected IFolder getLogFolder()
        {
        return getHomeFolder().getFolder("logs");
        }

    protected String getMainClass()
        {
        return "org.apache.catalina.startup.Bootstrap";
        }

    private void copyConfigFiles(
        final File src)
    throws CoreException
        {
        final File[] files = src.listFiles();
        // listFiles returns null when src is not a directory or cannot be read, so a missing conf
        // or etc folder copies nothing instead of failing.
        for (int i = 0; (files != null) && (i < files.length); i++)
            {
            final IFile f = getConfigFolder().getFile(files[i].getName());
            // Subfolders are skipped, so only top-level files are copied, and a copy the user
            // edited in the workspace survives later launches.
            if ((files[i].isFile()) && (!f.exists()))
                {
                try
                    {
                    final StringBuffer txt = getFileContents(new Path(files[i].getPath()));
                    // The bytes written are the text encoded with the platform default charset;
                    // the true flag makes create proceed even when the workspace is out of sync
                    // with the file system.
                    f.create(new ByteArrayInputStream(txt.toString().getBytes()), true, null);
                    }
                catch(final IOException e)
                    {
                    // A failed read is reported through abort with the config-folder-conflict
                    // code.
                    abort(e.getLocalizedMessage(), e, OXFAppLaunchCfgConstants.ERR_CONFIG_FOLDER_CONFLICT);
                    }
                }
            }
        }

    public VMRunnerConfiguration getRunnerConfiguration(
        final IPath loc)
    throws CoreException
        {
        final String main = getMainClass();
        if (main == null)
            abort(OXFAppPlugin.getResourceString("J2EEContainer.mainClassError.message"), null, OXFAppLaunchCfgConstants.ERR_CONTAINER_MAIN_CLASS_NOT_DEFINED);
        final File home = loc.toFile();
        final File conf = new File(home, "conf");
        // Example: with loc /usr/share/tomcat, the copy uses /usr/share/tomcat/conf when that is a
        // directory and /usr/share/tomcat/etc otherwise.
        copyConfigFiles(conf.isDirectory() ? conf : new File(home, "etc"));
        final File bin = new File(home, "bin");
        // Only Tomcat's bootstrap and JULI jars and the JDK tools jar go on the classpath;
        // Bootstrap finds the rest of Tomcat from catalina.home.
        final String[] cp = new String[] { new File(bin, "bootstrap.jar").getPath(), new File(bin, "tomcat-juli.jar").getPath(), getJDKToolsJar().getPath() };
        // catalina.base points at the workspace home folder, so Tomcat reads conf and writes logs
        // there, in the same folders that getConfigFolder and getLogFolder return.
        final String base = getHomeFolder().getLocation().toOSString();
        final String logCfg = getConfigFolder().getFile("logging.properties").getLocation().toOSString();
        final VMRunnerConfiguration ret = new VMRunnerConfiguration(main, cp);
        // ClassLoaderLogManager comes from tomcat-juli.jar on the classpath, and the logging
        // config is the copied logging.properties, which is why the copy must run first.
        ret.setVMArguments(new String[] { "-Dcatalina.home=" + home.getPath(), "-Dcatalina.base=" + base, "-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager", "-Djava.util.logging.config.file=" + logCfg });
        // The delegate may append the user's program arguments after "start".
        ret.setProgramArguments(new String[] { "start" });
        return ret;
        }

    public void terminate(
        final IProcess p)
    throws OXFStudioException
        {
        try
            {
            // When the platform's terminate is used instead, its DebugException is rethrown as an
            // OXFStudioException.
            if (p instanceof ContainerProcess)
                ((ContainerProcess)p).destroy();
            else
                p.terminate();
            }
        catch(final DebugException e)
            {
            throw new OXFStudioException(e.getLocalizedMessage(), e);
            }
        }
    }
