package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.jface.text.BadLocationException;

/**
 * Wraps the start tag of a page-flow item. Two items are equal when they are of one class and
 * wrap equal tags of one document.
 */
abstract class WACItem {
	final XMLPartitioner.XmlDocObject obj;

	WACItem(XMLPartitioner.XmlDocObject o) {
		obj = o;
	}

	public boolean equals(Object rhs) {
		return rhs != null && rhs.getClass() == getClass() && obj.equals(((WACItem) rhs).obj)
			&& obj.getDoc() == ((WACItem) rhs).obj.getDoc();
	}

	public int hashCode() {
		return obj.hashCode();
	}

	/**
	 * The start tag's text on one line, as shown in the views.
	 */
	public String toString() {
		String ret = "";
		try {
			ret = obj.getDoc().get(obj.getOffset(), obj.getLength()).replaceAll("\\s+", " ");
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}
}
