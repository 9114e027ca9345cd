package vallador.oxfstudio.eclipse.server;

/**
 * Factory of the plug-in's default container, vallador.oxfstudio.eclipse.container.default.
 */
public class TomcatContainerFactory
implements IJ2EEContainerFactory
    {
    public IJ2EEContainer createContainer(
        final J2EEContainerDescriptor desc)
        {
        return new TomcatContainer(desc);
        }
    }
