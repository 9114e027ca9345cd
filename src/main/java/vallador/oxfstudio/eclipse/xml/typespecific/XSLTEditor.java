/*
 * Editor for XSLT documents, built on the shared XSLT provider.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

public class XSLTEditor extends XMLEditor{
	public XSLTEditor() {
		super(XSLTDocumentProvider.instance());
	}
}
