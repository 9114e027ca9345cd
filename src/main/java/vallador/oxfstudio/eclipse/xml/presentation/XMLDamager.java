package vallador.oxfstudio.eclipse.xml.presentation;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.presentation.IPresentationDamager;

/**
 * The damage is the partition handed in. XMLPartitioner reports the restyled region itself, and
 * the presentation reconciler adds it.
 */
public class XMLDamager implements IPresentationDamager {

	public void setDocument(IDocument doc) {
	}

	public IRegion getDamageRegion(ITypedRegion prttn, DocumentEvent e, boolean chngd) {
		return prttn;
	}
}
