package vallador.oxfstudio.eclipse.server;

/**
 * Named by the factoryClass attribute of a "container" element; needs a public no-argument
 * constructor.
 */
public interface IJ2EEContainerFactory
    {
    IJ2EEContainer createContainer(
        J2EEContainerDescriptor desc);
    }
