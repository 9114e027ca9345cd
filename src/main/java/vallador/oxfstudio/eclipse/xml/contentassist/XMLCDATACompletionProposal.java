/*
 * Offers a completion that inserts an empty CDATA section at the proposal's start offset,
 * replacing whatever was typed between that offset and the caret, and leaves the caret between the
 * opening and closing markers.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;

public class XMLCDATACompletionProposal
	extends AbstractXMLCompletionProposal {
	
	XMLCDATACompletionProposal(int so, Image img) {
		super(so, null, img, null);
	}

	protected String getText() {
		return "<![CDATA[";
	}

	public void apply(IDocument doc) {
		// With the offset equal to startOffset, the replaced length is zero, so nothing typed is
		// removed.
		apply(doc, '\0', startOffset);
	}

	public void apply(IDocument doc, char trigger, int offset) {
		try {
			doc.replace(startOffset, offset - startOffset, "<![CDATA[]]>");
			// Places the caret inside the section.
			setCursorPosition(startOffset + "<![CDATA[".length());
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
	}

	public String getDisplayString() {
		return "<![CDATA[]]>";
	}

}
