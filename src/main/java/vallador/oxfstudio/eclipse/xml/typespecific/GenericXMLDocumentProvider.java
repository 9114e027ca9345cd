/*
 * Document provider for generic XML files, kept as one shared instance that Eclipse's
 * DocumentProviderRegistry builds for the extension key below. instance() asks the registry for it
 * on first use, and the provider supplies the simple schema factory.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.util.AbstractXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SimpleSchemaFactory;

import org.eclipse.ui.texteditor.DocumentProviderRegistry;

public class GenericXMLDocumentProvider extends AbstractXMLDocumentProvider {
	/**
	 * Set only by the constructor, so it stays null until the registry has built this provider.
	 */
	private static AbstractXMLDocumentProvider theInstance;

	public static final String XML_DOCUMENT_EXTENSION_ID =
		".oxfXML";

	public static AbstractXMLDocumentProvider instance() {
		if (theInstance == null) {
			DocumentProviderRegistry dr = DocumentProviderRegistry.getDefault();
			// The result is ignored: the lookup makes the registry construct this class, and the
			// constructor fills theInstance.
			dr.getDocumentProvider(XML_DOCUMENT_EXTENSION_ID);
			assert theInstance != null;
		}
		return theInstance;
	}

	/**
	 * Only to be called by the corresponding DocumentProviderRegistry extension.
	 */
	public GenericXMLDocumentProvider() {
		assert theInstance == null;
		theInstance = this;
	}

	public SchemaFactory getSchemaFactory() {
		return SimpleSchemaFactory.instance;
	}
}
