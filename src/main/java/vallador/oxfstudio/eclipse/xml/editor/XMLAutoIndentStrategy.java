/*
 * Adjusts typed and pasted text in the XML editor so new lines and inserted blocks sit one indent
 * unit inside their enclosing start tag. customizeDocumentCommand sends a bare line delimiter to
 * lineIndent and any longer insertion to blockIndent. Both find the enclosing element through the
 * XMLPartitioner registered under the ".xmlObjPosition" partitioning, and take that element's
 * leading whitespace plus XMLFormatter's indent unit as the target. Widths are counted in columns
 * with tab stops every getTabWidthPreference() columns, and pasted lines are shifted on a scratch
 * Document before the command text is replaced.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

public class XMLAutoIndentStrategy extends DefaultAutoIndentStrategy {

    /**
     * Inserts the whitespace at the very start of line ln, ahead of any indentation the line
     * already has.
     */
    private void addIndent(Document doc, int ln, CharSequence indnt) throws BadLocationException {
        IRegion rgn = doc.getLineInformation(ln);
        int insrt = rgn.getOffset();
        doc.replace(insrt, 0, indnt.toString());
    }

    /**
     * Turns a newline into the delimiter plus the enclosing start tag's whitespace and one indent
     * unit. It falls back to the default strategy when the offset is unknown, there is no root
     * element, the caret object is an end tag, or it has no start tag.
     */
    private void lineIndent(IDocument doc, DocumentCommand cmnd) {
        IDocumentExtension3 docEx3 = (IDocumentExtension3) doc;
        XMLPartitioner xprt = (XMLPartitioner) docEx3.getDocumentPartitioner(".xmlObjPosition");
        boolean useDefault = true;
        XmlDocObject rt = xprt.getRootStart();
        if (cmnd.offset != -1 && rt != null) {
            XmlDocObject obj = xprt.getPosition(cmnd.offset);
            // The root element has no enclosing start tag, so it serves as its own base.
            XmlDocObject base = (rt == obj ? obj : obj.getStartTag());
            if (base != null && !obj.isEnd()) {
                try {
                    int prntOfst = base.getOffset();
                    StringBuffer indntTxt = XMLFormatter.getLeadingWhitespace(prntOfst, doc);
                    if (!obj.isEnd()) {
                        StringBuffer txt = XMLFormatter.createIndent();
                        indntTxt.append(txt);
                    }
                    StringBuffer rplcTxt = new StringBuffer(cmnd.text);
                    rplcTxt.append(indntTxt);
                    int ln = doc.getLineOfOffset(cmnd.offset);
                    IRegion rgn = doc.getLineInformation(ln);
                    int lineEnd = rgn.getOffset() + rgn.getLength();
                    int contentStart = findEndOfWhiteSpace(doc, cmnd.offset, lineEnd);
                    // Widens the command over whitespace already right of the caret, so that
                    // whitespace is replaced instead of being pushed after the new indent.
                    cmnd.length = Math.max(contentStart - cmnd.offset, 0);
                    // Puts the caret after the delimiter and indent; shiftsCaret is false so the
                    // viewer does not move it a second time.
                    cmnd.caretOffset = cmnd.offset + rplcTxt.length();
                    cmnd.shiftsCaret = false;
                    cmnd.text = rplcTxt.toString();
                } catch (BadLocationException e) {
                    OXFAppPlugin.log(e, null);
                }
                useDefault = false;
            }

        }
        if (useDefault) super.customizeDocumentCommand(doc, cmnd);
    }

    /**
     * Width of a lone character, ignoring its column: a tab always counts as the full tab width.
     */
    private int getWidth(char ch) {
        int ret = (ch == '\t') ?
            getTabWidthPreference() :
            1;
        return ret;
    }

    /**
     * Counts columns with tab stops: for "  \t" the spaces give 2, then the tab adds 8 - 2 % 8 =
     * 6, total 8; "\t " gives 9.
     */
    private int getWidth(CharSequence seq) {
        int ret = 0;
        int tabWdth = getTabWidthPreference();
        for (int i = 0; i < seq.length(); i++) {
            char ch = seq.charAt(i);
            if (ch == '\t') {
                ret += tabWdth - (ret % tabWdth);
            } else {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Removes up to indntCnt columns of leading whitespace. It stops at the first non-whitespace
     * character, or before a character that would overshoot: asked for 4 with a leading tab (width
     * 8), nothing is removed; with six spaces, four go.
     */
    private void unindent(Document doc, int ln, int indntCnt) throws BadLocationException {
        IRegion rgn = doc.getLineInformation(ln);
        int strt = rgn.getOffset();
        int endOffset = rgn.getOffset() + rgn.getLength();
        int cnt = indntCnt;
        int end = strt;
        while (cnt > 0 && end < endOffset) {
            char ch = doc.getChar(end);
            if (!Character.isWhitespace(ch)) break;
            cnt -= getWidth(ch);
            if (cnt < 0) break;
            end++;
        }
        doc.replace(strt, end - strt, null);
    }

    /**
     * Fixed at 8, the same value XMLConfiguration.getTabWidth returns, so measured columns agree
     * with the display.
     */
    private int getTabWidthPreference() {
        return 8;
    }

    private boolean isLineDelimiter(IDocument doc, String txt) {
        String[] dlms = doc.getLegalLineDelimiters();
        // TextUtilities.equals returns the index of an exact match or -1, so the text counts only
        // if it is one whole legal delimiter.
        boolean ret = (dlms == null ? false : TextUtilities.equals(dlms, txt) > -1);
        return ret;
    }

    private void blockIndent(IDocument doc, DocumentCommand cmnd) {
        try {
            IDocumentExtension3 docEx3 = (IDocumentExtension3) doc;
            XMLPartitioner xprt = (XMLPartitioner) docEx3.getDocumentPartitioner(".xmlObjPosition");
            if (cmnd.offset == -1 || doc.getLength() == 0 || xprt.getRootStart() == null)
                return;
            String origTxt = cmnd.text;
            XmlDocObject obj = xprt.getPosition(cmnd.offset);
            XmlDocObject prnt = obj.getStartTag();
            if (prnt == null) return;
            int frstLn = 1;
            IRegion lnInf = doc.getLineInformationOfOffset(cmnd.offset);
            int lnOfst = lnInf.getOffset();
            String notSel = doc.get(lnOfst, cmnd.offset - lnOfst);
            String notSelTrm = notSel.trim();
            if (notSelTrm.length() == 0) {
                cmnd.length += notSel.length();
                cmnd.offset = lnInf.getOffset();
                frstLn = 0;
            }
            Document tmp = new Document(cmnd.text);
            boolean isIndntDtctd = false;
            StringBuffer addtn = new StringBuffer();
            int insertLength = 0;
            int lines = tmp.getNumberOfLines();
            int prntOfst = prnt.getOffset();
            for (int l = frstLn; l < lines; l++) {
                IRegion r = tmp.getLineInformation(l);
                int tmpLnOfst = r.getOffset();
                int lnLen = r.getLength();
                if (lnLen == 0) continue;
                // The first non-empty line fixes the shift; every later line moves by the same
                // number of columns, keeping the block's relative nesting.
                if (!isIndntDtctd) {
                    StringBuffer crnt = XMLFormatter.getLeadingWhitespace(tmpLnOfst, tmp);
                    StringBuffer baseIndntTxt = XMLFormatter.getLeadingWhitespace(prntOfst, doc);
                    baseIndntTxt.append(XMLFormatter.createIndent());
                    insertLength = getIndentDelta(baseIndntTxt, crnt, addtn);
                    isIndntDtctd = true;
                }
                if (insertLength > 0) {
                    addIndent(tmp, l, addtn);
                } else if (insertLength < 0) {
                    unindent(tmp, l, -insertLength);
                }
            }
            // The command text is replaced only when some line actually changed.
            if (!origTxt.equals(tmp.get())) {
                cmnd.text = tmp.get();
            }
        } catch (BadLocationException e) {
            OXFAppPlugin.log(e, null);
        }
    }

    /**
     * Returns width(lhs) - width(rhs). When positive, delta is refilled with leading characters of
     * lhs until they cover that many columns: lhs "\t    " (12) and rhs "  " (2) give 10 and delta
     * "\t  ". Otherwise delta is left untouched.
     */
    private int getIndentDelta(CharSequence lhs, CharSequence rhs, StringBuffer delta) {
        int lhWdth = getWidth(lhs);
        int rhWdth = getWidth(rhs);
        int diff = lhWdth - rhWdth;
        if (diff > 0) {
            delta.setLength(0);
            int i = 0;
            char c;
            for (int len = 0; len < diff; len += getWidth(c)) {
                c = lhs.charAt(i++);
                delta.append(c);
            }
            return diff;
        } else {
            return diff;
        }
    }

    public void customizeDocumentCommand(IDocument doc, DocumentCommand cmnd) {
        // Only a pure insertion of a delimiter counts as a newline; other text longer than one
        // character is treated as a pasted block.
        if (cmnd.length == 0 && cmnd.text != null && isLineDelimiter(doc, cmnd.text))
            lineIndent(doc, cmnd);
        else if (cmnd.text != null && cmnd.text.length() > 1)
            blockIndent(doc, cmnd);
    }
}
