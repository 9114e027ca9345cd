/*
 * Fills table cells by passing each statement to the column at the cell's index, with no images.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class DebugStatementLabelProvider extends LabelProvider implements ITableLabelProvider {
	public String getColumnText(Object obj, int index) {
		final String ret;
		if (obj == null) {
			ret= "";
		}
		else {
			// Index order follows DebugColumn's creation order: message, resource, folder, line.
			final DebugColumn dc= DebugColumn.getColumn(index);
			final DebugStatement stmnt= (DebugStatement) obj;
			ret= dc.getText(stmnt);
		}
		return ret;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
