/*
 * Wraps one result element of a page-flow action so the views can show it and compare it by its
 * start tag.
 */
package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

/**
 * A <result> of a page-flow action.
 */
public class ResultItem extends WACItem {
	public ResultItem(XMLPartitioner.XmlDocObject o) {
		super(o);
	}

	public XMLPartitioner.XmlDocObject getResultObject() {
		return obj;
	}
}
