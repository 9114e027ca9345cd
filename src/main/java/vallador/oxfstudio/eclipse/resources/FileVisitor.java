package vallador.oxfstudio.eclipse.resources;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

/**
 * Walks the workspace and its changes, handing every file that resToFile accepts to the hooks.
 * A whole workspace walk goes to visitFile; each change delta to fileAdded, fileChanged or
 * fileRemoved, followed by one processChanges call.
 */
public abstract class FileVisitor implements IResourceProxyVisitor, IResourceDeltaVisitor, IResourceChangeListener {
  protected FileVisitor() {
  }

  /**
   * Null for the resources to ignore.
   */
  protected abstract IFile resToFile(IResource res);

  protected abstract IFile resToFile(IResourceProxy res);

  protected abstract void fileAdded(IFile f);

  protected abstract void fileChanged(IFile f);

  protected abstract void fileRemoved(IFile f);

  protected abstract void visitFile(IFile f);

  /**
   * Called once after all the files of a change delta.
   */
  protected abstract void processChanges();

  public boolean visit(IResourceProxy proxy) {
    IFile f = resToFile(proxy);
    if (f != null)
      visitFile(f);
    return true;
  }

  public boolean visit(IResourceDelta delta) {
    IFile f = resToFile(delta.getResource());
    if (f != null) {
      switch(delta.getKind()) {
        case IResourceDelta.ADDED:
          fileAdded(f);
          break;
        case IResourceDelta.REMOVED:
          fileRemoved(f);
          break;
        case IResourceDelta.CHANGED:
          if ((delta.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0)
            fileChanged(f);
          break;
      }
    }
    return true;
  }

  public void resourceChanged(IResourceChangeEvent event) {
    IResourceDelta delta = event.getDelta();
    // PRE_CLOSE and PRE_DELETE events carry no delta
    if (delta != null) {
      try {
        delta.accept(this);
      }
      catch(CoreException e) {
        OXFAppPlugin.log(e,null);
      }
      processChanges();
    }
  }
}
