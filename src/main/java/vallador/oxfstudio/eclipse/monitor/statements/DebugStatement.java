/*
 * Holds one debug statement found in a workspace file: its message and its start and end line and
 * column. Statements order naturally by the file's string form, then start line, then start
 * column. Equality uses start position, message and file. The hash uses only file and message,
 * which still agrees with equality because equal statements share both.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.core.resources.IFile;

final class DebugStatement implements Comparable {
	final IFile file;
	final String message;
	final int startLine;
	final int startColumn;
	final int endLine;
	final int endColumn;

	/**
	 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
	 */
	private static boolean equals(final Object rhs, final Object lhs) {
		final boolean ret;
		if (rhs == null) {
			ret= lhs == null;
		}
		else {
			ret= rhs.equals(lhs);
		}
		return ret;
	}
	
	DebugStatement(final IFile f, final String msg, final int sl, final int sc, final int el, final int ec) {
		super();
		this.file= f;
		this.message= msg;
		this.startLine= sl;
		this.startColumn= sc;
		this.endLine= el;
		this.endColumn= ec;
	}

	public int compareTo(final Object rhs) {
		final DebugStatement rhsItem= (DebugStatement) rhs;
		int ret= 0;
		if (rhsItem != this) {
			// The same file instance skips the path comparison; distinct instances are compared by
			// their toString text.
			if (this.file != rhsItem.file) {
				final String path= this.file.toString();
				// String.valueOf turns a null file into "null" instead of throwing.
				final String rhsPath= String.valueOf(rhsItem.file);
				ret= path.compareTo(rhsPath);
				if (ret != 0) {
					return ret;
				}
			}
			ret= this.startLine - rhsItem.startLine;
			if (ret == 0) {
				ret= this.startColumn - rhsItem.startColumn;
			}
		}
		return ret;
	}

	public String toString() {
		return this.message + " " + this.file + " " + this.startLine + " " + this.startColumn;
	}
	
	public boolean equals(final Object rhs) {
		boolean ret= this == rhs;
		if (!ret) {
			ret= rhs instanceof DebugStatement;
			if (ret) {
				DebugStatement rhsItem= (DebugStatement) rhs;
				// End line and column take no part in equality.
				ret= (this.startLine == rhsItem.startLine) && (this.startColumn == rhsItem.startColumn);
				if (ret) {
					ret= equals(this.message, rhsItem.message);
					if (ret) {
						ret= equals(this.file, rhsItem.file);
					}
				}
			}
		}
		return ret;
	}

	public int hashCode() {
		final int fileHash= (this.file == null ? 0 : this.file.hashCode());
		final int msgHash= (this.message == null ? 0 : this.message.hashCode());
		final int ret= fileHash ^ msgHash;
		return ret;
	}
}
