/*
 * Document provider for XForms files, kept as one shared instance that the
 * DocumentProviderRegistry creates for the extension key below. instance() triggers that creation
 * on first use, and the provider supplies the XForms schema factory.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.util.AbstractXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.eclipse.ui.texteditor.DocumentProviderRegistry;

public class XFormsDocumentProvider extends AbstractXMLDocumentProvider {
	private static AbstractXMLDocumentProvider theInstance;

	public static final String XFORMS_DOCUMENT_EXTENSION_ID =
		".oxfXForms";

	public static AbstractXMLDocumentProvider instance() {
		if (theInstance == null) {
			DocumentProviderRegistry dr = DocumentProviderRegistry.getDefault();
			// The return value is unused; the lookup makes the registry run the constructor, which
			// sets theInstance.
			dr.getDocumentProvider(XFORMS_DOCUMENT_EXTENSION_ID);
			assert theInstance != null;
		}
		return theInstance;
	}

	/**
	 * Only to be called by the corresponding DocumentProviderRegistry extension.
	 */
	public XFormsDocumentProvider() {
		assert theInstance == null;
		theInstance = this;
	}

	public SchemaFactory getSchemaFactory() {
		return XFormsDocSchemaFactory.instance;
	}
}
