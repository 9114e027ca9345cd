/*
 * Static helpers over XmlBeans objects and cursors: finding a parent, reading source locations
 * from line-number bookmarks, finding the object at a line and column, stepping through attribute
 * and namespace tokens, finding bookmarks, comparing names, and collecting in-scope namespace
 * declarations. Helpers that make their own cursor dispose of it. Helpers given a cursor move it,
 * except hasSameName, and getAllNamespaces, which restores the cursor's position with push and
 * pop.
 */
package vallador.oxfstudio.eclipse.xml.util;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlCursor.TokenType;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlLineNumber;
import org.apache.xmlbeans.XmlObject;
import org.xml.sax.helpers.LocatorImpl;

public class XmlBeansUtils {

	/**
	 * Returns null for a null object or when the cursor has no parent to move to.
	 */
	public static XmlObject getParent(XmlObject o) {
		XmlObject ret = null;
		if (o != null) {
			XmlCursor c = o.newCursor();
			if (c.toParent()) {
				ret = c.getObject();
			}
			c.dispose();
		}
		return ret;
	}

	public static LocatorImpl getLocation(XmlObject o) {
		int l = -1;
		int c = -1;
		if (o != null) {
			XmlCursor curs = o.newCursor();
			// The bookmark exists only when the document was loaded with line numbers enabled.
			// Without it, line and column stay -1.
			XmlLineNumber ln = (XmlLineNumber) curs.getBookmark(XmlLineNumber.class);
			curs.dispose();
			if (ln != null) {
				l = ln.getLine();
				c = ln.getColumn();
			}
		}

		LocatorImpl ret = new LocatorImpl();
		if (o != null) {
			XmlDocumentProperties p = o.documentProperties();
			String pid = p.getDoctypePublicId();
			ret.setPublicId(pid);
			String sid = p.getDoctypeSystemId();
			ret.setSystemId(sid);
		}

		ret.setLineNumber(l);
		ret.setColumnNumber(c);

		return ret;
	}

	/**
	 * Returns the object at the first token whose bookmark is on line l at column c or later, or
	 * on any later line. For l=4 and c=10, a bookmark at (4,12) or (5,1) matches, but (4,8) does
	 * not. o must be non-null.
	 */
	public static XmlObject getObject(XmlObject o, int l, int c) {
		XmlCursor curs = null;
		XmlObject ret = null;
		curs = o.newCursor();
		curs.toStartDoc();

		while (curs.hasNextToken() && (ret == null)) {
			XmlLineNumber ln = (XmlLineNumber) curs.getBookmark(XmlLineNumber.class);
			if (ln != null
				&& (l == ln.getLine() && c <= ln.getColumn() || l < ln.getLine())) {
				ret = curs.getObject();
			}
			curs.toNextToken();
		}
		curs.dispose();
		return ret;
	}

	public static boolean toFirstAnyAttribute(XmlCursor c) {
		boolean ret = false;
		if (c.isContainer()) {

			// If the next token is not an attribute or namespace, the cursor steps back, so a
			// false result leaves it where it started.
			TokenType tok = c.toNextToken();
			ret = (tok == TokenType.ATTR || tok == TokenType.NAMESPACE);

			if (!ret) {
				c.toPrevToken();
			}
		}
		return ret;
	}

	public static boolean toLastAnyAttribute(XmlCursor c) {
		boolean ret = false;
		// Leaves the cursor on the last attribute or namespace token, or unmoved when the element
		// has none.
		if (toFirstAnyAttribute(c)) {
			ret = true;
			while (toNextAnyAttribute(c)) { /*NOP*/
			};
		}

		return ret;
	}

	public static boolean toNextAnyAttribute(XmlCursor c) {
		boolean ret = false;
		if (c.isAnyAttr()) {
			TokenType t = c.toNextToken();
			ret = (t == TokenType.ATTR || t == TokenType.NAMESPACE);
			if (!ret) {
				c.toPrevToken();
			}
		}
		return ret;
	}

	/**
	 * Returns the number of steps taken to reach the first token carrying the bookmark, and leaves
	 * the cursor there. Returns -1 when none is found; the cursor has then moved forward.
	 */
	public static int toBookmark(XmlCursor curs, Object key) {
		int ret = -1;
		Object bm = null;
		for (int i = 0; curs.hasNextToken(); i++) {
			bm = curs.getBookmark(key);
			if (bm != null) {
				ret = i;
				break;
			} else {
				curs.toNextToken();
			}
		}
		return ret;
	}

	public static boolean hasSameName(XmlCursor lhs, XmlCursor rhs) {
		QName lhname = lhs.getName();
		QName rhname = rhs.getName();

		// Two null names count as the same.
		boolean ret = (lhname == null) ? (rhname == null) : lhname.equals(rhname);

		return ret;
	}

	/**
	 * 
	 * @param curs An XmlCursor positioned over an element.
	 * @param addToThis Map that will hold all the namespace
	 * declarations (prefix-to-URI) that apply to the 
	 * element.
	 */
	public static void getAllNamespaces(XmlCursor curs, java.util.Map addToThis) {
		synchronized (curs.monitor()) {
			if (curs.isContainer()) {
				try {
					// push saves the element's position, and the pop in finally restores it even
					// if an exception is thrown.
					curs.push();

					for (;;) {
						TokenType tok = curs.toNextToken();
						if (!tok.isNone() && curs.isAnyAttr()) {
							if (curs.isNamespace()) {
								String prefix = curs.getName().getLocalPart();
								String uri = curs.getName().getNamespaceURI();

								// Careful here. Namespace declarations lower in the
								// hierarchy override those higher up
								if (!addToThis.containsKey(prefix)) {
									addToThis.put(prefix, uri);
								}
							}
							continue;
						}
						// Back to the element, then up to its parent
						curs.toParent();

						// The loop stops once no parent is left to move to.
						if (!curs.toParent())
							break;
					}

				} finally {
					curs.pop();
				}
			}
		}
	}

	/**
	 * Private constructor, so the class cannot be instantiated.
	 */
	private XmlBeansUtils() {
	}

}
