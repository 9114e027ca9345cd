/*
 * Document provider contract for the XML editors: the platform's provider interfaces plus access
 * to the schema factory and a way to map an open document back to its workspace file.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProviderExtension;
import org.eclipse.ui.texteditor.IDocumentProviderExtension2;
import org.eclipse.ui.texteditor.IDocumentProviderExtension3;

public interface IXMLDocumentProvider
	extends IDocumentProvider,
			IDocumentProviderExtension,
			IDocumentProviderExtension2,
			IDocumentProviderExtension3
{
	public SchemaFactory getSchemaFactory();
	public IFile getFile(IDocument doc);
}
