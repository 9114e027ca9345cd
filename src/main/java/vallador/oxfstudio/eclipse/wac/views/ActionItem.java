package vallador.oxfstudio.eclipse.wac.views;

import java.util.ArrayList;
import java.util.Iterator;

import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

/**
 * An <action> of a page-flow page.
 */
public class ActionItem extends WACItem {
	public ActionItem(XMLPartitioner.XmlDocObject o) {
		super(o);
	}

	public XMLPartitioner.XmlDocObject getActionObject() {
		return obj;
	}

	/**
	 * The ResultItems of the action's <result> children, in document order.
	 */
	public Object[] getResultArray() {
		ArrayList ret = new ArrayList();
		for (Iterator i = obj.elementIterator(); i.hasNext(); ) {
			XMLPartitioner.XmlDocObject o = (XMLPartitioner.XmlDocObject) i.next();
			if (o.typeEquals(ConfigDocSchemaFactory.resultType)) {
				ret.add(new ResultItem(o));
			}
		}
		return ret.toArray();
	}
}
