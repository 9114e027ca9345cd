/*
 * Turns container location strings from launch configurations into file-system paths. A value of
 * the form "${workspace_loc:<path>}" is resolved against the workspace root to a folder or project
 * and then to its location; any other value is taken as a literal path.
 */
package vallador.oxfstudio.eclipse.server;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtil
    {
    /**
     * matches() needs the whole string to fit, so the variable must start the text and a closing
     * brace must end it.
     */
    public static final String WORK_SPACE_MATCH = "\\$\\{workspace_loc:.*}";

    public static final String WORK_SPACE_PREFIX = "${workspace_loc:";

    public static boolean isWorkSpaceRelative(
        final String dir)
        {
        final boolean ret;
        if (dir == null)
            ret = false;
        else
            ret = dir.matches(WORK_SPACE_MATCH);
        return ret;
        }

    public static IContainer extractWorkSpacePath(
        final String txt)
        {
        if (!isWorkSpaceRelative(txt))
            throw new IllegalArgumentException("dir must match" + WORK_SPACE_MATCH);
        // strip the variable prefix and the closing brace
        final int prfxLen = WORK_SPACE_PREFIX.length();
        // e.g. "${workspace_loc:/web/conf}" has a 16-character prefix, leaving "/web/conf".
        final int end = txt.length() - 1;
        final String dir = txt.substring(prfxLen, end);
        final IWorkspace w = ResourcesPlugin.getWorkspace();
        final IWorkspaceRoot r = w.getRoot();
        // A missing member, or a file rather than a folder or project, yields null.
        final IResource res = r.findMember(dir);
        IContainer ret = null;
        if (res instanceof IContainer)
            ret = (IContainer)res;
        return ret;
        }

    public static IPath toPath(
        final String txt)
        {
        final IPath ret;
        if (isWorkSpaceRelative(txt))
            {
            final IContainer c = extractWorkSpacePath(txt);
            // Null when the workspace path does not resolve to a container or that container has
            // no local location.
            ret = (c == null) ? null : c.getLocation();
            }
        else
            ret = new Path(txt);
        return ret;
        }

    public static IPath getContainerLocation(
        final ILaunchConfiguration cfg)
    throws CoreException
        {
        final String sloc = cfg.getAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_LOC_ID, (String)null);
        // A missing attribute gives null rather than a path.
        final IPath ret = (sloc == null) ? null : toPath(sloc);
        return ret;
        }

    private LaunchUtil()
        {
        super();
        }
    }
