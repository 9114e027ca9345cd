/*
 * Exposes the type system that XMLBeans uses for its own XSD schema-document type, so XSD files
 * are edited against it without reading any bundled file. No error handling is needed because
 * nothing is read or compiled. SchemaUtil sorts the types into document types, schema types and
 * partition names once, and the getters return copies.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

public class XSDDocSchemaFactory implements SchemaFactory {
	private final static SchemaTypeSystem loader;
	private final static ArrayList schemaTypes;
	private final static ArrayList docTypes;
	private final static List partitionTypes;
	public final static XSDDocSchemaFactory instance;

	private static SchemaType[] toArray(Collection c) {
		SchemaType[] ret = new SchemaType[c.size()];
		c.toArray(ret);
		return ret;
	}

	static {
		schemaTypes = new ArrayList();
		docTypes= new ArrayList();
		ArrayList parr = new ArrayList();
		// Looks up the type of XMLBeans' generated SchemaDocument class and takes the whole type
		// system that contains it.
		SchemaType st = XmlBeans.typeForClass(SchemaDocument.class);
		loader = st.getTypeSystem();
		SchemaUtil.getTypes(loader, docTypes, schemaTypes, parr);
		instance = new XSDDocSchemaFactory();
		partitionTypes = Collections.unmodifiableList(parr);
	}
	private XSDDocSchemaFactory() {
	}
	/**
	 * Each call returns a fresh array, so the shared lists stay unchanged.
	 */
	public SchemaType[] getSchemaTypes() {
		return toArray(schemaTypes);
	}
	public SchemaType[] getDocTypes() {
		return toArray(docTypes);
	}
	public SchemaTypeSystem getTypeSystem() {
		return loader;
	}
    public String[] getTypes() {
		String[] ret = new String[partitionTypes.size()];
		partitionTypes.toArray(ret);
		return ret;
	}
}
