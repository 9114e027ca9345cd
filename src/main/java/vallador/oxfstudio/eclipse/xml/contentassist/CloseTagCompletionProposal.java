/*
 * Proposes the closing tag for an enclosing element, built from its prefix and local name, such as
 * "</x:item>", or "</item>" with no prefix. When only whitespace precedes the proposal on its
 * line, the tag replaces that leading text and is indented to the column where the parent starts;
 * otherwise it goes in where the proposal starts.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

class CloseTagCompletionProposal extends AbstractXMLCompletionProposal {

	final String tag;

	final boolean elementIsEmpty;

	final XMLPartitioner.XmlDocObject parent;

	CloseTagCompletionProposal(XMLPartitioner.XmlDocObject prnt, int so,
			String ai, Image img, IContextInformation ci, boolean empty) {
		super(so, ai, img, ci);
		parent = prnt;
		// make tag
		QName nm = parent.getName();
		String lclPrt = nm.getLocalPart();
		String pfx = nm.getPrefix();
		String tagNm = pfx.length() == 0 ? lclPrt : pfx + ":" + lclPrt;
		tag = "</" + tagNm + ">";
		elementIsEmpty = empty;
	}

	protected String getText() {
		return tag;
	}

	public void apply(IDocument doc, char trigger, int offset) {
		try {
			int finalTagStrt, insrtOfst;
			String insrtTxt;
			// is the current line blank?
			IRegion endLnInf = doc.getLineInformationOfOffset(offset);
			int endLnStrt = endLnInf.getOffset();
			// string between start of line and start of the proposal
			String pfx = doc.get(endLnStrt, startOffset - endLnStrt);
			String trm = pfx.trim();
			if (trm.length() == 0) {
				int prntOfst = parent.getOffset();
				IRegion prntLnInf = doc.getLineInformationOfOffset(prntOfst);
				// indent tag and insert on blank line
				StringBuffer sb = new StringBuffer();
				int len = prntOfst - prntLnInf.getOffset();
				// Worked case: the parent starts 4 columns into its line and the current line
				// starts at 100, so 4 spaces plus the tag go in at 100 and the tag itself begins
				// at 104.
				finalTagStrt = len + endLnStrt;
				for (int i = 0; i < len; i++) {
					sb.append(' ');
				}
				sb.append(tag);
				insrtOfst = endLnStrt;
				insrtTxt = sb.toString();
			} else {
				finalTagStrt = insrtOfst = startOffset;
				insrtTxt = tag;
			}
			// When the element is flagged empty the caret stays before the closing tag, otherwise
			// it goes just past it.
			int cpos = elementIsEmpty ? finalTagStrt : finalTagStrt
					+ tag.length();
			setCursorPosition(cpos);
			doc.replace(insrtOfst, offset - insrtOfst, insrtTxt);
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
	}

	public String getDisplayString() {
		return tag;
	}

}
