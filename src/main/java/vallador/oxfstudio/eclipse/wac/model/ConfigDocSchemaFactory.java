/*
 * Holds one compiled schema type system in static fields, built by the static initializer from a
 * schema resource on the class path. If reading or compiling throws IOException or XmlException,
 * the error is logged and the fields stay null or empty, and the class still loads. Callers of
 * getTypeSystem or of the type constants must therefore handle null. The single instance hands out
 * copies of the type lists as arrays.
 */
package vallador.oxfstudio.eclipse.wac.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Compiles page-flow.xsd once, at class load, and serves its types, among them those of the page,
 * action and result elements.
 */
public class ConfigDocSchemaFactory implements SchemaFactory {
	private final static String NS = "http://www.vallador.com/oxf/controller";
	private final static SchemaTypeSystem loader;
	private final static ArrayList schemaTypes;
	private final static ArrayList docTypes;
	/**
	 * Filled by SchemaUtil.getTypes together with docTypes and schemaTypes, then wrapped as
	 * unmodifiable.
	 */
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

	static {
		schemaTypes = new ArrayList();
		docTypes = new ArrayList();

		SchemaTypeSystem localTypeSystem = null;
		SchemaType pt = null, at = null, rt = null;
		ArrayList parr = new ArrayList();
		// An array because readSchemaDocs takes one; it is declared outside the try so that
		// finally can close the stream.
		InputStream[] streamArray = new InputStream[1];
		try {
			streamArray[0] =
				ConfigDocSchemaFactory.class.getResourceAsStream("/schema/src/page-flow.xsd");
			XmlObject[] schemas = SchemaUtil.readSchemaDocs(streamArray);
			localTypeSystem =
				XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), null);
			SchemaUtil.getTypes(localTypeSystem, docTypes, schemaTypes, parr);
			// The named types of page-flow.xsd are the very objects the partitioner gives those tags.
			pt = localTypeSystem.findType(new QName(NS, "pageType"));
			at = localTypeSystem.findType(new QName(NS, "actionType"));
			rt = localTypeSystem.findType(new QName(NS, "resultType"));
		} catch (IOException e) {
			OXFAppPlugin.log(e, null);
		} catch (XmlException e) {
			OXFAppPlugin.log(e, null);
		} finally {
			// Assigning the finals here, from locals, gives each of them exactly one assignment on
			// every path, including after a logged failure.
			loader = localTypeSystem;
			pageType = pt;
			actionType = at;
			resultType = rt;
			// The instance is created even after a failure, so WACDocumentProvider still gets a
			// factory, one whose type lists are empty.
			instance = new ConfigDocSchemaFactory();
			partitionTypes = Collections.unmodifiableList(parr);
			OXFAppPlugin.silentClose(streamArray[0]);
		}
	}
	private ConfigDocSchemaFactory() {
	}
	public SchemaType[] getSchemaTypes() {
		// Each call returns a fresh array, so callers cannot change the shared lists.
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
