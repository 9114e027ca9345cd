/*
 * Supplies the four columns of the debug statement table: message, resource, folder and line. Each
 * column object carries a header from the plugin's resource strings, a weight-based layout, the
 * text a cell shows and an ordering of two statements for sorting by that column. The private
 * constructor adds each column to a shared static list, so the order of creation in the static
 * block sets each column's index. The label provider uses getColumn to map a viewer column index
 * to its column.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import java.text.Collator;
import java.util.ArrayList;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;

abstract class DebugColumn {
	private static final ArrayList COLUMNS= new ArrayList();

	static final DebugColumn MESSAGE;
	static final DebugColumn RESOURCE;
	static final DebugColumn FOLDER;
	static final DebugColumn LINE;
	
	static {
		String msgHeader= OXFAppPlugin.getResourceString("DebugStatements.column.message");
		// Weights are relative shares of the table width: 300, 100, 200 and 100 give the message
		// column three sixths and the folder two sixths.
		ColumnLayoutData msgLayout= new ColumnWeightData(300);
		
		MESSAGE= new DebugColumn(msgHeader, msgLayout) {
			public String getText(final DebugStatement stmnt) {
				return stmnt.message;
			}

			public int compare(final DebugStatement lhs, final DebugStatement rhs) {
				// Collator orders by the default locale's rules rather than raw char values.
				final Collator c= Collator.getInstance();
				final int ret= c.compare(lhs.message, rhs.message);
				return ret;
			}
		};
		
		String resHeader= OXFAppPlugin.getResourceString("DebugStatements.column.resource");
		ColumnLayoutData resLayout= new ColumnWeightData(100);
		
		RESOURCE= new DebugColumn(resHeader, resLayout) {
			public String getText(final DebugStatement stmnt) {
				return stmnt.file.getName();
			}

			public int compare(final DebugStatement lhs, final DebugStatement rhs) {
				final Collator c= Collator.getInstance();
				final String lhsStr= this.getText(lhs);
				final String rhsStr= this.getText(rhs);
				final int ret= c.compare(lhsStr, rhsStr);
				return ret;
			}
		};
		
		String folderHeader= OXFAppPlugin.getResourceString("DebugStatements.column.folder");
		ColumnLayoutData folderLayout= new ColumnWeightData(200);
		
		FOLDER= new DebugColumn(folderHeader, folderLayout) {
			public String getText(final DebugStatement stmnt) {
				final IContainer folder= stmnt.file.getParent();
				final IPath path= folder.getFullPath();
				final String temp= path.toString();
				// Drops the leading slash of a workspace path, so "/proj/src" shows as "proj/src".
				final String ret= (temp.charAt(0) == '/' ? temp.substring(1) : temp);
				return ret;
			}

			public int compare(final DebugStatement lhs, final DebugStatement rhs) {
				final Collator c= Collator.getInstance();
				final String lhsStr= this.getText(lhs);
				final String rhsStr= this.getText(rhs);
				final int ret= c.compare(lhsStr, rhsStr);
				return ret;
			}
		};
		
		String lineHeader= OXFAppPlugin.getResourceString("DebugStatements.column.location");
		ColumnLayoutData lineLayout= new ColumnWeightData(100);
		
		LINE= new DebugColumn(lineHeader, lineLayout) {
			public String getText(final DebugStatement stmnt) {
				return Integer.toString(stmnt.startLine + 1); // line numbers start at zero internally
			}

			public int compare(final DebugStatement lhs, final DebugStatement rhs) {
				// Orders by start line only, ignoring file and column, so statements on the same
				// line in different files compare as equal.
				final int ret= lhs.startLine - rhs.startLine;
				return ret;
			}
		};
	}
	
	static DebugColumn getColumn(int index) {
		DebugColumn ret= (DebugColumn) COLUMNS.get(index);
		return ret;
	}

	static int getColumnCount() {
		final int ret= COLUMNS.size();
		return ret;
	}

	final String header;
	final ColumnLayoutData layout;

	private DebugColumn(final String hdr, final ColumnLayoutData ld) {
		super();
		this.header= hdr;
		this.layout= ld;
		
		// Registration happens during construction, so every column created here is counted by
		// getColumnCount.
		COLUMNS.add(this);
	}

	public String toString() {
		return this.header;
	}

	abstract String getText(DebugStatement s);

	abstract int compare(final DebugStatement s1, DebugStatement s2);
}
