package vallador.oxfstudio.eclipse.xml.util;

import org.eclipse.jface.text.IDocument;

public class DocUtil {

	/**
	 * The log text for a range that does not fit the document.
	 */
	public static String makeBadLocationMessage(int offset, int length, IDocument doc) {
		return "bad location: offset " + offset + ", length " + length //$NON-NLS-1$ //$NON-NLS-2$
			+ ", document length " + doc.getLength(); //$NON-NLS-1$
	}
}
