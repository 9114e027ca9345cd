/*
 * Editor for generic XML that combines the shared generic provider with its own configuration.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

public class GenericXMLEditor extends XMLEditor{
	public GenericXMLEditor() {
		super(GenericXMLDocumentProvider.instance(), new GenericXMLConfiguration());
	}
}
