package vallador.oxfstudio.eclipse.xml.presentation;

import java.util.Iterator;
import java.util.Map;

import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.custom.StyleRange;

/**
 * Styles each parsed piece in the region by its type, looked up in a map from type name to
 * TextAttribute. Types missing from the map are left unstyled.
 */
public class XMLRepairer implements IPresentationRepairer {
	private final Map typeToStyle;
	private IDocument doc;

	public XMLRepairer(Map m) {
		typeToStyle = m;
	}

	public void setDocument(IDocument d) {
		doc = d;
	}

	public void createPresentation(TextPresentation pres, ITypedRegion rgn) {
		XMLPartitioner xp = (XMLPartitioner) ((IDocumentExtension3) doc).getDocumentPartitioner(XMLPartitioner.XML_PARTITIONER_ID);
		int strt = rgn.getOffset();
		int end = strt + rgn.getLength();
		XmlDocObject frst = xp.getPosition(strt);
		// Attributes lie inside their tag: the tag is styled first, the attributes over it.
		if (frst.isAnyAttr())
			addStyle(pres, frst.getStartTag(), strt, end);
		addStyle(pres, frst, strt, end);
		for (Iterator itr = xp.computePartitionSet(strt, end - strt).iterator(); itr.hasNext();) {
			XmlDocObject xo = (XmlDocObject) itr.next();
			if (xo != frst)
				addStyle(pres, xo, strt, end);
		}
	}

	private void addStyle(TextPresentation pres, XmlDocObject xo, int strt, int end) {
		if ((xo == null) || xo.isStartDoc() || xo.isEndDoc())
			return;
		TextAttribute ta = (TextAttribute) typeToStyle.get(xo.getType());
		int s = Math.max(strt, xo.getOffset());
		int e = Math.min(end, xo.getOffset() + xo.getLength());
		if ((ta != null) && (s < e))
			pres.replaceStyleRange(new StyleRange(s, e - s, ta.getForeground(), ta.getBackground(), ta.getStyle()));
	}
}
