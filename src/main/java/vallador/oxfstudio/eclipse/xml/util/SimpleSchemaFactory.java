package vallador.oxfstudio.eclipse.xml.util;

import java.util.ArrayList;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;

/**
 * No schema: documents are parsed against the builtin type system, and every element is an
 * unknown name.
 */
public class SimpleSchemaFactory implements SchemaFactory {
	private final static String[] types;
	public final static SimpleSchemaFactory instance;

	static {
		ArrayList parr = new ArrayList();
		// Only the names are kept: there are no document or global types to serve.
		SchemaUtil.getTypes(XmlBeans.getBuiltinTypeSystem(), new ArrayList(), new ArrayList(), parr);
		types = new String[parr.size()];
		parr.toArray(types);
		instance = new SimpleSchemaFactory();
	}
	private SimpleSchemaFactory() {
	}
	public SchemaType[] getSchemaTypes() {
		return new SchemaType[0];
	}
	public SchemaType[] getDocTypes() {
		return new SchemaType[0];
	}
	public SchemaTypeSystem getTypeSystem() {
		return XmlBeans.getBuiltinTypeSystem();
	}
	public String[] getTypes() {
		return (String[]) types.clone();
	}
}
