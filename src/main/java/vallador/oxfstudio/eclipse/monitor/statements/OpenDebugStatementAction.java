/*
 * Turns a DebugStatement back into an editor selection: run takes the first element of the view's
 * selection, opens its file, and, only for a text editor, rebuilds the span from the statement's
 * zero-based lines and columns.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens the selected statement's file in its editor and selects the debug attribute. It is enabled
 * only while exactly one statement is selected.
 */
class OpenDebugStatementAction extends DebugStatementAction {
	OpenDebugStatementAction(final DebugStatementView v) {
		super(v, OXFAppPlugin.getResourceString("LogEvents.action.label.open"));
		// Stays off until selectionChanged sees exactly one element.
		setEnabled(false);
		setImageDescriptor(OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/search_goto.gif"));
	}

	public void run() {
		final DebugStatement stmnt= (DebugStatement) getStructuredSelection().getFirstElement();
		if (stmnt == null) {
			return;
		}
		final IWorkbenchPage page= getView().getSite().getPage();
		try {
			final IEditorPart ed= IDE.openEditor(page, stmnt.file, true);
			if (ed instanceof ITextEditor) {
				final ITextEditor te= (ITextEditor) ed;
				final IDocument doc= te.getDocumentProvider().getDocument(te.getEditorInput());
				// XPLVisitor stored each column as offset minus line start, so adding them back
				// restores the offset; a line starting at 120 with column 5 gives 125.
				final int start= doc.getLineOffset(stmnt.startLine) + stmnt.startColumn;
				final int end= doc.getLineOffset(stmnt.endLine) + stmnt.endColumn;
				te.selectAndReveal(start, end - start);
			}
		}
		catch (final Exception e) {
			// Any failure, such as a line beyond a since-edited document, is only logged.
			OXFAppPlugin.log(e, null);
		}
	}

	public void selectionChanged(final IStructuredSelection sel) {
		setEnabled(sel.size() == 1);
	}
}
