/*
 * Helpers shared by both hovers: a filter that drops quick-diff annotations, and a builder that
 * turns the collected annotation texts into a single hover string.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.util.List;

import org.eclipse.jface.text.source.Annotation;

class HoverUtil {

	private HoverUtil() {
	}

	static boolean isSkipped(Annotation an) {
		String typ = an.getType();
		// Only these two quick-diff types are skipped, so all other annotation types reach the
		// hovers.
		boolean ret = "org.eclipse.ui.workbench.texteditor.quickdiffUnchanged".equals(typ) || "org.eclipse.ui.workbench.texteditor.quickdiffChange".equals(typ);
		return ret;
	}

	static String buildText(List itms) {

		String ret;
		// No items gives null, which the hovers return as nothing to show; one item is returned
		// unchanged; two or more get a header line and one "- " line each.
		if (itms.size() == 0) {
			ret = null;
		} else {
			if (itms.size() == 1) {
				ret = (String) itms.get(0);
			} else {
				StringBuffer sb = new StringBuffer("Multiple markers\n");
				for(int i = 0, cnt = itms.size(); i < cnt; i++) {
					sb.append("- ");
					String itm = (String) itms.get(i);
					sb.append(itm);
					sb.append("\n");
				}
				ret = sb.toString();
			}
		}

		return ret;
	}
}
