package vallador.oxfstudio.eclipse.wac.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;

import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Compiles page-flow.xsd once, at class load, and serves its types. The page, action and result
 * types are looked up as the partitioner does, so its start tags carry these very objects.
 */
public class ConfigDocSchemaFactory implements SchemaFactory {
	private final static SchemaTypeSystem loader;
	private final static ArrayList schemaTypes;
	private final static ArrayList docTypes;
	private final static List partitionTypes;
	public final static SchemaType pageType;
	public final static SchemaType actionType;
	public final static SchemaType resultType;
	public final static ConfigDocSchemaFactory instance;

	private static SchemaType[] toArray(Collection c) {
		SchemaType[] ret = new SchemaType[c.size()];
		c.toArray(ret);
		return ret;
	}

	/**
	 * The type of the child element named lname, or null.
	 */
	private static SchemaType childType(SchemaType prnt, String lname, SchemaTypeSystem ts) {
		SchemaType ret = null;
		SchemaProperty[] props = prnt == null ? new SchemaProperty[0] : prnt.getElementProperties();
		for (int i = 0; i < props.length && ret == null; i++) {
			if (props[i].getName().getLocalPart().equals(lname)) {
				ret = prnt.getElementType(props[i].getName(), null, ts);
			}
		}
		return ret;
	}

	static {
		schemaTypes = new ArrayList();
		docTypes = new ArrayList();

		SchemaTypeSystem localTypeSystem = null;
		SchemaType pt = null, at = null, rt = null;
		ArrayList parr = new ArrayList();
		InputStream[] streamArray = new InputStream[1];
		try {
			streamArray[0] =
				ConfigDocSchemaFactory.class.getResourceAsStream("/schema/src/page-flow.xsd");
			XmlObject[] schemas = SchemaUtil.readSchemaDocs(streamArray);
			localTypeSystem =
				XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), null);
			SchemaUtil.getTypes(localTypeSystem, docTypes, schemaTypes, parr);
			// config is the document element, and its type is found under its document type.
			SchemaType[] docs = toArray(docTypes);
			for (int i = 0; i < docs.length && pt == null; i++) {
				pt = childType(childType(docs[i], "config", localTypeSystem), "page", localTypeSystem);
			}
			at = childType(pt, "action", localTypeSystem);
			rt = childType(at, "result", localTypeSystem);
		} catch (IOException e) {
			OXFAppPlugin.log(e, null);
		} catch (XmlException e) {
			OXFAppPlugin.log(e, null);
		} finally {
			loader = localTypeSystem;
			pageType = pt;
			actionType = at;
			resultType = rt;
			instance = new ConfigDocSchemaFactory();
			partitionTypes = Collections.unmodifiableList(parr);
			OXFAppPlugin.silentClose(streamArray[0]);
		}
	}
	private ConfigDocSchemaFactory() {
	}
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
