/*
 * Editor for XPL pipeline documents, built on the shared XPL provider.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

public class XPLEditor extends XMLEditor{
	public XPLEditor() {
		super(XPLDocumentProvider.instance());
	}
}
