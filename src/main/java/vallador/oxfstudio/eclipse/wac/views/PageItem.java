package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

/**
 * A <page> of a page flow.
 */
public class PageItem extends WACItem {
	public PageItem(XMLPartitioner.XmlDocObject o) {
		super(o);
	}

	public XMLPartitioner.XmlDocObject getPageObject() {
		return obj;
	}
}
