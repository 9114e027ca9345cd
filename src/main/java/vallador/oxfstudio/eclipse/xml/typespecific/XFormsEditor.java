/*
 * Editor for XForms documents, built on the shared XForms provider.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

public class XFormsEditor extends XMLEditor{
	public XFormsEditor() {
		super(XFormsDocumentProvider.instance());
	}
}
