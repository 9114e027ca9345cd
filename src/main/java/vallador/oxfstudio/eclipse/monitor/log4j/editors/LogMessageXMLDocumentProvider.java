/*
 * Supplies log-message documents that carry an XML partitioner, and keeps one shared provider. The
 * Eclipse document provider registry builds the provider for the ".oxfLogMessage" extension, and
 * the constructor records that object in theInstance. instance() performs that lookup only while
 * nothing has been recorded, so configurations can reach the provider before anything else has
 * constructed it. doCreateDocument connects a new partitioner to each document and then registers
 * it under the XML partitioner ID.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.xml.editor.IXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SimpleSchemaFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;

public class LogMessageXMLDocumentProvider extends
        AbstractLogMessageDocumentProvider implements IXMLDocumentProvider {
    
    private static IXMLDocumentProvider theInstance;
    public static final String LOG_MESSAGE_DOCUMENT_EXTENSION_ID = ".oxfLogMessage";
    
    public static IXMLDocumentProvider instance() {
        if (theInstance == null) {
            DocumentProviderRegistry dr = DocumentProviderRegistry.getDefault();
            // Looking up the provider makes the registry construct it, which sets theInstance
            dr.getDocumentProvider(LOG_MESSAGE_DOCUMENT_EXTENSION_ID);
            assert theInstance != null;
        }
        return theInstance;
    }
    
    public LogMessageXMLDocumentProvider() {
        // When assertions are enabled, a second construction fails here, because instance() hands
        // out only the first recorded provider.
        assert theInstance == null;
        theInstance = this;
    }

    protected AbstractLogMessageDocument doCreateDocument() {
        LogMessageXMLDocument ret = new LogMessageXMLDocument();
        IDocumentPartitioner p = new XMLPartitioner(this);
        // The partitioner is connected to the new document before it is registered on it.
        p.connect(ret);
        ret.setDocumentPartitioner(XMLPartitioner.XML_PARTITIONER_ID, p);
        return ret;
    }
    
    public SchemaFactory getSchemaFactory() {
        return SimpleSchemaFactory.instance;
    }

    /**
     * No workspace file backs these documents, so every document gets null.
     */
    public IFile getFile(IDocument d) { return null; }
}
