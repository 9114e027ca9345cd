/*
 * A Position that can also be passed where an IRegion is expected; toString prints the offset and
 * length separated by a space, for example "12 5".
 */
package vallador.oxfstudio.eclipse.xml.editor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;

public class PositionRegion extends Position implements IRegion {

	public PositionRegion(int o, int l) {
		super(o, l);
	}

	public String toString() {
		String ret = new StringBuffer(String.valueOf(offset)).append(" ").append(length).toString();
		return ret;
	}

}
