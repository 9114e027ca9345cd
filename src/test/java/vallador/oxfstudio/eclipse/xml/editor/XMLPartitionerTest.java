/*
 * Exercises XMLPartitioner on small XML texts: each test builds a Document, edits it, then
 * compares the pieces as rendered by pieces() and follows the links between tags (start and end
 * pairing, depth, qualified names). connect and replace both end in check(), so every intermediate
 * text is validated for gap-free coverage and offset lookup before a test asserts anything about
 * it. setUp adds a log listener that gathers this plugin's statuses, and tearDown removes it and
 * fails the test if anything was logged. An edit that logs an error therefore fails even when its
 * pieces look right.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;
import vallador.oxfstudio.eclipse.xml.typespecific.GenericXMLDocumentProvider;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives XMLPartitioner as the document providers join it: connected to a document, then
 * registered, so that each edit reparses through documentChanged2.
 */
public class XMLPartitionerTest {
	/**
	 * Filled by the listener during one test and read only in tearDown, where its printed form
	 * must be the empty list.
	 */
	private final List logged = new ArrayList();
	private final ILogListener listener = new ILogListener() {
		public void logging(IStatus status, String plugin) {
			// The status's own plugin id is tested, not the plugin argument, so only statuses from
			// OXFAppPlugin are recorded and other plugins' log traffic cannot fail a test.
			if (OXFAppPlugin.PLUGIN_ID.equals(status.getPlugin()))
				logged.add(status);
		}
	};
	private Document doc;
	private XMLPartitioner part;

	@Before
	public void setUp() {
		Platform.addLogListener(listener);
	}

	@After
	public void tearDown() {
		Platform.removeLogListener(listener);
		// An empty ArrayList prints as "[]", so any recorded status fails here and appears in the
		// failure message.
		assertEquals("nothing logged", "[]", logged.toString());
	}

	private void connect(String text) {
		doc = new Document(text);
		part = new XMLPartitioner(GenericXMLDocumentProvider.instance());
		part.connect(doc);
		doc.setDocumentPartitioner(XMLPartitioner.XML_PARTITIONER_ID, part);
		// Validates the initial parse before any edit is made.
		check();
	}

	private void replace(int offset, int length, String text) throws Exception {
		doc.replace(offset, length, text);
		check();
	}

	/**
	 * Types text at the end, one character at a time, checking the pieces after each.
	 */
	private void type(String text) throws Exception {
		// Each character is a separate replace at the current end, so check() runs on every prefix
		// of the typed text, including half-written tags such as "<b x=\"" before its closing
		// quote.
		for (int i = 0; i < text.length(); i++)
			replace(doc.getLength(), 0, text.substring(i, i + 1));
	}

	/**
	 * Tags and other pieces follow each other with no gap or overlap up to the end of the text,
	 * attributes lie inside their tag, and getPosition returns the piece under each offset.
	 */
	private void check() {
		int end = 0;
		for (Iterator i = part.computePartitionSet(0, doc.getLength()).iterator(); i.hasNext();) {
			XmlDocObject o = (XmlDocObject) i.next();
			// Attributes overlap their start tag instead of following it, so they are only checked
			// for containment and do not move end; the start is strict because offset
			// t.getOffset() holds the tag's "<".
			if (o.isAnyAttr()) {
				XmlDocObject t = o.getStartTag();
				assertTrue(o + " in " + t, t.getOffset() < o.getOffset()
						&& o.getOffset() + o.getLength() <= t.getOffset() + t.getLength());
			} else {
				// Every other piece must begin exactly where the previous one ended and be
				// non-empty, so a gap, an overlap or a zero-length piece fails here.
				assertEquals("start of " + o + " in " + doc.get(), end, o.getOffset());
				assertTrue(o.toString(), o.getLength() > 0);
				end = o.getOffset() + o.getLength();
			}
		}
		// The last piece must reach the end of the text; an empty text passes with no pieces,
		// since end stays 0.
		assertEquals("end of the pieces in " + doc.get(), doc.getLength(), end);
		for (int i = 0; i < doc.getLength(); i++) {
			// For an offset inside an attribute either the attribute or its tag satisfies this;
			// the test wellFormedDocument pins the blank between attributes to the tag.
			XmlDocObject o = part.getPosition(i);
			assertTrue(i + ": " + o, o.getOffset() <= i && i < o.getOffset() + o.getLength());
		}
	}

