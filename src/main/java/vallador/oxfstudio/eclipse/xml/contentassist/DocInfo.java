/*
 * Value holder for a document's namespace URI, local name, prefix and schema type.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import org.apache.xmlbeans.SchemaType;

class DocInfo {
	String uri;
	String local;
	String prefix;
	SchemaType type;

	/**
	 * Equality compares uri, local and prefix, each null-safe, and ignores type; hashCode uses uri
	 * alone, so equal objects share a hash.
	 */
	public boolean equals(Object rhs) {
		boolean ret = this == rhs;
		if (!ret) {
			ret = rhs instanceof DocInfo;
			if (ret) {
				DocInfo rhsItem = (DocInfo) rhs;
				ret = uri == null ? rhsItem.uri == null :
						uri.equals(rhsItem.uri);
				if (ret) {
					ret = local == null ? rhsItem.local == null :
							local.equals(rhsItem.local);
					if (ret) {
						ret = prefix == null ? rhsItem.prefix == null :
								prefix.equals(rhsItem.prefix);
					}
				}
			}
		}
		return ret;
	}

	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

}
