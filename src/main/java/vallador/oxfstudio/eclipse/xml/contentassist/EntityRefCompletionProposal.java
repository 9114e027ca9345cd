/*
 * Proposes an XML entity reference and, when applied, replaces the text typed since the proposal
 * began with the full reference.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

class EntityRefCompletionProposal
	extends AbstractXMLCompletionProposal {
	
	private final String txt;
	
	EntityRefCompletionProposal(String nam, int so, String ai, Image img, IContextInformation ci) {
		super(so, ai, img, ci);
		// For the name "amp" this gives "&amp;".
		txt = "&" + nam + ";";
	}

	protected String getText() {
		return txt;
	}

	public void apply(IDocument doc, char trigger, int offset) {
		try {
			// The caret lands just past the semicolon: for the name "lt" starting at 20, "&lt;"
			// fills 20 to 23 and the cursor goes to 24.
			int cpos = startOffset + txt.length();
			setCursorPosition(cpos);
			doc.replace(startOffset, offset - startOffset, txt);
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}

	}

	public boolean isValidFor(IDocument doc, int offset) {
		boolean ret = false;
		try {
			// Valid while the typed text is a prefix of the reference, such as "&l" for "&lt;"; a
			// rejected range is logged and counts as invalid.
			String sample = doc.get(startOffset, offset - startOffset);
			String baseText = getText();
			ret = baseText.startsWith(sample);
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}

	public String getDisplayString() {
		return txt;
	}

}
