/*
 * Text-area hover in two steps. getHoverRegion finds the non-quick-diff annotations under the
 * mouse offset and returns the region that covers them all. getHoverInfo then collects the texts
 * of the annotations that overlap that region, and HoverUtil joins them. The two steps are linked
 * only by the region passed between them.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

class TextHover implements ITextHover {

	public TextHover() {
	}

	public IRegion getHoverRegion(ITextViewer vwr, int offst) {

		ISourceViewer sv = (ISourceViewer) vwr;
		IAnnotationModel am = sv.getAnnotationModel();
		// A document without an annotation model (a log message) has nothing to show.
		if (am == null)
			return null;
		ArrayList itmLst = new ArrayList();

		for(Iterator itr = am.getAnnotationIterator(); itr.hasNext(); ) {

			Annotation an = (Annotation) itr.next();
			if (HoverUtil.isSkipped(an))
				continue;

			Position pos = am.getPosition(an);
			// This is a zero-length probe: a Position of positive length matches when offset <=
			// offst < offset + length, and a zero-length one matches only when its offset equals
			// offst.
			if (pos.overlapsWith(offst, 0))
				itmLst.add(pos);
		}

		Region ret;

		if (itmLst.size() == 0) {
			ret = null;
		} else if (itmLst.size() == 1) {
			Position p = (Position) itmLst.get(0);
			ret = new Region(p.offset, p.length);
		} else {
			// return the span that covers all the items
			int start = Integer.MAX_VALUE;
			int end = Integer.MIN_VALUE;
			for(int i = 0, cnt = itmLst.size(); i < cnt; i++) {

				Position pos = (Position) itmLst.get(i);

				int posStrt = pos.getOffset();
				if (posStrt < start)
					start = posStrt;

				int rgnEnd = posStrt + pos.getLength();
				if (rgnEnd > end)
					end = rgnEnd;
			}
			ret = new Region(start, end - start);
		}

		return ret;
	}

	public String getHoverInfo(ITextViewer vwr, IRegion rgn) {

		ISourceViewer sv = (ISourceViewer) vwr;
		IAnnotationModel am = sv.getAnnotationModel();
		// A document without an annotation model (a log message) has nothing to show.
		if (am == null)
			return null;
		ArrayList itmLst = new ArrayList();

		int rgnOfst = rgn.getOffset();
		int rgnLen = rgn.getLength();

		for(Iterator itr = am.getAnnotationIterator(); itr.hasNext();) {

			Annotation an = (Annotation) itr.next();
			if (HoverUtil.isSkipped(an))
				continue;

			Position pos = am.getPosition(an);
			// The region may be a union of several spans, so texts can also come from annotations
			// that overlap the span but did not lie under the mouse.
			if (pos.overlapsWith(rgnOfst, rgnLen)) {
				String txt = an.getText();
				itmLst.add(txt);
			}
		}

		String ret = HoverUtil.buildText(itmLst);
		return ret;
	}

}
