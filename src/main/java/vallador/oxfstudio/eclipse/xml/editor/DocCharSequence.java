/*
 * Presents a window of an IDocument, starting at offset and running length characters, as a
 * CharSequence that reads from the document on each call.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

class DocCharSequence implements CharSequence {

	private final IDocument doc;
	/**
	 * These fields are package-visible and mutable, so callers can move the window; length()
	 * reports this field, not the document's size.
	 */
	int offset, length;

	DocCharSequence(IDocument d, int o, int l) {
		this.doc = d;
		this.offset = o;
		this.length = l;
	}

	public String toString() {
		String ret = null;
		try {
			ret = doc.get(offset, length);
		} catch(BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}

	public int length() {
		return length;
	}

	public char charAt(int index) {
		char ret = '\0';
		try {
			// The index is relative to offset; a bad location is logged and '\0' is returned
			// instead of an exception.
			ret = doc.getChar(offset + index);
		} catch(BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}

	public CharSequence subSequence(int start, int end) {
		CharSequence ret = null;
		try {
			// end is exclusive, so with offset 10, start 2 and end 5 this reads 3 characters from
			// document offset 12; a bad location yields null.
			ret = doc.get(offset + start, end - start);
		} catch(BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}

}
