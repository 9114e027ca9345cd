/*
 * Opens XML files of several kinds in the plugin's editors and checks colouring, problem markers
 * with their hovers, auto-indent, the highlight range and content assist. It also covers hovers
 * without an annotation model and the multi-page contributor's Edit menu. Each test gets a project
 * with a unique name; tearDown closes editors without saving and deletes the project. Colouring
 * and reconciling happen in the background, so waitFor pumps the UI event queue on the current
 * display, which means the tests must run on the UI thread.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import vallador.oxfstudio.eclipse.xml.contentassist.XMLContentAssistant;
import vallador.oxfstudio.eclipse.xml.typespecific.XPLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XMLEditorsTest {
	/**
	 * Binds the p prefix to the pipeline namespace in every XPL sample.
	 */
	private static final String P = "xmlns:p=\"http://www.vallador.com/oxf/pipeline\"";
	private IProject project;
	private IWorkbenchPage page;

	@Before
	public void setUp() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("xmlEditors" + System.nanoTime());
		project.create(null);
		project.open(null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void tearDown() throws Exception {
		page.closeAllEditors(false);
		project.delete(true, null);
	}

	private IFile file(String name, String text) throws Exception {
		IFile f = project.getFile(name);
		f.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		return f;
	}

	private static boolean waitFor(BooleanSupplier c) throws Exception {
		return waitFor(c, 15000);
	}

	/**
	 * Handles events, or sleeps 20 ms when there are none, until the condition holds or ms have
	 * passed. It returns the final check so callers can assert on it.
	 */
	private static boolean waitFor(BooleanSupplier c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end)
			if (!Display.getCurrent().readAndDispatch())
				Thread.sleep(20);
		return c.getAsBoolean();
	}

	private static ISourceViewer viewer(IEditorPart e) {
		// The editors hand out their source viewer as the ITextOperationTarget adapter, which the
		// cast relies on.
		return (ISourceViewer) e.getAdapter(ITextOperationTarget.class);
	}

	private static IMarker[] markers(IFile f) {
		try {
			return f.findMarkers("vallador.oxfstudio.eclipse.XMLProblem", false, IResource.DEPTH_ZERO);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static ICompletionProposal[] compute(ISourceViewer v, int offset) {
		// Builds a separate XPL configuration and asks the default-content-type processor for
		// proposals at offset directly, without opening a popup.
		XMLConfiguration cfg = new XMLConfiguration(XPLDocumentProvider.instance(), true);
		XMLContentAssistant ca = (XMLContentAssistant) cfg.getContentAssistant(v);
		ca.setInCommandVocation(true);
		return ca.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE).computeCompletionProposals(v, offset);
	}

	private static List proposals(ISourceViewer v, IDocument d, int offset) {
		// Only display strings are kept, which the assertions search with contains.
		ICompletionProposal[] ps = compute(v, offset);
		List ret = new ArrayList();
		for (int i = 0; i < ps.length; i++)
			ret.add(ps[i].getDisplayString());
		return ret;
	}

	@Test
	public void eachKindOpensInItsEditorColouredWhileTyping() throws Exception {
		// Each row gives the file name, its content and the simple class name of the editor
		// expected for it; log4j.xml differs from a.xml only by name.
		String[][] files = {
			{ "a.xpl", "<p:config " + P + "><p:param name=\"data\" type=\"output\"/></p:config>", "XPLEditor" },
			{ "a.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"/></xsl:stylesheet>", "XSLTEditor" },
			{ "a.xslt", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>", "XSLTEditor" },
			{ "a.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\"/></xs:schema>", "XSDEditor" },
			{ "a.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body/></html>", "XFormsEditor" },
			{ "a.xml", "<a><b/></a>", "GenericXMLEditor" },
			{ "log4j.xml", "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\"/>", "ConfigEditor" } };
		for (int i = 0; i < files.length; i++) {
			IEditorPart e = IDE.openEditor(page, file(files[i][0], files[i][1]));
			assertEquals(files[i][0], files[i][2], e.getClass().getSimpleName());
			StyledText st = viewer(e).getTextWidget();
			// Offset 1 falls inside the first tag name; it must get a style with a foreground
			// colour.
			assertTrue(files[i][0], waitFor(() -> st.getStyleRangeAtOffset(1) != null));
			assertNotNull(files[i][0], st.getStyleRangeAtOffset(1).foreground);
		}
		// a new tag typed before </a> gets the style of <b/>
		ISourceViewer v = viewer(IDE.openEditor(page, project.getFile("a.xml")));
		IDocument d = v.getDocument();
		StyledText st = v.getTextWidget();
		// In "<a><b/></a>", offset 4 is the b; inserting at 7 puts "<c/>" before "</a>", and
		// offset 8 is then its c.
		StyleRange b = st.getStyleRangeAtOffset(4);
		d.replace(7, 0, "<c/>");
		assertTrue(waitFor(() -> st.getStyleRangeAtOffset(8) != null));
		assertTrue(b.similarTo(st.getStyleRangeAtOffset(8)));
	}

	@Test
	public void markersFollowEditsWithHovers() throws Exception {
		String good = "<p:config " + P + ">\n</p:config>";
		IFile f = file("m.xpl", good);
		ISourceViewer v = viewer(IDE.openEditor(page, f));
		IDocument d = v.getDocument();
		// An always-false condition just handles events for 1.5 seconds, so the first reconcile is
		// over before markers are counted.
		waitFor(() -> false, 1500);
		assertEquals(0, markers(f).length);
		// The invalid element goes on a new second line, inside p:config.
		d.replace(good.indexOf('\n'), 0, "\n<p:bogus/>");
		// the reconciler sets the new marker's attributes one by one: wait for its position
		assertTrue("schema error", waitFor(() -> markers(f).length > 0 && markers(f)[0].getAttribute(IMarker.CHAR_START, -1) >= 0));
		IMarker m = markers(f)[0];
		String msg = m.getAttribute(IMarker.MESSAGE, "");
		assertEquals(IMarker.SEVERITY_ERROR, m.getAttribute(IMarker.SEVERITY, -1));
		int start = m.getAttribute(IMarker.CHAR_START, -1);
		// the new line's quick-diff annotation may be there before the marker's
		assertTrue(waitFor(() -> new TextHover().getHoverRegion(v, start) != null
			&& new TextHover().getHoverInfo(v, new Region(start, 1)).contains(msg)));
		assertTrue(new TextHover().getHoverInfo(v, new Region(start, 1)).contains(msg));
		// AnnotationHover is given the marker's line, not its offset.
		assertTrue(new AnnotationHover().getHoverInfo(v, d.getLineOfOffset(start)).contains(msg));
		// Restoring valid text clears the marker; an unclosed "<p:param" is not well-formed and
		// must raise one too.
		d.set(good);
		assertTrue("cleared", waitFor(() -> markers(f).length == 0));
		d.replace(good.indexOf('\n'), 0, "<p:param");
		assertTrue("broken tag", waitFor(() -> markers(f).length > 0));
		d.set(good);
		assertTrue("cleared again", waitFor(() -> markers(f).length == 0));
	}

	@Test
	public void indentTabsAndRangeBar() throws Exception {
		String text = "<a>\n    <b>\n    </b>\n\t<c/>\n</a>";
		XMLEditor e = (XMLEditor) IDE.openEditor(page, file("i.xml", text));
		ISourceViewer v = viewer(e);
		IDocument d = v.getDocument();
		StyledText st = v.getTextWidget();
		// afterB is 11, the end of "<b>"; the new line gets b's four spaces plus four more.
		int afterB = text.indexOf("<b>") + 3;
		st.setCaretOffset(afterB);
		st.insert("\n");
		assertEquals("\n        ", d.get(afterB, 9));
		// a command without text passes unchanged
		DocumentCommand del = new DocumentCommand() {};
		del.length = 1;
		new XMLAutoIndentStrategy().customizeDocumentCommand(d, del);
		assertNull(del.text);
		// A tab typed at the end of that indent becomes four more spaces, giving twelve before the
		// line break.
		st.setCaretOffset(afterB + 9);
		st.insert("\t");
		assertEquals("            \n", d.get(afterB + 1, 13));
		// the file's own tab, deleted and brought back by undo, stays a tab
		int tab = d.get().indexOf('\t');
		st.replaceTextRange(tab, 1, "");
		((ITextOperationTarget) v).doOperation(ITextOperationTarget.UNDO);
		assertEquals('\t', d.getChar(tab));
		// pasting a block re-indents it under its parent
		int inA = d.get().indexOf("<c/>") + 4;
		st.replaceTextRange(inA, 0, "\n<d>\n<e/>\n</d>");
		assertTrue(d.get(), d.get().contains("<c/>\n    <d>\n    <e/>\n    </d>"));
		// A caret inside the b element sets the highlight range from "<b>" to the end of "</b>".
		int b = d.get().indexOf("<b>");
		int bEnd = d.get().indexOf("</b>") + 4;
		e.selectAndReveal(b + 5, 0);
		assertTrue(waitFor(() -> e.getHighlightRange() != null && e.getHighlightRange().getOffset() == b));
		assertEquals(bEnd - b, e.getHighlightRange().getLength());
	}

	@Test
	public void contentAssistInXPL() throws Exception {
		IFile f = file("c.xpl", "");
		ISourceViewer v = viewer(IDE.openEditor(page, f));
		IDocument d = v.getDocument();
		// Proposals for the empty document are computed first and applied further down.
		ICompletionProposal[] root = compute(v, 0);
		// a schema that binds no prefix to its element's namespace (here none) still offers it
		SchemaTypeSystem ts = XmlBeans.compileXsd(new XmlObject[] { XmlObject.Factory.parse(
			"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"r\"/></xs:schema>") },
			XmlBeans.getBuiltinTypeSystem(), null);
		// The proxy answers every SchemaFactory method with the compiled document types.
		SchemaFactory sf = (SchemaFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { SchemaFactory.class }, (o, m, a) -> ts.documentTypes());
		ICompletionProposal[] bare = new XMLContentAssistant(sf, null)
			.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE).computeCompletionProposals(v, 0);
		List names = new ArrayList();
		for (int i = 0; i < bare.length; i++)
			names.add(bare[i].getDisplayString());
		assertTrue(names.toString(), names.contains("r"));
		// Applying "config" to the empty document writes it with a default namespace declaration
		// rather than a prefix.
		for (int i = 0; i < root.length; i++)
			if (root[i].getDisplayString().equals("config"))
				root[i].apply(d);
		assertTrue(d.get(), d.get().startsWith("<config xmlns=\"http://www.vallador.com/oxf/pipeline\""));
		d.set("<p:config " + P + ">\n\n</p:config>");
		// in is the start of the empty line inside the root.
		int in = d.get().indexOf('\n') + 1;
		List ps = proposals(v, d, in);
		assertTrue(ps.toString(), ps.contains("p:processor") && ps.contains("<!-- -->") && ps.contains("<![CDATA[]]>"));
		assertTrue(ps.toString(), ps.toString().contains("element"));
		// "<p:processor " is 13 characters, so in + 13 follows the space, where attribute names
		// are offered.
		d.replace(in, 0, "<p:processor ");
		ps = proposals(v, d, in + 13);
		assertTrue(ps.toString(), ps.contains("name"));
		// After "&" entity names are offered; after "<" the open parent's end tag is offered.
		d.replace(in, 13, "&");
		ps = proposals(v, d, in + 1);
		assertTrue(ps.toString(), ps.toString().contains("amp") && ps.toString().contains("quot"));
		d.replace(in, 1, "<");
		ps = proposals(v, d, in + 1);
		assertTrue(ps.toString(), ps.contains("</p:config>"));
		// after the root's end tag there is no parent: nothing about children (here the unknown
		// name x), and no exception
		d.set("<p:config " + P + "><x/></p:config><");
		assertTrue(proposals(v, d, d.getLength()).contains("<!-- -->"));
	}

	@Test
	public void hoversWithoutAnnotationModel() {
		// The viewer has no ruler and no annotation model, so every hover must return null.
		Shell sh = new Shell();
		try {
			SourceViewer v = new SourceViewer(sh, null, 0);
			v.setDocument(new Document("<a/>"));
			assertNull(new TextHover().getHoverRegion(v, 1));
			assertNull(new TextHover().getHoverInfo(v, new Region(0, 1)));
			assertNull(new AnnotationHover().getHoverInfo(v, 0));
		} finally {
			sh.dispose();
		}
	}

	@Test
	public void multiPageContributorAddsContentAssistOnce() {
		// An Edit submenu under the M_EDIT id; the proxy action bars return the three managers by
		// method name and null for anything else.
		MenuManager menu = new MenuManager();
		MenuManager edit = new MenuManager("Edit", IWorkbenchActionConstants.M_EDIT);
		menu.add(edit);
		Object[] mgrs = { menu, new StatusLineManager(), new ToolBarManager() };
		IActionBars bars = (IActionBars) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IActionBars.class },
			(o, m, a) -> m.getName().equals("getMenuManager") ? mgrs[0]
				: m.getName().equals("getStatusLineManager") ? mgrs[1] : m.getName().equals("getToolBarManager") ? mgrs[2] : null);
		MultiPageXMLEditorContributor c = new MultiPageXMLEditorContributor();
		c.init(bars, page);
		int n = 0;
		IContributionItem[] items = edit.getItems();
		// Content Assist items are counted by tooltip; init must add exactly one.
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof ActionContributionItem
					&& "Content Assist".equals(((ActionContributionItem) items[i]).getAction().getToolTipText()))
				n++;
		assertEquals(1, n);
		c.dispose();
	}
}
