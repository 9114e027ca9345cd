/*
 * Builds the hover text for one line of the editor's vertical ruler. Each annotation in the
 * viewer's model is checked, except the quick-diff ones that HoverUtil filters out. An annotation
 * counts when its start or end offset falls on the hovered line, and its text is collected.
 * HoverUtil.buildText joins the texts into one message, or gives null when none match.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.util.ArrayList;
import java.util.Iterator;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

class AnnotationHover implements IAnnotationHover {

	public AnnotationHover() {
		super();
	}

	public String getHoverInfo(ISourceViewer sv, int ln) {

		IAnnotationModel am = sv.getAnnotationModel();
		// A document without an annotation model (a log message) has nothing to show.
		if (am == null)
			return null;
		IDocument doc = sv.getDocument();
		ArrayList itmLst = new ArrayList();

		for(Iterator itr = am.getAnnotationIterator(); itr.hasNext();) {

			Annotation an = (Annotation) itr.next();
			if (HoverUtil.isSkipped(an))
				continue;

			Position pos = am.getPosition(an);

			try {
				int strtLn = doc.getLineOfOffset(pos.offset);
				int endLn  = doc.getLineOfOffset(pos.offset + pos.length);
				if (strtLn == ln ||
					endLn == ln)
				{
					String txt = an.getText();
					itmLst.add(txt);
				}
			} catch(BadLocationException e) {
				// An offset outside the document is logged and only that annotation is dropped;
				// the loop goes on with the rest.
				OXFAppPlugin.log(e, null);
			}
		}

		String ret = HoverUtil.buildText(itmLst);
		return ret;
	}
}
