/*
 * Static indentation helpers over an IDocument: a four-space indent unit, the search for the first
 * non-indent character, and the leading whitespace of a line. Indent characters are whitespace
 * other than '\n' and '\r'.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public class XMLFormatter {
	public static StringBuffer createIndent() {
		StringBuffer ret= new StringBuffer();
		final int numChars= 4;
		
		for(int i= 0 ; i < numChars ; i++)
			ret.append(' ');
		
		return ret;
	}
	
	/**
	 * Returns the offset of the first non-indent character in [strt, end), or end if there is
	 * none. For example, "  <a>" at 100 with end 105 returns 102.
	 */
	public static int findEndOfWhiteSpace(IDocument doc, int strt, int end) throws BadLocationException {
		int ofst= strt;
		int ret= end;
	
		while(ret == end && ofst < end) {
			char c= doc.getChar(ofst);
			
			if(!isIndentChar(c))
				ret= ofst;
			else
				ofst++;
		}
		
		return ret;
	}

	/**
	 * Returns an empty buffer when the offset is not in the document.
	 */
	public static StringBuffer getLeadingWhitespace(int offst, IDocument doc) {
		StringBuffer whtSpc= new StringBuffer();
		
		try {
			IRegion lnInf= doc.getLineInformationOfOffset(offst);
			int lnOfst= lnInf.getOffset();
			int lnLen= lnInf.getLength();
			int nonWS= XMLFormatter.findEndOfWhiteSpace(doc, lnOfst, lnOfst + lnLen);
			whtSpc.append(doc.get(lnOfst, nonWS - lnOfst));
		} catch(BadLocationException ignored) {}
		
		return whtSpc;
	}
	
	public static boolean isIndentChar(char ch) {
		return ((Character.isWhitespace(ch) && !isLineDelimiterChar(ch)));
	}

	public static boolean isLineDelimiterChar(char ch) {
		return ((ch == '\n') || (ch == '\r'));
	}
}
