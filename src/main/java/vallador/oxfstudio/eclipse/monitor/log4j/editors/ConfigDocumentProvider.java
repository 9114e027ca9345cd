package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.xml.util.AbstractXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.eclipse.ui.texteditor.DocumentProviderRegistry;

/**
 * The Document Provider for a Log4J configuration file.
 */

public class ConfigDocumentProvider 
    extends AbstractXMLDocumentProvider
{
    
    /**
     * An extension associated with Log4J configuration files.
     */

    public static final String LOG4J_DOCUMENT_EXTENSION_ID = ".oxfLog4j";
    
    /**
     * The singular instance of this Document Provider.
     */
    
    private static AbstractXMLDocumentProvider theInstance;
    
    /**
     * Returns the singular instance of this Document Provider.
     * 
     * Looking up the extension in the registry makes it construct the
     * provider, which registers itself as the instance.
     * 
     * @return the singular instance of this Document Provider.
     */
    
    public static AbstractXMLDocumentProvider instance()
    {
        // Lazy and unsynchronized. The lookup below is expected to construct the provider
        // registered for this extension, and its constructor sets theInstance. The assert is
        // checked only when assertions are enabled.
        if (theInstance == null) {
            DocumentProviderRegistry dr = DocumentProviderRegistry.getDefault();
            dr.getDocumentProvider(LOG4J_DOCUMENT_EXTENSION_ID);
            assert theInstance != null;
        }
        return theInstance;
    }
    
    /**
     * Constructor.
     * 
     * Asserts (and initializes) synchronization of the actual instance of
     * this Document Provider, and the theInstance static variable.
     */
    
    public ConfigDocumentProvider() {
        // Construction must happen at most once. A second construction trips the assert when
        // assertions are on, and otherwise silently replaces the instance.
        assert theInstance == null;
        theInstance = this;
    }
    
    /**
     * Returns the schema factory for Log4J configuration documents.
     */

    public SchemaFactory getSchemaFactory()
    {
        return ConfigDocSchemaFactory.instance;
    }

}
