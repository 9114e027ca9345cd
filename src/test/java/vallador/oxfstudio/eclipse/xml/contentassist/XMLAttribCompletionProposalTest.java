/*
 * Applying a completion for an attribute with a fixed schema value inserts the attribute with that
 * value and places the caret after the closing quote.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import static org.junit.Assert.assertEquals;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.xml.util.SchemaUtilTest;

import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.jface.text.Document;
import org.junit.Test;

public class XMLAttribCompletionProposalTest {

	@Test
	public void fixedAttributeLeavesCaretAfterClosingQuote() throws Exception {
		SchemaType root = SchemaUtilTest.compile().findElement(new QName("urn:t", "root")).getType();
		SchemaType local = root.getElementProperty(new QName("urn:t", "local")).getType();
		SchemaLocalAttribute v = local.getAttributeModel().getAttribute(new QName("", "v"));
		Document d = new Document("<t:local />");
		// Offset 9 is just before "/>".
		XMLAttribCompletionProposal p = new XMLAttribCompletionProposal(v, 9, null, null);
		p.apply(d, '\0', 9);
		assertEquals("<t:local v=\"1\"/>", d.get());
		// 14 is offset 9 plus the five characters of v="1".
		assertEquals(14, p.getSelection(d).x);
	}
}
