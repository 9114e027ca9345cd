package vallador.oxfstudio.eclipse.xml.util;

import java.io.Reader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Reads a document's raw characters (line delimiters kept, so positions stay document offsets)
 * from a copy taken when the reader is made; readers off the UI thread see no later edits. A null
 * start reads from 0, a null end to the end.
 */
public class EclipseDocumentReader extends Reader {
	private final String text;
	private int pos;

	public EclipseDocumentReader(IDocument doc, Integer start, Integer end) {
		int s = start == null ? 0 : start.intValue();
		int e = end == null ? doc.getLength() : end.intValue();
		String t;
		try {
			t = doc.get(s, e - s);
		} catch (BadLocationException ex) {
			t = doc.get();
		}
		text = t;
	}

	public int read(char[] cbuf, int off, int len) {
		if (pos >= text.length())
			return -1;
		int n = Math.min(len, text.length() - pos);
		text.getChars(pos, pos + n, cbuf, off);
		pos += n;
		return n;
	}

	public int read() {
		return pos < text.length() ? text.charAt(pos++) : -1;
	}

	public void close() {
	}
}
