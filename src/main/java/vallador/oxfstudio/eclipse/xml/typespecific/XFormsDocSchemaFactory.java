/*
 * Compiles four bundled schema files into one XMLBeans type system once, during class
 * initialization, and serves it through a single shared instance. The static block opens each
 * resource and reads the streams with SchemaUtil. It compiles them against the type system that
 * holds XMLBeans' XSD schema-document type, then lets SchemaUtil sort the result into document
 * types, schema types and partition type names. Read or compile errors are logged, not thrown, and
 * the getters return copies of the sorted lists.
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
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

public class XFormsDocSchemaFactory implements SchemaFactory {
	private static SchemaTypeSystem loader;
	private final static ArrayList schemaTypes;
	private final static ArrayList docTypes;
	private static List partitionTypes;
	public static XFormsDocSchemaFactory instance;

	/**
	 * Copies the list into a new array on each call, so callers cannot change the shared lists; an
	 * empty list gives an empty array.
	 */
	private static SchemaType[] toArray(Collection c) {
		SchemaType[] ret = new SchemaType[c.size()];
		c.toArray(ret);
		return ret;
	}

	static {
		schemaTypes = new ArrayList();
		docTypes= new ArrayList();

		loader = null;
		ArrayList parr = new ArrayList();
		// Class-path resources, all compiled together in a single compileXsd call.
		String[] schmaNms =
			new String[] {
				"/schema/src/XForms-Schema-hack.xsd",
				"/schema/src/xml-events-attribs-1.xsd",
				"/schema/src/xml.xsd",
				"/schema/src/xhtml1-strict.xsd",
				};
		int index;
		InputStream[] streamArray = new InputStream[schmaNms.length];
		try {
			for (index = 0; index < schmaNms.length; index++) {
				streamArray[index] =
					XFormsDocSchemaFactory.class.getResourceAsStream(schmaNms[index]);
			}
			XmlObject[] schemas = SchemaUtil.readSchemaDocs(streamArray);
			SchemaType xsdType =
				XmlBeans.typeForClass(SchemaDocument.class);
			// The base type system that the compiled schemas are built on top of.
			SchemaTypeSystem baseST = xsdType.getTypeSystem();
			XmlOptions options = null;
			loader =
				XmlBeans.compileXsd(schemas, baseST, options);

			SchemaUtil.getTypes(loader, docTypes, schemaTypes, parr);
		} catch (IOException e) {
			OXFAppPlugin.log(e, null);
		} catch (XmlException e) {
			OXFAppPlugin.log(e, null);
		} finally {
			// Runs on success and failure alike, so after a read or compile error the factory
			// still exists but getTypeSystem returns null.
			instance = new XFormsDocSchemaFactory();
			partitionTypes = Collections.unmodifiableList(parr);
			// Closes every stream opened above, whether or not compilation succeeded.
			for (index = 0; index < streamArray.length; index++) {
				OXFAppPlugin.silentClose(streamArray[index]);
			}
		}
	}
	private XFormsDocSchemaFactory() {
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
	 * Copies the partition type names from SchemaUtil into a new array; the array is empty after a
	 * read or compile failure.
	 */
	public String[] getTypes() {
		String[] ret = new String[partitionTypes.size()];
		partitionTypes.toArray(ret);
		return ret;
	}
}
