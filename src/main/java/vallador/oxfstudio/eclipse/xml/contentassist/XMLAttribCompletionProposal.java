/*
 * Proposes an attribute from a schema declaration, shown with its default value in brackets when
 * one exists, as in "mode [on]". Applying it writes name, equals sign and quotes over the typed
 * text, filling in the value only for fixed attributes.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.apache.xmlbeans.SchemaLocalAttribute;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

class XMLAttribCompletionProposal
	extends AbstractXMLCompletionProposal {

	private final SchemaLocalAttribute attribDecl;

	private final String attribName;
	
	private final String displayText;

	/**
	 * Fixed attributes get one of two icons depending on whether they are required; otherwise a
	 * default value, then required use, picks the icon, and optional attributes with neither get
	 * no image.
	 */
	private static Image getImage(SchemaLocalAttribute sla) {
		Image ret;
		if (sla.isFixed()) {
			if (sla.getUse() == SchemaLocalAttribute.REQUIRED) {
				ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/rf-att.gif");
			} else {
				ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/f-att.gif");
			}
		} else if (sla.isDefault()) {
			ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/d-att.gif");
		} else if (sla.getUse() == SchemaLocalAttribute.REQUIRED) {
			ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/r-att.gif");
		} else {
			ret = null;
		}
		return ret;
	}

	XMLAttribCompletionProposal(SchemaLocalAttribute ad, int so, IContextInformation ci, String ai) {
		super(so, ai, getImage(ad), ci);
		attribDecl = ad;
		// compose text of attribute
		QName name = attribDecl.getName();
		String prefix = name.getPrefix();
		attribName = prefix.length() == 0 ? name.getLocalPart() : (prefix + ":" + name.getLocalPart());
		// include default text, if any
		String dflt = attribDecl.getDefaultText();
		displayText = dflt == null ? attribName : (attribName + " [" + dflt + "]");
	}

	protected String getText() {
		return attribName;
	}

	public void apply(IDocument doc, char trigger, int offset) {
		try {
			// An apostrophe trigger selects single quotes; every other trigger, including the '\0'
			// passed by apply(doc), gives double quotes.
			char qChar = trigger == '\'' ? trigger : '"';
			String newText;
			int cpos;
			// does proposal contain fixed value?
			if (attribDecl.isFixed()) {
				// quoted default value
				newText = attribName +  "=" + qChar + attribDecl.getDefaultText() + qChar;
				// position just past the closing quote
				cpos = startOffset + newText.length();
			} else {
				// simply append pair of quotes
				newText = attribName + "=" + qChar + qChar;
				// position between quotes
				cpos = startOffset + newText.length() - 1;
			}
			// Worked case for a non-fixed "mode" at offset 10: the text mode="" spans 10 to 16, so
			// the caret goes to 16, between the quotes.
			setCursorPosition(cpos);
			doc.replace(startOffset, offset - startOffset, newText);
		} catch (BadLocationException e) {
			OXFAppPlugin.log(e, null);
		}
	}

	public String getDisplayString() {
		return displayText;
	}

}
