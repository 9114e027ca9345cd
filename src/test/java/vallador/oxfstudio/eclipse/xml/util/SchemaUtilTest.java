/*
 * Tests SchemaUtil against one small XSD compiled with XmlBeans, then EclipseDocumentReader and
 * XMLReaderExtension.NSSupport. compile() passes the schema through SchemaUtil.readSchemaDocs
 * before XmlBeans.compileXsd and is public and static. The schema holds one root with a local
 * element, a global head element and a member of head's substitution group, which are the cases
 * the type-name and element tests look for.
 */
package vallador.oxfstudio.eclipse.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.Test;

public class SchemaUtilTest {
	/**
	 * elementFormDefault='qualified' puts the local element "local" in urn:t, which is why the
	 * test looks it up with that namespace.
	 */
	static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
		+ " xmlns:t='urn:t' elementFormDefault='qualified'>"
		+ "<xs:element name='root'><xs:complexType><xs:sequence>"
		+ "<xs:element name='local'><xs:complexType><xs:attribute name='v' fixed='1'/></xs:complexType></xs:element>"
		+ "<xs:element ref='t:head'/></xs:sequence></xs:complexType></xs:element>"
		+ "<xs:element name='head' type='xs:string'/><xs:element name='member' substitutionGroup='t:head'/>"
		+ "</xs:schema>";

	public static SchemaTypeSystem compile() throws Exception {
		InputStream[] in = { new ByteArrayInputStream(XSD.getBytes("UTF-8")) };
		return XmlBeans.compileXsd(SchemaUtil.readSchemaDocs(in), XmlBeans.getBuiltinTypeSystem(), null);
	}

	@Test
	public void typeNamesCoverDefaultTokensAndLocalElementTypes() throws Exception {
		SchemaTypeSystem ts = compile();
		List docs = new ArrayList(), globals = new ArrayList(), names = new ArrayList();
		SchemaUtil.getTypes(ts, docs, globals, names);
		// Three matches the schema's three global elements root, head and member.
		assertEquals(3, docs.size());
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, names.get(0));
		assertTrue(names.contains("AttributeName") && names.contains("text") && names.contains("unclosed_start_tag"));
		SchemaType root = ts.findElement(new QName("urn:t", "root")).getType();
		SchemaType local = root.getElementProperty(new QName("urn:t", "local")).getType();
		// root and local have anonymous types, so their names come from toString() of the compiled
		// types.
		assertTrue(names.contains(root.toString()) && names.contains(local.toString()));
		// head is declared as xs:string, so the builtin string type must be among the names too.
		assertTrue(names.contains(XmlBeans.getBuiltinTypeSystem().findType(new QName("http://www.w3.org/2001/XMLSchema", "string")).toString()));
	}

	@Test
	public void elementsFromTypeAddsSubstitutionGroupMembers() throws Exception {
		SchemaTypeSystem ts = compile();
		Set els = new LinkedHashSet();
		SchemaUtil.elementsFromType(ts.findElement(new QName("urn:t", "root")).getType(), els);
		List names = new ArrayList();
		for (Object o : els)
			names.add(((ElementInfo) o).name.getLocalPart());
		// head comes from the reference in root's sequence and member from head's substitution
		// group; the LinkedHashSet keeps insertion order, so the order is part of the assertion.
		assertEquals("[local, head, member]", names.toString());
	}

	@Test
	public void missingSchemaIsAnIOException() throws Exception {
		try {
			SchemaUtil.readSchemaDocs(new InputStream[] { null });
			fail();
		} catch (IOException e) {
			// expected: the factories' initializers catch only IOException and XmlException
		}
	}

	@Test
	public void readerIsARawSnapshot() throws Exception {
		Document d = new Document("<a>\r\n</a>");
		EclipseDocumentReader r = new EclipseDocumentReader(d, null, null);
		// The document is emptied after the reader is made, yet the read returns the old text with
		// its "\r\n" intact, so the reader holds the content as it was at construction.
		d.set("");
		char[] buf = new char[20];
		assertEquals("<a>\r\n</a>", new String(buf, 0, r.read(buf, 0, 20)));
		assertEquals(-1, r.read());
	}

	@Test
	public void readerKeepsOnlyInjectedPrefixes() throws Exception {
		// a prefix built at runtime is found by the interned names the scanner looks up
		XMLReaderExtension r = new XMLReaderExtension();
		// new String gives an instance other than the literal "i" passed to getURI.
		r.declareNamespacePrefix(new String("i"), "urn:i");
		assertEquals("urn:i", r.getURI("i"));
		// a document's own binding, declared in its element's context, is not replayed after reset
		XMLReaderExtension.NSSupport ns = new XMLReaderExtension.NSSupport();
		ns.reset();
		ns.declarePrefix("i", "urn:i");
		ns.pushContext();
		ns.declarePrefix("p", "urn:p");
		ns.popContext();
		// The second reset follows pushContext and popContext: "i", bound right after the first
		// reset, must survive, while "p", bound in the popped context, must not.
		ns.reset();
		assertEquals("urn:i", ns.getURI("i"));
		assertNull(ns.getURI("p"));
	}
}
