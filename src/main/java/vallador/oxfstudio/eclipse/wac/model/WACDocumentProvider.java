package vallador.oxfstudio.eclipse.wac.model;

import vallador.oxfstudio.eclipse.xml.util.AbstractXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.eclipse.ui.texteditor.DocumentProviderRegistry;

/**
 * The document provider of page-flow.xml files, shared by WACEditor and XMLBuilder.
 */
public class WACDocumentProvider extends AbstractXMLDocumentProvider {
	private static WACDocumentProvider theInstance;

	public static final String WAC_DOCUMENT_EXTENSION_ID =
		".oxfWAC";

	/**
	 * The result is ignored. Asking the registry for this ID makes it run the constructor, which
	 * sets theInstance.
	 */
	public static WACDocumentProvider instance() {
		if (theInstance == null) {
			DocumentProviderRegistry dr = DocumentProviderRegistry.getDefault();
			dr.getDocumentProvider(WAC_DOCUMENT_EXTENSION_ID);
			assert theInstance != null;
		}
		return theInstance;
	}

	/**
	 * Only to be called by the corresponding DocumentProviderRegistry extension.
	 */
	public WACDocumentProvider() {
		assert theInstance == null;
		theInstance = this;
	}

	public SchemaFactory getSchemaFactory() {
		return ConfigDocSchemaFactory.instance;
	}
}
