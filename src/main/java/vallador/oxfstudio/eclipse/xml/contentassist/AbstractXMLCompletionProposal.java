/*
 * Base for XML content-assist proposals: holds the offset where the proposal starts, its image,
 * extra info and context information, and tracks where the caret lands after applying. Subclasses
 * supply the proposal text and their own apply(doc, trigger, offset), which sets the cursor
 * position before editing; getSelection then reports that position as an empty selection.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.DocUtil;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

abstract class AbstractXMLCompletionProposal implements ICompletionProposal,
		ICompletionProposalExtension {

	private final String additionalProposalInfo;

	private final Image image;

	private final IContextInformation contextInformation;

	private int cursorPosition;

	protected final int startOffset;

	protected AbstractXMLCompletionProposal(int so, String ai, Image img,
			IContextInformation ci) {
		assert so >= 0;
		startOffset = so;
		cursorPosition = so;
		additionalProposalInfo = ai;
		image = img;
		contextInformation = ci;
	}

	protected abstract String getText();

	protected final void setCursorPosition(int o) {
		cursorPosition = o;
	}

	protected final int getCursorPosition() {
		return cursorPosition;
	}

	public String getAdditionalProposalInfo() {
		return additionalProposalInfo;
	}

	public Image getImage() {
		return image;
	}

	public IContextInformation getContextInformation() {
		return contextInformation;
	}

	public Point getSelection(IDocument doc) {
		return new Point(cursorPosition, 0);
	}

	public void apply(IDocument doc) {
		// Passing startOffset as the current offset makes the replaced range zero long, so the
		// proposal is inserted without removing typed text.
		apply(doc, '\0', startOffset);
	}

	public boolean isValidFor(IDocument doc, int offset) {
		boolean ret = false;
		// The text typed since the proposal began must be a prefix of the proposal text; typed
		// "<a" keeps "<abc" valid. A range the document rejects is logged and counts as invalid.
		int len = offset - startOffset;
		try {
			String sample = doc.get(startOffset, len);
			String txt = getText();
			ret = txt.startsWith(sample);
		} catch (BadLocationException e) {
			String msg = DocUtil.makeBadLocationMessage(startOffset, len, doc);
			OXFAppPlugin.log(e, msg);
		}
		return ret;
	}

	public int getContextInformationPosition() {
		return -1;
	}

	public final char[] getTriggerCharacters() {
		return new char[] { /* no triggers */};
	}

}
