package vallador.oxfstudio.eclipse.xml.editor;

import org.eclipse.swt.graphics.RGB;

/**
 * The colours the presentation reconciler cycles through.
 */
public interface IXMLColorConstants {
	RGB RESTAG = new RGB(128, 0, 0);
	RGB STRING = new RGB(0, 128, 0);
	RGB TAG = new RGB(0, 0, 128);
}
