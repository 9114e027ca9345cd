package vallador.oxfstudio.eclipse.xml.util;

import java.util.Iterator;

import vallador.oxfstudio.eclipse.xml.editor.IXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Provides workspace files as documents parsed by an XMLPartitioner under ".xmlObjPosition",
 * with a marker annotation model. Subclasses give the schema factory.
 */
public abstract class AbstractXMLDocumentProvider
	extends FileDocumentProvider
	implements IXMLDocumentProvider {

	protected IDocument createEmptyDocument() {
		return new PartiallySynchronizedDocument();
	}

	/**
	 * Runs once the content is set. The partitioner is connected first, then registered.
	 */
	protected void setupDocument(Object element, IDocument doc) {
		XMLPartitioner p = new XMLPartitioner(this);
		p.connect(doc);
		((IDocumentExtension3) doc).setDocumentPartitioner(XMLPartitioner.XML_PARTITIONER_ID, p);
	}

	/**
	 * The file of the connected editor input whose document this is, or null.
	 */
	public IFile getFile(IDocument doc) {
		for (Iterator itr = getConnectedElements(); itr.hasNext();) {
			Object elmnt = itr.next();
			if ((elmnt instanceof IFileEditorInput) && (getDocument(elmnt) == doc))
				return ((IFileEditorInput) elmnt).getFile();
		}
		return null;
	}
}