	/**
	 * The pieces as type=text, attributes marked with @, separated by "|".
	 */
	private String pieces() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = part.computePartitionSet(0, doc.getLength()).iterator(); i.hasNext();) {
			XmlDocObject o = (XmlDocObject) i.next();
			// End tags print as "end" rather than their type, so "<a>x</a>" renders as
			// "start=<a>|text=x|end=</a>".
			sb.append(sb.length() > 0 ? "|" : "").append(o.isAnyAttr() ? "@" : "")
					.append(o.isEnd() ? "end" : o.getType()).append('=')
					.append(doc.get(o.getOffset(), o.getLength()));
		}
		return sb.toString();
	}

	private XmlDocObject at(String text) {
		// indexOf finds the first occurrence, so each text passed must be unique in the document
		// or the earliest match is used.
		return part.getPosition(doc.get().indexOf(text));
	}

	@Test
	public void wellFormedDocument() throws Exception {
		String head = "<?xml version=\"1.0\"?>\n<!DOCTYPE r [<!ENTITY e \"x\">]>\n"
				+ "<r xmlns=\"urn:r\" xmlns:p=\"urn:p\" p:x=\"1\" y='2'><p:e/><!-- c --><?pi d?>";
		connect(head + "a &amp; &e;</r>");
		// The CDATA section is inserted at head.length(), just before "a &amp;", so the test
		// covers an edit of a finished document as well as the initial parse.
		replace(head.length(), 0, "<![CDATA[<z>]]>");
		assertEquals("procinst=<?xml version=\"1.0\"?>|text=\n<!DOCTYPE r [<!ENTITY e \"x\">]>\n"
				+ "|start=<r xmlns=\"urn:r\" xmlns:p=\"urn:p\" p:x=\"1\" y='2'>|@nsname=xmlns|@nsval=\"urn:r\""
				+ "|@nsname=xmlns:p|@nsval=\"urn:p\"|@AttributeName=p:x|@AttributeValue=\"1\""
				+ "|@AttributeName=y|@AttributeValue='2'|empty_element=<p:e/>|comment=<!-- c -->"
				+ "|procinst=<?pi d?>|cdata=<![CDATA[<z>]]>|text=a &amp; &e;|end=</r>", pieces());
		XmlDocObject r = at("<r"), e = at("<p:e"), end = at("</r>");
		assertSame(r, part.getRootStart());
		assertEquals(new QName("urn:r", "r"), r.getName());
		assertEquals(new QName("urn:p", "e", "p"), e.getName());
		assertEquals(new QName("urn:p", "x", "p"), at("p:x").getName());
		assertEquals(1, r.getDepth());
		assertEquals(2, e.getDepth());
		assertSame(r, e.getStartTag());
		assertSame(r, end.getStartTag());
		assertSame(end, r.getEndTag());
		assertEquals("2", r.getAttribVal(new QName("y")));
		assertEquals("p", r.getPrefixes("urn:p").next());
		// The default namespace is reported under the empty prefix.
		assertEquals("", r.getPrefixes("urn:r").next());
		// the blank between two attributes belongs to the tag
		assertSame(r, part.getPosition(doc.get().indexOf(" y=")));
		List ents = new ArrayList();
		for (Iterator i = part.getDeclaredEntities(); i.hasNext();)
			ents.add(i.next());
		// The expected list is the five predefined XML entities plus e from the internal subset.
		assertEquals("[amp, apos, e, gt, lt, quot]", ents.toString());
	}

	@Test
	public void unclosedStartTagWhileTyping() throws Exception {
		connect("<a>\n");
		// Leaves "<a>\n  <b x=\"1\" ": the root has no end tag, and the blank after the last
		// attribute still belongs to the unclosed tag.
		type("  <b x=\"1\" ");
		assertEquals("unmatched_start=<a>|text=\n  |unclosed_unmatched_start=<b x=\"1\" "
				+ "|@AttributeName=x|@AttributeValue=\"1\"", pieces());
		assertSame(at("<a>"), at("<b").getStartTag());
	}

	@Test
	public void mismatchedEndTag() throws Exception {
		connect("<a><b>t</b></a>");
		// Offsets 7 to 10 hold "</b>", so the text becomes "<a><b>t</a>".
		replace(7, 4, "");
		assertEquals("start=<a>|unmatched_start=<b>|text=t|end=</a>", pieces());
		XmlDocObject end = at("</a>");
		assertSame(at("<a>"), end.getStartTag());
		assertSame(end, at("<a>").getEndTag());
		// The end tag keeps the depth of the element it pairs with, although <b> is still open
		// before it.
		assertEquals(1, end.getDepth());
	}

	@Test
	public void pastedBlockIsRestyledWhole() throws Exception {
		connect("<a></a>");
		replace(3, 0, "<b/><c/>");
		IRegion r = part.getRestyledRegion();
		// After the insert "<b/>" spans 3 to 6, "<c/>" 7 to 10 and "</a>" starts at 11, so the
		// region must cover at least the second inserted element.
		assertTrue(r.toString(), r.getOffset() <= 7 && r.getOffset() + r.getLength() >= 11);
	}

	@Test
	public void unboundPrefix() throws Exception {
		connect("<a xmlns:q=\"urn:q\"><q:b>t</q:b></a>");
		// Removes the xmlns:q declaration, leaving "<a><q:b>t</q:b></a>" with the prefix q
		// unbound.
		replace(2, " xmlns:q=\"urn:q\"".length(), "");
		assertEquals("start=<a>|unclosed_start_tag=<q:b>|text=t|end=</q:b>|end=</a>", pieces());
		// With the prefix unbound the namespace URI is empty while prefix and local part are kept.
		assertEquals(new QName("", "b", "q"), at("<q:b>").getName());
		assertSame(at("<q:b>"), at("</q:b>").getStartTag());
	}

	@Test
	public void loneLessThan() throws Exception {
		connect("<a>x  y</a>");
		// Offset 5 lies between the two blanks, giving "<a>x < y</a>".
		replace(5, 0, "<");
		assertEquals("start=<a>|text=x |incomplete_markup=<|text= y|end=</a>", pieces());
		assertSame(at("<a>"), at("< ").getStartTag());
	}

	@Test
	public void entityReferenceWithoutSemicolon() throws Exception {
		connect("<a>x  y</a>");
		// Gives "<a>x &am y</a>"; the broken reference ends at the blank that follows it.
		replace(5, 0, "&am");
		assertEquals("start=<a>|text=x |unclosed_entity_ref=&am|text= y|end=</a>", pieces());
	}

	@Test
	public void unclosedProcessingInstruction() throws Exception {
		connect("<a>\n</a>");
		// Gives "<a><?pi x\n</a>"; the expected piece takes the newline too, ending just before
		// the next "<".
		replace(3, 0, "<?pi x");
		assertEquals("start=<a>|unclosed_pi=<?pi x\n|end=</a>", pieces());
	}
}
