/*
 * Caches SWT colours by RGB so each is made once on the current display, and disposes them all at
 * once; colours handed out must not be used after dispose().
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Makes each colour once and disposes all of them together.
 */
public class ColorManager {
	private final Map colorTable = new HashMap(10);

	public Color getColor(RGB rgb) {
		Color ret = (Color) colorTable.get(rgb);
		if (ret == null) {
			ret = new Color(Display.getCurrent(), rgb);
			colorTable.put(rgb, ret);
		}
		return ret;
	}

	public void dispose() {
		for (Iterator itr = colorTable.values().iterator(); itr.hasNext();)
			((Color) itr.next()).dispose();
		// Clearing the table lets getColor make fresh colours if it is called after dispose.
		colorTable.clear();
	}
}
