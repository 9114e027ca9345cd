/*
 * Compiles the bundled XSLT schema once, during class initialization, against XMLBeans' built-in
 * type system. The compiled type system and SchemaUtil's sorted type lists are exposed through one
 * shared instance. Read or compile errors are logged, not thrown, and they leave an empty factory
 * whose getTypeSystem returns null.
 */
package vallador.oxfstudio.eclipse.xml.typespecific;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class XSLTDocSchemaFactory implements SchemaFactory {
	private final static SchemaTypeSystem loader;
	private final static ArrayList schemaTypes;
	private final static ArrayList docTypes;
	private final static List partitionTypes;
	public final static XSLTDocSchemaFactory instance;

	/**
	 * Copies into a new array on each call, so callers cannot change the shared lists.
	 */
	private static SchemaType[] toArray(Collection c) {
		SchemaType[] ret = new SchemaType[c.size()];
		c.toArray(ret);
		return ret;
	}

	static {
		schemaTypes = new ArrayList();
		docTypes= new ArrayList();

		// A local holder lets the final loader field be assigned exactly once, in the finally
		// block.
		SchemaTypeSystem localTypeSystem = null;
		ArrayList parr = new ArrayList();
		InputStream[] streamArray= new InputStream[1];
		try {
			streamArray[0] =
				XSLTDocSchemaFactory.class.getResourceAsStream("/schema/src/xslt-2_0.xsd");
			XmlObject[] schemas = SchemaUtil.readSchemaDocs(streamArray);
			// Built-in XML Schema types serve as the base for the compiled schema.
			SchemaTypeSystem bltins = XmlBeans.getBuiltinTypeSystem();
			XmlOptions options = null;
			localTypeSystem =
				XmlBeans.compileXsd(schemas, bltins, options);
			SchemaUtil.getTypes(localTypeSystem,docTypes, schemaTypes, parr);
		} catch (IOException e) {
			OXFAppPlugin.log(e, null);
		} catch (XmlException e) {
			OXFAppPlugin.log(e, null);
		} finally {
			// Runs on both paths, so loader, instance and partitionTypes are set even after a
			// logged failure.
			loader = localTypeSystem;
			instance = new XSLTDocSchemaFactory();
			partitionTypes = Collections.unmodifiableList(parr);
			// Closes the one stream whatever the outcome.
			OXFAppPlugin.silentClose(streamArray[0]);
		}
	}
	private XSLTDocSchemaFactory() {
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
	/**
	 * Partition type names copied into a new array; the array is empty after a read or compile
	 * failure.
	 */
	public String[] getTypes() {
		String[] ret = new String[partitionTypes.size()];
		partitionTypes.toArray(ret);
		return ret;
	}
}
