/*
 * Editor configuration bound to the shared generic XML document provider, passing false.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.editor.XMLConfiguration;

class GenericXMLConfiguration extends XMLConfiguration {
	GenericXMLConfiguration() {
		super(GenericXMLDocumentProvider.instance(), false);
	}
}
