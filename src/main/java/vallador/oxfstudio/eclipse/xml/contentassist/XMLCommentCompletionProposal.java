/*
 * Proposes an empty XML comment: applying it replaces the typed text with an opening and closing
 * marker separated by two spaces and puts the caret between those spaces.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;

public class XMLCommentCompletionProposal
	extends AbstractXMLCompletionProposal {
	
	XMLCommentCompletionProposal(int so, Image img) {
		super(so, null, img, null);
	}

	protected String getText() {
		return "<!-- ";
	}

	public void apply(IDocument doc) {
		apply(doc, '\0', startOffset);
	}

	public void apply(IDocument doc, char trigger, int offset) {
		try {
			doc.replace(startOffset, offset - startOffset, "<!--  -->");
			// Starting at 10, the caret lands at 15, right after the opening marker and its first
			// space.
			int len = "<!-- ".length();
			setCursorPosition(startOffset + len);
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
	}

	public String getDisplayString() {
		return "<!-- -->";
	}

}
