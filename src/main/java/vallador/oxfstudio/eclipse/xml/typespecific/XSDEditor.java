/*
 * Editor for XSD documents, built on the shared XSD provider.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

public class XSDEditor extends XMLEditor{
	public XSDEditor() {
		super(XSDDocumentProvider.instance());
	}
}
