/*
 * Checks the view that lists debug attributes of workspace .xpl files. The project holds one file
 * in a subfolder, one at the root, and a .xml file with the same content that is not listed.
 * rows() reads the table text for this project only, and waitForRows pumps the UI loop until the
 * count matches. The tests then change, delete and open files and click headers, and one reads a
 * malformed file directly through XPLVisitor.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugStatementViewTest {
	private static final String XPL_A= "<p:config xmlns:p=\"urn:p\">\n  <p:processor name=\"x\">\n    <p:input name=\"data\"\n       debug=\"in A\" href=\"#a\"/>\n  </p:processor>\n</p:config>\n";
	private static final String XPL_B= "<p:config xmlns:p=\"urn:p\">\n<p:output name=\"data\" debug='out B'/>\n</p:config>\n";

	private IProject project;
	private IWorkbenchPage page;
	private DebugStatementView view;

	@Before
	public void setUp() throws Exception {
		this.project= ResourcesPlugin.getWorkspace().getRoot().getProject("debugStatements");
		this.project.create(null);
		this.project.open(null);
		// The subfolder makes a.xpl show debugStatements/pipes in its folder column.
		this.project.getFolder("pipes").create(true, true, null);
		create("pipes/a.xpl", XPL_A);
		create("b.xpl", XPL_B);
		create("c.xml", XPL_B);
		this.page= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		this.view= (DebugStatementView) this.page.showView("vallador.oxfstudio.eclipse.monitor.statements.DebugStatementView");
	}

	@After
	public void tearDown() throws Exception {
		this.page.closeAllEditors(false);
		// Deleted while the view listens, so no statement of this project outlives the test.
		this.project.delete(true, null);
		this.page.hideView(this.view);
	}

	private IFile create(final String path, final String text) throws Exception {
		final IFile f= this.project.getFile(path);
		f.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		return f;
	}

	private String[] rows() {
		final Table t= this.view.getViewer().getTable();
		final ArrayList ret= new ArrayList();
		for (int i= 0; i < t.getItemCount(); i++) {
			final TableItem it= t.getItem(i);
			// Column 2 holds the folder path, which starts with the project name, so statements
			// from other projects are skipped. Each row is joined as message|file|folder|line.
			if (it.getText(2).startsWith(this.project.getName())) {
				ret.add(it.getText(0) + "|" + it.getText(1) + "|" + it.getText(2) + "|" + it.getText(3));
			}
		}
		return (String[]) ret.toArray(new String[0]);
	}

	private String[] waitForRows(final int n) {
		// Gives up after ten seconds and returns whatever rows exist, leaving the caller's
		// assertion to report a mismatch. Display.sleep waits for the next UI event when none is
		// queued.
		final long end= System.currentTimeMillis() + 10000;
		while (rows().length != n && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Display.getCurrent().sleep();
			}
		}
		return rows();
	}

	@Test
	public void listsFollowsAndOpensDebugStatements() throws Exception {
		String[] rows= waitForRows(2);
		assertEquals("out B|b.xpl|debugStatements|2", rows[0]);
		assertEquals("in A|a.xpl|debugStatements/pipes|4", rows[1]);

		this.project.getFile("b.xpl").setContents(new ByteArrayInputStream(XPL_B.replace("</p:config>", "<p:input debug=\"added\"/></p:config>").getBytes()), true, false, null);
		rows= waitForRows(3);
		assertEquals("added|b.xpl|debugStatements|3", rows[1]);

		this.project.getFile("b.xpl").delete(true, null);
		// Deleting b.xpl removes both of its statements, leaving only the one from a.xpl.
		assertEquals(1, waitForRows(1).length);

		final DebugStatement stmnt= (DebugStatement) this.view.getViewer().getElementAt(0);
		this.view.getViewer().setSelection(new StructuredSelection(stmnt));
		new OpenDebugStatementAction(this.view).run();
		final IEditorPart ed= this.page.getActiveEditor();
		assertEquals("a.xpl", ed.getEditorInput().getName());
		final ITextSelection sel= (ITextSelection) ((ITextEditor) ed).getSelectionProvider().getSelection();
		assertEquals(3, sel.getStartLine());
		assertEquals("debug=\"in A\"", sel.getText());
	}

	@Test
	public void headerClickSortsAndReverses() throws Exception {
		waitForRows(2);
		final Table t= this.view.getViewer().getTable();
		// The first click on the message header sorts ascending, putting in A first; the second
		// click reverses it.
		t.getColumn(0).notifyListeners(org.eclipse.swt.SWT.Selection, null);
		assertTrue(rows()[0].startsWith("in A"));
		t.getColumn(0).notifyListeners(org.eclipse.swt.SWT.Selection, null);
		assertTrue(rows()[0].startsWith("out B"));
	}

	@Test
	public void brokenFileKeepsStatementsBeforeTheError() throws Exception {
		final IFile f= create("broken.xpl", "<a debug=\"one\">\n<b debug=\"two\"/>\n<c debug=\"three\"");
		// Parsing stops at the unclosed third element, but the two statements read before the
		// error are kept.
		final ArrayList stmnts= XPLVisitor.readStatements(f);
		assertEquals(2, stmnts.size());
		final DebugStatement two= (DebugStatement) stmnts.get(1);
		assertEquals("two", two.message);
		// Lines and columns here are 0-based with an exclusive end. On the second line, <b
		// debug="two"/>, the text debug="two" spans characters 3 to 13, so the end is 14.
		assertEquals(1, two.startLine);
		assertEquals(3, two.startColumn);
		assertEquals(14, two.endColumn);
	}
}
