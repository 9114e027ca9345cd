package vallador.oxfstudio.eclipse.xml.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.jface.text.IDocument;

public class SchemaUtil {

	/**
	 * The names XMLPartitioner.XmlDocObject.getType() gives to pieces that have no schema type.
	 */
	private static final String[] TOKEN_TYPES = {
		"AttributeName", "AttributeValue", "start", "end", "empty_element", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		"text", "comment", "procinst", "cdata", "nsname", "nsval", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		"incomplete_markup", "incomplete_attribute", "unclosed_start_tag", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"unclosed_pi", "unclosed_entity_ref", "unmatched_start", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"unclosed_unmatched_start", "startdoc", "enddoc" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Parses each stream as a schema document. A missing stream (a resource not found) is an
	 * IOException.
	 */
	public static XmlObject[] readSchemaDocs(InputStream[] strms)
		throws IOException, XmlException {
		XmlObject[] ret = new XmlObject[strms.length];
		XmlOptions opts = new XmlOptions();
		opts.setLoadLineNumbers();
		for (int i = 0; i < strms.length; i++) {
			if (strms[i] == null)
				throw new IOException("schema " + i + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
			ret[i] = SchemaDocument.Factory.parse(strms[i], opts);
		}
		return ret;
	}

	/**
	 * Adds the document types to docTypes and the global types to schemaTypes. typeNames gets
	 * the default content type, the names of the untyped pieces and toString() of every type an
	 * element can have: document, global and local element types.
	 */
	public static void getTypes(
		SchemaTypeSystem ts,
		Collection docTypes,
		Collection schemaTypes,
		List typeNames) {
		SchemaType[] docs = ts.documentTypes();
		SchemaType[] globals = ts.globalTypes();
		docTypes.addAll(Arrays.asList(docs));
		schemaTypes.addAll(Arrays.asList(globals));
		Set names = new LinkedHashSet();
		names.add(IDocument.DEFAULT_CONTENT_TYPE);
		names.addAll(Arrays.asList(TOKEN_TYPES));
		Set seen = new HashSet();
		for (int i = 0; i < docs.length; i++)
			addTypeNames(docs[i], seen, names);
		for (int i = 0; i < globals.length; i++)
			addTypeNames(globals[i], seen, names);
		typeNames.addAll(names);
	}

	private static void addTypeNames(SchemaType st, Set seen, Set names) {
		if (seen.add(st)) {
			names.add(st.toString());
			SchemaProperty[] props = st.getElementProperties();
			for (int i = 0; i < props.length; i++)
				addTypeNames(props[i].getType(), seen, names);
		}
	}

	/**
	 * Adds an ElementInfo for each element the type's content allows, and for the members of
	 * the substitution groups those elements head.
	 */
	public static void elementsFromType(SchemaType st, Set elements) {
		SchemaProperty[] props = st.getElementProperties();
		SchemaTypeSystem ts = st.getTypeSystem();
		for (int i = 0; i < props.length; i++) {
			SchemaProperty p = props[i];
			elements.add(new ElementInfo(p.getName(), p.getType()));
			SchemaGlobalElement ge = ts.findElement(p.getName());
			if (ge != null) {
				QName[] mmbrs = ge.substitutionGroupMembers();
				for (int j = 0; j < mmbrs.length; j++) {
					SchemaGlobalElement m = ts.findElement(mmbrs[j]);
					if (m != null)
						elements.add(new ElementInfo(m.getName(), m.getType()));
				}
			}
		}
	}
}
