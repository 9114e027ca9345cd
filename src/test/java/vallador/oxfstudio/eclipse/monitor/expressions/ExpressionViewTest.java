/*
 * Exercises the expression view end to end inside a running workbench. Each test opens the event
 * view and the expression view and puts expressions in place, either from a built memento or
 * through the Add and Edit dialog. It then logs a DebugProcessor message through log4j so that an
 * event row appears, and selects that row. Finally it checks the tree labels, the detail pane, the
 * context-menu and toolbar actions, the saved state and the layout menu. Helpers reach private
 * widgets by reflection or by searching the control tree, and pump the display so that
 * asynchronous updates land before the assertions.
 */
package vallador.oxfstudio.eclipse.monitor.expressions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;
import vallador.oxfstudio.eclipse.monitor.log4j.view.EventView;

/**
 * XPath expressions over the XML of the DebugProcessor event selected in the Event view.
 */
public class ExpressionViewTest {
	private static final String ORDER = "<order><name>widget</name><item id=\"1\">a</item><item id=\"2\">b</item></order>";

	private IWorkbenchPage page;
	private EventView events;
	private ExpressionView view;
	private TreeViewer viewer;

	@Before
	public void setUp() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		events = (EventView) page.showView(EventView.VIEW_ID);
		view = (ExpressionView) page.showView("vallador.oxfstudio.eclipse.monitor.expressions.ExpressionView");
		Field f = ExpressionView.class.getDeclaredField("treeView");
		f.setAccessible(true);
		viewer = (TreeViewer) f.get(view);
	}

	@After
	public void tearDown() {
		page.hideView(view);
		page.hideView(events);
	}

	/**
	 * Runs the UI event loop for ms milliseconds, sleeping 10 ms whenever no event is waiting, so
	 * that updates queued with asyncExec or from other threads are processed.
	 */
	private static void spin(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!Display.getCurrent().readAndDispatch())
				try { Thread.sleep(10); } catch (InterruptedException e) { }
	}

	/** Restores the view's expressions as from a saved state, "!" marking a disabled one. */
	private void restore(String[] exprs) throws Exception {
		// The memento holds one expressions child per expression, with its text and enabled set to
		// 1 or 0; for example "!//name" becomes expression "//name" with enabled 0. init reads it
		// as saved state, and refresh redraws the tree.
		XMLMemento m = XMLMemento.createWriteRoot("view");
		for (int i = 0; i < exprs.length; i++) {
			IMemento c = m.createChild("expressions");
			c.putString("expression", exprs[i].replaceFirst("^!", ""));
			c.putInteger("enabled", exprs[i].startsWith("!") ? 0 : 1);
		}
		view.init(view.getViewSite(), m);
		viewer.refresh();
	}

	/** Logs a DebugProcessor event and selects its row in the Event view. */
	private void selectEvent(String xml) {
		// The message is a title line, a location line and then the XML; the same string is later
		// matched against each row's rendered message to find the event.
		String msg = "Output\noxf:/p.xpl, line 1, column 1\n" + xml;
		Logger.getLogger("org.vallador.oxf.processor.DebugProcessor").debug(msg);
		// Polls up to 50 times, 100 ms apart, for the logged event to appear in the event table;
		// the 300 ms after selecting gives the expression view time to re-evaluate.
		for (int n = 0; n < 50; n++) {
			spin(100);
			TableItem[] rows = events.getViewer().getTable().getItems();
			for (int i = 0; i < rows.length; i++)
				if (msg.equals(((LoggingEventRef) rows[i].getData()).getEvent().getRenderedMessage())) {
					events.getViewer().setSelection(new StructuredSelection(rows[i].getData()));
					spin(300);
					return;
				}
		}
		fail("no event row");
	}

	private String[] labels(TreeItem[] items) {
		String[] ret = new String[items.length];
		for (int i = 0; i < items.length; i++)
			ret[i] = items[i].getText();
		return ret;
	}

	private String[] labels() {
		return labels(viewer.getTree().getItems());
	}

	/**
	 * Selects the i-th top-level item through the viewer, so that selection listeners run.
	 */
	private void select(int i) {
		viewer.setSelection(new StructuredSelection(viewer.getTree().getItem(i).getData()));
	}

	/** Shows the tree's context menu and runs its item. */
	private void menu(String text) {
		// Firing SWT.Show lets menu listeners fill the menu before its items are read; items are
		// matched by prefix, and the first match in menu order wins.
		Menu m = viewer.getTree().getMenu();
		m.notifyListeners(SWT.Show, new Event());
		MenuItem[] items = m.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].getText().startsWith(text)) {
				items[i].notifyListeners(SWT.Selection, new Event());
				return;
			}
		fail(text);
	}

	/**
	 * Returns the first action contribution whose action text equals text exactly, or null when
	 * there is none.
	 */
	private IAction action(IContributionManager m, String text) {
		IContributionItem[] items = m.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof ActionContributionItem && text.equals(((ActionContributionItem) items[i]).getAction().getText()))
				return ((ActionContributionItem) items[i]).getAction();
		return null;
	}

	private IAction bar(String text) {
		return action(view.getViewSite().getActionBars().getToolBarManager(), text);
	}

	/**
	 * Collects into the given list, depth first, every descendant of c that is an instance of
	 * type, and returns that list.
	 */
	private static List find(Composite c, Class type, List into) {
		Control[] kids = c.getChildren();
		for (int i = 0; i < kids.length; i++) {
			if (type.isInstance(kids[i]))
				into.add(kids[i]);
			if (kids[i] instanceof Composite)
				find((Composite) kids[i], type, into);
		}
		return into;
	}

	@Test
	public void evaluatesEnabledExpressionsOverSelectedEvent() throws Exception {
		// The six rows cover an element result, a number, an attribute node list, a string, an
		// expression that fails when evaluated, and a disabled expression, which is not evaluated.
		restore(new String[] {"/*", "count(//item)", "//item/@id", "string(//name)", "1 div //item", "!//name"});
		selectEvent(ORDER);
		assertArrayEquals(new String[] {"/* = <order>", "count(//item) = 2", "//item/@id = list[2]",
			"string(//name) = \"widget\"", "1 div //item (error during evaluation)", "//name (disabled)"}, labels());
		viewer.expandAll();
		TreeItem[] top = viewer.getTree().getItems();
		// Node results expand into their nodes: the order element's three children, and the two id
		// attributes.
		assertArrayEquals(new String[] {"<name>", "<item>", "<item>"}, labels(top[0].getItems()));
		assertArrayEquals(new String[] {"id = 1", "id = 2"}, labels(top[2].getItems()));
		// The failing expression gets one child, drawn with a red component of 255, and the
		// disabled one gets none.
		assertEquals(1, top[4].getItems().length);
		assertEquals(255, top[4].getItems()[0].getForeground(0).getRed());
		assertEquals(0, top[5].getItems().length);

		// Selecting another event re-evaluates every expression, so a third item makes the count
		// 3.
		selectEvent(ORDER.replace("</order>", "<item id=\"3\"/></order>"));
		assertEquals("count(//item) = 3", labels()[1]);
	}

	/**
	 * Answers the Expression dialog that opens next: types each text in turn, noting the state of OK
	 * and of the error label after it, sets Enabled and presses OK.
	 */
	private List answerDialog(final String[] texts, final boolean enable) {
		// The dialog is modal, so the answers are queued with asyncExec and run inside the
		// dialog's event loop once menu() opens it; seen is filled there and read after the menu
		// call returns.
		final Display d = Display.getCurrent();
		final List seen = new ArrayList();
		d.asyncExec(new Runnable() {
			public void run() {
				Shell[] shells = d.getShells();
				Shell dlg = null;
				for (int i = 0; i < shells.length; i++)
					if ("Expression".equals(shells[i].getText()))
						dlg = shells[i];
				StyledText text = (StyledText) find(dlg, StyledText.class, new ArrayList()).get(0);
				CLabel error = (CLabel) find(dlg, CLabel.class, new ArrayList()).get(0);
				List buttons = find(dlg, Button.class, new ArrayList());
				Button ok = null;
				for (int i = 0; i < buttons.size(); i++) {
					Button b = (Button) buttons.get(i);
					// The OK button is found by its OK_ID data, and the checkbox by its Enabled
					// label.
					if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
						ok = b;
					else if ("Enabled".equals(b.getText()))
						b.setSelection(enable);
				}
				// The first entry records the dialog's starting text and OK state; each later
				// entry records OK's state and the visible error text after one text has been
				// typed.
				seen.add(text.getText() + ":" + ok.isEnabled());
				for (int i = 0; i < texts.length; i++) {
					text.setText(texts[i]);
					seen.add(ok.isEnabled() + ":" + (error.isVisible() ? error.getText() : ""));
				}
				ok.notifyListeners(SWT.Selection, new Event());
			}
		});
		return seen;
	}

	@Test
	public void addAndEditThroughTheDialog() throws Exception {
		// Starting from no expressions, "//item[" must disable OK and show a syntax error, while a
		// complete expression enables OK; pressing OK with Enabled cleared adds the expression as
		// disabled.
		bar("Remove All").run();
		List seen = answerDialog(new String[] {"//item[", "count(//item)"}, false);
		menu("Add Expression");
		assertEquals(":false", seen.get(0));
		assertTrue((String) seen.get(1), ((String) seen.get(1)).matches("false:.*syntax error.*"));
		assertEquals("true:", seen.get(2));
		assertArrayEquals(new String[] {"count(//item) (disabled)"}, labels());

		// Editing the selected row opens the dialog on its current text; the edited, enabled
		// expression gives 2 + 1 = 3 on the order.
		seen = answerDialog(new String[] {"count(//item) + 1"}, true);
		select(0);
		menu("Edit Expression");
		assertEquals("count(//item):true", seen.get(0));
		selectEvent(ORDER);
		assertArrayEquals(new String[] {"count(//item) + 1 = 3"}, labels());
	}

	@Test
	public void actionsDetailsLayoutsAndSavedState() throws Exception {
		restore(new String[] {"/*", "count(//item)", "//item/@id"});
		selectEvent(ORDER);
		// The detail pane is the first StyledText found under the tree's parent.
		StyledText details = (StyledText) find(viewer.getTree().getParent(), StyledText.class, new ArrayList()).get(0);
		select(0);
		spin(300);
		assertEquals(ORDER + "\n", details.getText());
		select(2);
		spin(300);
		assertEquals(" id=\"1\"\n id=\"2\"\n\n", details.getText());

		select(1);
		spin(300);
		menu("Disable");
		assertEquals("count(//item) (disabled)", labels()[1]);
		// State is saved while the count is disabled, so restoring it after Enable, Remove and
		// Remove All must bring back all three rows with that flag.
		XMLMemento saved = XMLMemento.createWriteRoot("view");
		view.saveState(saved);
		menu("Enable");
		assertEquals("count(//item) = 2", labels()[1]);
		// Remove acts on the selected row, which is the count expression.
		bar("Remove").run();
		assertArrayEquals(new String[] {"/* = <order>", "//item/@id = list[2]"}, labels());
		bar("Remove All").run();
		assertEquals(0, labels().length);
		view.init(view.getViewSite(), saved);
		viewer.refresh();
		assertArrayEquals(new String[] {"/* = <order>", "count(//item) (disabled)", "//item/@id = list[2]"}, labels());

		viewer.expandAll();
		bar("Collapse All").run();
		assertFalse(viewer.getTree().getItem(0).getExpanded());
		menu("Select All");
		// Copying writes each selected row's label followed by the platform line separator.
		menu("Copy Expressions");
		Clipboard cb = new Clipboard(Display.getCurrent());
		String eol = System.lineSeparator();
		assertEquals("/* = <order>" + eol + "count(//item) (disabled)" + eol + "//item/@id = list[2]" + eol,
			cb.getContents(TextTransfer.getInstance()));
		cb.dispose();

		// The tree's parent is the sash that holds the tree and the detail pane; the layout
		// actions change its orientation or hide the details.
		SashForm sash = (SashForm) viewer.getTree().getParent();
		IMenuManager m = view.getViewSite().getActionBars().getMenuManager();
		action(m, "Vertical View Orientation").run();
		assertEquals(SWT.VERTICAL, sash.getOrientation());
		action(m, "Expression View Only").run();
		assertFalse(details.getParent().getVisible());
		// Choosing an orientation again shows the detail pane after Expression View Only hid it.
		action(m, "Horizontal View Orientation").run();
		assertEquals(SWT.HORIZONTAL, sash.getOrientation());
		assertTrue(details.getParent().getVisible());
		IAction wrap = action(m, "Word Wrap in Detail Pane");
		// The check state is set first, as a menu click would do, because run() is called
		// directly.
		wrap.setChecked(true);
		wrap.run();
		assertTrue(details.getWordWrap());
	}
}
