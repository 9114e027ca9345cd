/*
 * Exercises the page-flow editor, its results view and the builder on the fixed document FLOW.
 * Each test creates a project with a unique name and files named page-flow.xml in separate
 * folders; tearDown closes editors without saving and deletes the project. Offsets into FLOW place
 * the caret and predict positions, since each editor's text starts out equal to FLOW. Results-view
 * updates and markers arrive asynchronously, so the tests pump events through waitFor before
 * asserting.
 */
package vallador.oxfstudio.eclipse.wac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vallador.oxfstudio.eclipse.wac.editor.WACEditor;
import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.wac.model.WACNature;
import vallador.oxfstudio.eclipse.wac.views.WACResultsView;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;
import vallador.oxfstudio.eclipse.xml.util.XMLBuilder;

public class PageFlowTest {
	static final String FLOW = "<config xmlns=\"http://www.vallador.com/oxf/controller\">\n"
		+ "  <page id=\"p1\" path-info=\"/one\" view=\"one.xhtml\">\n"
		+ "    <action when=\"a\">\n      <result page=\"p2\"/>\n      <result page=\"p1\" when=\"b\"/>\n    </action>\n"
		+ "    <action when=\"c\">\n      <result page=\"p2\" when=\"d\"/>\n    </action>\n  </page>\n"
		+ "  <page id=\"p2\" path-info=\"/two\" model=\"two.xpl\">\n"
		+ "    <action when=\"e\">\n      <result page=\"p1\"/>\n      <result page=\"p2\" when=\"f\"/>\n"
		+ "      <result page=\"p1\" when=\"g\"/>\n    </action>\n  </page>\n</config>\n";
	private IProject project;
	private IWorkbenchPage page;

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix keeps the project name apart from one a failed earlier run left
		// behind.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("pageFlow" + System.nanoTime());
		project.create(null);
		project.open(null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void tearDown() throws Exception {
		page.closeAllEditors(false);
		project.delete(true, null);
	}

	/**
	 * The file name is fixed, so each folder holds one file; the tests use folders "a" and "b" for
	 * two editors on the same text.
	 */
	private IFile file(String folder, String text) throws Exception {
		project.getFolder(folder).create(true, true, null);
		IFile f = project.getFolder(folder).getFile("page-flow.xml");
		f.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		return f;
	}

	/**
	 * Waits up to 10 seconds. When no event is pending, a 20 ms timer wakes the sleeping display,
	 * so the condition is checked again. On timeout it returns silently, and callers assert
	 * afterwards.
	 */
	private static void waitFor(BooleanSupplier c) {
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Display.getCurrent().timerExec(20, () -> {});
				Display.getCurrent().sleep();
			}
		}
	}

	private static int caret(WACEditor e) {
		// The x of the selected range is the caret offset.
		return e.getXMLEditor().getSelectedRange().x;
	}

	/** The offset of the n-th (from 0) occurrence of s. */
	private static int offset(String s, int n) {
		// Traced for n = 1: the loop runs for n = 1 and n = 0, giving the second match; starting
		// at -1 makes the first search begin at 0.
		int o = -1;
		while (n-- >= 0) {
			o = FLOW.indexOf(s, o + 1);
		}
		return o;
	}

	private void caretAt(WACEditor e, String s, int n, int d) {
		// The editor is activated first, since the results view follows the active editor; d
		// shifts the caret, so d = 3 lands after "<ac".
		page.activate(e);
		e.getXMLEditor().selectAndReveal(offset(s, n) + d, 0);
	}

	private static IMarker[] markers(IFile f) {
		try {
			return f.findMarkers(XMLBuilder.PROBLEM_MARKER_ID, false, IResource.DEPTH_ZERO);
		} catch (CoreException x) {
			throw new RuntimeException(x);
		}
	}

	@Test
	public void editorTypesTagsAndMarksInvalidElements() throws Exception {
		IFile f = file("a", FLOW);
		WACEditor e = (WACEditor) IDE.openEditor(page, f);
		IDocument d = e.getXMLEditor().getDocumentProvider().getDocument(e.getEditorInput());
		// The ".xmlObjPosition" partitioning holds positions typed with schema types.
		XMLPartitioner p = (XMLPartitioner) ((IDocumentExtension3) d).getDocumentPartitioner(".xmlObjPosition");
		// The type fields are checked for null first, so typeEquals is not compared against null.
		assertNotNull(ConfigDocSchemaFactory.actionType);
		assertTrue(p.getPosition(FLOW.indexOf("<action")).typeEquals(ConfigDocSchemaFactory.actionType));
		assertTrue(p.getPosition(FLOW.indexOf("<result")).typeEquals(ConfigDocSchemaFactory.resultType));
		assertTrue(p.getPosition(FLOW.indexOf("<page")).typeEquals(ConfigDocSchemaFactory.pageType));
		// The text before the insertion is unchanged, so the marker must start at the first
		// "<action" offset.
		d.replace(FLOW.indexOf("<action"), 0, "<bogus/>");
		// the reconciler sets the new marker's attributes one by one: wait for its position
		waitFor(() -> markers(f).length > 0 && markers(f)[0].getAttribute(IMarker.CHAR_START, -1) >= 0);
		assertEquals(1, markers(f).length);
		assertEquals(FLOW.indexOf("<action"), markers(f)[0].getAttribute(IMarker.CHAR_START, -1));
	}

	@Test
	public void resultsViewFollowsTheCaretAndMovesIt() throws Exception {
		WACEditor e = (WACEditor) IDE.openEditor(page, file("a", FLOW));
		WACResultsView v = (WACResultsView) page.showView(WACResultsView.class.getName());
		// The view's selection provider is its table viewer, whose rows are results.
		TableViewer tv = (TableViewer) v.getSite().getSelectionProvider();
		// The caret in the third action lists exactly its three results.
		caretAt(e, "<action", 2, 3);
		waitFor(() -> tv.getTable().getItemCount() == 3);
		assertEquals(3, tv.getTable().getItemCount());
		assertEquals("<result page=\"p2\" when=\"f\"/>", tv.getTable().getItem(1).getText());
		// Inside a result of the first action: that action's results, this one selected, the caret kept.
		caretAt(e, "<result", 1, 5);
		waitFor(() -> tv.getTable().getItemCount() == 2);
		assertEquals(2, tv.getTable().getItemCount());
		assertEquals(1, tv.getTable().getSelectionIndex());
		assertEquals(offset("<result", 1) + 5, caret(e));
		// Selecting a row moves the caret to that result's start tag.
		page.activate(v);
		tv.setSelection(new StructuredSelection(tv.getElementAt(0)));
		// Selecting the first row must move the caret to the first "<result" of the document.
		waitFor(() -> caret(e) == offset("<result", 0));
		assertEquals(offset("<result", 0), caret(e));
	}

	@Test
	public void eachEditorOnlyFollowsItsOwnFile() throws Exception {
		WACEditor a = (WACEditor) IDE.openEditor(page, file("a", FLOW));
		WACEditor b = (WACEditor) IDE.openEditor(page, file("b", FLOW));
		WACResultsView v = (WACResultsView) page.showView(WACResultsView.class.getName());
		TableViewer tv = (TableViewer) v.getSite().getSelectionProvider();
		// A caret on b's page tag is not inside an action, so the view empties; moving to a's
		// first action then lists its two results.
		caretAt(b, "<page", 0, 1);
		waitFor(() -> tv.getTable().getItemCount() == 0);
		caretAt(a, "<action", 0, 3);
		waitFor(() -> tv.getTable().getItemCount() == 2);
		page.activate(v);
		tv.setSelection(new StructuredSelection(tv.getElementAt(1)));
		// Selecting row 1 moves only editor a to its second result; b keeps its caret at the
		// "<page" offset plus 1.
		waitFor(() -> caret(a) == offset("<result", 1));
		assertEquals(offset("<result", 1), caret(a));
		assertEquals(offset("<page", 0) + 1, caret(b));
	}

	@Test
	public void builderMarksClosedPageFlowsOfProjectsWithTheNature() throws Exception {
		IProjectDescription pd = project.getDescription();
		// Setting the nature installs the builder first in the build spec.
		pd.setNatureIds(new String[] {"vallador.oxfstudio.eclipse.wacNature"});
		project.setDescription(pd, null);
		assertEquals(WACNature.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
		IFile f = file("a", FLOW.replace("<action when=\"c\">", "<action when=\"c\"><bogus/>"));
		// A full build marks the file although no editor has it open.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertEquals(1, markers(f).length);
		assertEquals(7, markers(f)[0].getAttribute(IMarker.LINE_NUMBER, -1));
		// After valid content is restored, an incremental build removes the marker.
		f.setContents(new ByteArrayInputStream(FLOW.getBytes("UTF-8")), true, false, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertEquals(0, markers(f).length);
	}
}
