/*
 * Keeps the registry of container types contributed through the container extension point, maps
 * each descriptor to its factory, and tracks the default container type taken from the plugin
 * preference. Containers are made by their factories on demand and cached by id, so each id yields
 * one shared instance. The running container is found by scanning debug launches for one tagged
 * with the container id attribute and mapping that id back to the cached container.
 */
package vallador.oxfstudio.eclipse.server;

import java.util.Set;
import java.util.TreeMap;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;

public class J2EEContainerManager
    {
    /**
     * Created lazily by getInstance and then kept for the life of the class.
     */
    private static J2EEContainerManager instance;

    private J2EEContainerDescriptor defaultContainerDescriptor;

    /**
     * Keyed by descriptor in compareTo order; values are factory objects already checked to
     * implement IJ2EEContainerFactory.
     */
    private final TreeMap containerDescToFactoryMap = new TreeMap();

    /**
     * Maps a container id string to the container built for it, so repeated createContainer calls
     * reuse one instance.
     */
    private TreeMap containers = new TreeMap();

    public static J2EEContainerManager getInstance()
        {
        final OXFAppPlugin op = OXFAppPlugin.getDefault();
        // No instance is created while the plugin is not running, so callers can get null before
        // first use.
        if ((op.running()) && (instance == null))
            instance = new J2EEContainerManager();
        return instance;
        }

    private J2EEContainerManager()
        {
        final J2EEContainerDescriptor[] cntrDescs = createContainerDescriptors();
        final String defaultContainerID = OXFAppPlugin.getPreference(OXFAppLaunchCfgConstants.DEFAULT_CONTAINER_ID_KEY);
        boolean found = false;
        // A null preference never matches, since equals(null) is false, so the fallback below
        // covers it.
        for (int i = 0; i < cntrDescs.length; i++)
            {
            final String dscID = cntrDescs[i].getID();
            if (dscID.equals(defaultContainerID))
                {
                found = true;
                break;
                }
            }
        // Falls back to the built-in default id when the saved id is missing, empty or names a
        // type no longer contributed; if that id is not contributed either, the default stays
        // null.
        if ((!found) || (defaultContainerID == null) || ("".equals(defaultContainerID)))
            setDefaultContainerID(OXFAppLaunchCfgConstants.ID_DEFAULT_CONTAINER);
        else
            setDefaultContainerID(defaultContainerID);
        }

    private J2EEContainerDescriptor[] createContainerDescriptors()
        {
        // The registry is read only while the map is empty, so later calls just return the known
        // descriptors.
        if (containerDescToFactoryMap.size() == 0)
            {
            final IExtensionRegistry reg = Platform.getExtensionRegistry();
            final IConfigurationElement[] cfgElmnts = reg.getConfigurationElementsFor(OXFAppLaunchCfgConstants.CFG_ELEMENT_ID);
            for (int i = 0; i < cfgElmnts.length; i++)
                {
                final IConfigurationElement elt = cfgElmnts[i];
                final String nam = elt.getName();
                // An element is kept only if it is named "container", has both id and name
                // attributes, and its factoryClass instantiates to an IJ2EEContainerFactory; any
                // other element is skipped without notice.
                if (nam.equals("container"))
                    {
                    final String id = elt.getAttribute("id");
                    if (id != null)
                        {
                        final String label = elt.getAttribute("name");
                        if (label != null)
                            {
                            final String slr = elt.getAttribute("locationRequired");
                            // Boolean.parseBoolean(null) is false, so a missing attribute means no
                            // location is required.
                            final boolean locReq = Boolean.parseBoolean(slr);
                            try
                                {
                                final Object fctry = elt.createExecutableExtension("factoryClass");
                                if (fctry instanceof IJ2EEContainerFactory)
                                    {
                                    final J2EEContainerDescriptor desc = new J2EEContainerDescriptor(id, label, locReq);
                                    containerDescToFactoryMap.put(desc, fctry);
                                    }
                                }
                            catch(final CoreException e)
                                {
                                // A factory that cannot be created is logged and its element
                                // skipped, so one bad contribution does not stop the others
                                // loading.
                                OXFAppPlugin.log(e, "createContainerDescriptors() handling CoreException");
                                }
                            }
                        }
                    }
                }
            }

        final J2EEContainerDescriptor[] ret = getContainerDescriptors();
        return ret;
        }

    private boolean isContainerLaunch(
        final ILaunch lnch)
        {
        // Any non-null value counts; the attribute's content is not checked here.
        if (lnch.getAttribute(OXFAppLaunchCfgConstants.J2EE_CONTAINER_ID) != null)
            return true;
        return false;
        }

    public J2EEContainerDescriptor[] getContainerDescriptors()
        {
        // The array follows the map's key order, i.e. sorted by id, then label.
        final J2EEContainerDescriptor[] ret = new J2EEContainerDescriptor[containerDescToFactoryMap.size()];
        final Set descs = containerDescToFactoryMap.keySet();
        descs.toArray(ret);
        return ret;
        }

    public String getDefaultContainerID()
        {
        final String ret = (defaultContainerDescriptor == null) ? null : defaultContainerDescriptor.getID();
        return ret;
        }

    public String getDefaultContainerLabel()
        {
        if (defaultContainerDescriptor == null)
            return null;
        return defaultContainerDescriptor.getLabel();
        }

    public void setDefaultContainerID(
        final String id)
        {
        final J2EEContainerDescriptor[] descs = getContainerDescriptors();
        for (int i = 0; i < descs.length; i++)
            {
            final String dscId = descs[i].getID();
            // An id that matches no descriptor changes nothing, leaving the previous default in
            // place.
            if (dscId.equals(id))
                {
                defaultContainerDescriptor = descs[i];
                break;
                }
            }
        }

    public IJ2EEContainer createContainer(
        final String tstId)
        {
        final OXFAppPlugin op = OXFAppPlugin.getDefault();
        // The cache is checked first, so a cached container is returned even when the plugin is no
        // longer running.
        IJ2EEContainer ret = (IJ2EEContainer)containers.get(tstId);
        if ((ret == null) && (op.running()))
            {
            final J2EEContainerDescriptor desc = getContainerDescriptor(tstId);
            if (desc != null)
                {
                final IJ2EEContainerFactory f = getFactory(desc);
                // The new container is cached under the requested id; null is returned when no
                // descriptor has that id.
                ret = f.createContainer(desc);
                containers.put(tstId, ret);
                }
            }
        return ret;
        }

    public J2EEContainerDescriptor getContainerDescriptor(
        final String tstId)
        {
        J2EEContainerDescriptor ret = null;
        if (tstId != null)
            {
            final J2EEContainerDescriptor[] descs = getContainerDescriptors();
            // The first descriptor with the id wins; the loop stops once ret is set.
            for (int i = 0; (i < descs.length) && (ret == null); i++)
                {
                final J2EEContainerDescriptor desc = descs[i];
                final String id = desc.getID();
                if (tstId.equals(id))
                    ret = desc;
                }
            }
        return ret;
        }

    public IJ2EEContainerFactory getFactory(
        final J2EEContainerDescriptor desc)
        {
        final IJ2EEContainerFactory ret = (IJ2EEContainerFactory)containerDescToFactoryMap.get(desc);
        return ret;
        }

    public ContainerProcess getRunningContainerProcess()
        {
        final DebugPlugin dbgPlgn = DebugPlugin.getDefault();
        final ILaunchManager lmgr = dbgPlgn.getLaunchManager();
        final ILaunch[] lnchs = lmgr.getLaunches();
        ILaunch cntnrLnch = null;
        for (int i = 0; i < lnchs.length; i++)
            {
            final ILaunch tstLnch = lnchs[i];
            // Only the first live launch carrying the container id is used, in the order the
            // launch manager reports them.
            if ((!tstLnch.isTerminated()) && (isContainerLaunch(tstLnch)))
                {
                cntnrLnch = tstLnch;
                break;
                }
            }

        final ContainerProcess ret;
        if (cntnrLnch == null)
            ret = null;
        else
            {
            final IProcess[] lnchProcs = cntnrLnch.getProcesses();
            // The launch's first process is cast to ContainerProcess, the type ProcessFactory
            // creates.
            ret = (lnchProcs.length == 0) ? null : (ContainerProcess)lnchProcs[0];
            }

        return ret;
        }

    public IJ2EEContainer getRunningContainer()
        {
        final ContainerProcess cp = getRunningContainerProcess();
        final IJ2EEContainer ret;
        if (cp != null)
            {
            final ILaunch l = cp.getLaunch();
            final String id = l.getAttribute(OXFAppLaunchCfgConstants.J2EE_CONTAINER_ID);
            // The launch's container id goes through createContainer, so the cached container is
            // returned, or a new one is built if none is cached yet.
            ret = createContainer(id);
            }
        else
            ret = null;
        return ret;
        }
    }
