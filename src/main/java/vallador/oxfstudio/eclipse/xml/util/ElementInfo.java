package vallador.oxfstudio.eclipse.xml.util;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

/**
 * An element a parent's content allows. Equal by name only, so a name is offered once.
 */
public class ElementInfo {
	public final QName name;
	public final SchemaType type;

	public ElementInfo(QName n, SchemaType t) {
		name = n;
		type = t;
	}

	public boolean equals(Object rhs) {
		return rhs instanceof ElementInfo && name.equals(((ElementInfo) rhs).name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
