/*
 * Maintains a user-edited list of XPath expressions, evaluates each with Saxon against the XML
 * document built from the log event view's table, and shows the results as a tree beside a
 * read-only text pane holding their serialized details. ContentProvider owns the expression set,
 * the one evaluator they all share and the current document; every tree refresh calls its
 * getElements, which re-parses the document and re-evaluates every enabled expression through
 * TreeNode and ExpressionInfo. Controller ties the view to the event view's lifecycle: opening
 * that view connects its document and makes it the tree input, closing it swaps in a placeholder
 * input, and document edits, tree selection and pane focus drive refreshes and the global Select
 * All and Copy handlers. The expressions and their enabled flags are restored from and saved to
 * the view memento, and the context-menu and toolbar actions all act on the same tree viewer.
 */
package vallador.oxfstudio.eclipse.monitor.expressions;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathExpression;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogMessageEditorInput;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogMessageXMLDocument;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogMessageXMLDocumentProvider;
import vallador.oxfstudio.eclipse.monitor.log4j.view.EventView;
import vallador.oxfstudio.eclipse.xml.editor.IXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.EclipseDocumentReader;
import vallador.oxfstudio.eclipse.xml.util.PartiallySynchronizedDocument;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.xpath.XPathEvaluator;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * It displays XPath expressions over the contents of a log4j output.
 * 
 */
public class ExpressionView extends ViewPart {

    /**
     * Runs before createPartControl, so it fills the content provider directly; the widgets that
     * display the list do not exist yet. Each saved child needs both the expression string and the
     * enabled integer; a child missing either is skipped entirely rather than given a default. A
     * stored enabled value of 1 (or any nonzero number) restores the expression as enabled, 0 as
     * disabled.
     */
    public void init(IViewSite site, IMemento mnto) throws PartInitException {
        super.init(site, mnto);
        // The set is emptied first because addExpression always creates a new node, so restoring
        // on top of existing entries would list each expression twice.
        contentProvider.clear();
        if (mnto != null) {
            IMemento[] exprsns = mnto.getChildren(EXPRESSIONS_KEY);
            for (int i = 0; i < exprsns.length; i++) {
                IMemento exprnMnto = exprsns[i];
                String exprsn = exprnMnto.getString(EXPRESSION_KEY);
                if (exprsn != null) {
                    // An entry that has text but no enabled flag is dropped here instead of being
                    // treated as enabled.
                    Integer intgr = exprnMnto.getInteger(ENABLED_KEY);
                    if (intgr != null) {
                        boolean enbld = intgr.intValue() != 0;
                        contentProvider.addExpression(exprsn, enbld);

                    }
                }
            }
        }
    }

    /**
     * Writes one child per top-level expression, in the set's insertion order, storing the enabled
     * flag as 1 or 0 so that init reads it back with the same nonzero test.
     */
    public void saveState(IMemento mnto) {
        super.saveState(mnto);
        for (Iterator iter = contentProvider.iterator(); iter.hasNext();) {
            // The set holds only top-level nodes, whose parent is null, so getExpressionInfo
            // returns the node's own data without climbing.
            TreeNode tn = (TreeNode) iter.next();
            ExpressionInfo ei = tn.getExpressionInfo();
            IMemento m = mnto.createChild(EXPRESSIONS_KEY);
            String exprsn = ei.getExpression();
            m.putString(EXPRESSION_KEY, exprsn);
            int enbld = ei.isEnabled() ? 1 : 0;
            m.putInteger(ENABLED_KEY, enbld);
        }
    }

    /**
     * Fills the tree's context menu each time it opens; the menu manager is set to remove all
     * items when shown, so every call starts from an empty menu and the items reflect the current
     * selection.
     */
    private static class ContextMenuBuilder implements IMenuListener {
        private final AddExpressionAction addAction;
        private final RemoveExpressionAction removeAction;
        private final RemoveAllExpressionsAction removeAllAction;
        private final EnableDisableAction enableAction, disableAction;
        private final EditExpressionAction editAction;
        private final SelectAllExpressionsAction selectAllAction;
        private final CopyExpressionTextAction copyExpressionsAction;

        /**
         * The one and only constructor.
         * @param add
         * @param remove
         * @param removeAll
         * @param enable
         * @param disable
         * @param edit
         * @param selectAll
         * @param cpyExprsns
         */
        ContextMenuBuilder(AddExpressionAction add, RemoveExpressionAction remove,
                RemoveAllExpressionsAction removeAll, EnableDisableAction enable,
                EnableDisableAction disable, EditExpressionAction edit, SelectAllExpressionsAction selectAll,
                CopyExpressionTextAction cpyExprsns) {
            addAction = add;
            removeAction = remove;
            removeAllAction = removeAll;
            enableAction = enable;
            disableAction = disable;
            editAction = edit;
            selectAllAction = selectAll;
            copyExpressionsAction = cpyExprsns;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
         */
        public void menuAboutToShow(IMenuManager m) {
            // These four are always listed; their own selection listeners decide whether they can
            // be clicked, so they may appear greyed out.
            m.add(selectAllAction);
            m.add(copyExpressionsAction);
            m.add(removeAction);
            m.add(removeAllAction);
            
            Separator sep = new Separator();
            m.add(sep);
            m.add(addAction);
            // Enable and Disable are listed only when the selection is non-empty and made up
            // solely of top-level expressions; Edit is listed whenever at least one expression
            // exists, and is separately enabled only for a single top-level selection.
            if (enableAction.visible())
                m.add(enableAction);
            if (disableAction.visible())
                m.add(disableAction);
            if (editAction.visible())
                m.add(editAction);
            
            // The additions separator marks where items contributed through the registered context
            // menu are placed.
            Separator dfltSep = new Separator(IWorkbenchActionConstants.MB_ADDITIONS);
            m.add(dfltSep);
        }

    }

    /**
     * Toggles word wrap in the detail pane; it is created unchecked, matching the text widget's
     * default of no wrapping.
     */
    private static class DetailWordWrapAction extends Action {

        private final StyledText text;

        /**
         * The one and only constructor.
         */
        DetailWordWrapAction(StyledText txt) {
            text = txt;
            setText("Word Wrap in Detail Pane");
            setChecked(false);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            // Copies the action's current checked state onto the text widget, so wrapping follows
            // the menu item's check mark.
            boolean chckd = isChecked();
            text.setWordWrap(chckd);
        }

    }

    /**
     * Three instances, one each for vertical, horizontal and details-hidden, control the sash
     * layout; each factory stores its instance in the SashForm's data under its own key, so repeat
     * calls return the same object and run can find the other two to update their check marks.
     */
    private static class DetailOrientationAction extends Action {

        private static final String VERTICAL_ID = "vertical";
        private static final String HORIZONTAL_ID = "horizontal";
        private static final String SHOWHIDE_ID = "hideshow";

        /**
         * @param shFrm
         * @param dtls
         */
        static DetailOrientationAction makeShowVerticalAction(SashForm shFrm, ViewForm dtls) {
            // Looks up a cached instance first; only the first call for a given SashForm creates
            // and registers one.
            DetailOrientationAction doa = (DetailOrientationAction) shFrm.getData(VERTICAL_ID);
            if (doa == null) {
                doa = new DetailOrientationAction(shFrm, dtls, VERTICAL_ID);
                shFrm.setData(VERTICAL_ID, doa);
                
                doa.setText("Vertical View Orientation");
                doa.setChecked(false);
                ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/vertical.gif");
                doa.setImageDescriptor(idesc);
            }
            return doa;
        }

        /**
         * @param shFrm
         * @param dtls
         */
        static DetailOrientationAction makeShowHorizontalAction(SashForm shFrm, ViewForm dtls) {
            DetailOrientationAction doa = (DetailOrientationAction) shFrm.getData(HORIZONTAL_ID);
            if (doa == null) {
                doa = new DetailOrientationAction(shFrm, dtls, HORIZONTAL_ID);
                shFrm.setData(HORIZONTAL_ID, doa);
                
                doa.setText("Horizontal View Orientation");
                // The horizontal action starts checked because the view builds its SashForm with a
                // horizontal orientation and the details pane visible.
                doa.setChecked(true);
                ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/horizontal.gif");
                doa.setImageDescriptor(idesc);
            }
            return doa;
        }

        /**
         * @param shFrm
         * @param dtls
         */
        static DetailOrientationAction makeShowHideAction(SashForm shFrm, ViewForm dtls) {
            DetailOrientationAction doa = (DetailOrientationAction) shFrm.getData(SHOWHIDE_ID);
            if (doa == null) {
                doa = new DetailOrientationAction(shFrm, dtls, SHOWHIDE_ID);
                shFrm.setData(SHOWHIDE_ID, doa);
                
                doa.setText("Expression View Only");
                doa.setChecked(false);
                ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/exprs_only.gif");
                doa.setImageDescriptor(idesc);
            }
            return doa;
        }

        /**
         * The orientation field holds one of the three key constants, and run compares it by
         * reference, which works because instances are only built through the factories with those
         * constants.
         */
        private final SashForm sashForm;
        private final ViewForm details;
        private final String orientation;

        /**
         * The one and only constructor.
         * @param shFrm
         * @param dtls
         * @param orntn
         */
        DetailOrientationAction(SashForm shFrm, ViewForm dtls, String orntn) {
            sashForm = shFrm;
            details = dtls;
            orientation = orntn;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            // Works out the target visibility and orientation, then applies only what differs. For
            // example, with details hidden and the sash already horizontal, choosing horizontal
            // sets isVisible to true and leaves the orientation alone; the first block then shows
            // the pane and unchecks the hide action, and the second checks horizontal and unchecks
            // vertical.
            boolean wasVisible = details.isVisible();
            boolean isVisible = wasVisible;
            int prvOrntn = sashForm.getOrientation();
            
            // Both orientation choices also reveal a hidden details pane, besides switching the
            // sash.
            if (orientation == VERTICAL_ID) {
                if (! wasVisible)
                    isVisible = true;
                if (prvOrntn != SWT.VERTICAL)
                    sashForm.setOrientation(SWT.VERTICAL);
            } else if (orientation == HORIZONTAL_ID) {
                if (! wasVisible)
                    isVisible = true;
                if (prvOrntn != SWT.HORIZONTAL)
                    sashForm.setOrientation(SWT.HORIZONTAL);
            } else if (orientation == SHOWHIDE_ID) {
                // The hide action only hides; running it while the pane is already hidden changes
                // nothing, and the pane is shown again through the vertical or horizontal action.
                if (wasVisible)
                    isVisible = false;
            }
            
            int crntOrntn = sashForm.getOrientation();
            
            if (isVisible != wasVisible) {
                // The partner actions are found through the SashForm's data, so all three
                // factories must have been called for this SashForm before any of them runs.
                Action shwHide = (Action) sashForm.getData(SHOWHIDE_ID);
                shwHide.setChecked(! isVisible);
                details.setVisible(isVisible);
                sashForm.layout();
            }
            
            
            // Check marks are recomputed only after a real change: a hidden pane unchecks both
            // orientation actions, otherwise exactly one of them is checked to match the sash's
            // current orientation.
            if (wasVisible != isVisible || prvOrntn != crntOrntn) {
                Action shwHrzntl = (Action) sashForm.getData(HORIZONTAL_ID);
                Action shwVrtcl = (Action) sashForm.getData(VERTICAL_ID);
                if (! isVisible) {
                    shwHrzntl.setChecked(false);
                    shwVrtcl.setChecked(false);
                } else if (crntOrntn == SWT.VERTICAL) {
                    shwHrzntl.setChecked(false);
                    shwVrtcl.setChecked(true);
                } else {
                    shwHrzntl.setChecked(true);
                    shwVrtcl.setChecked(false);
                }
            }
        }
        
        
    }

    /**
     * Opens the expression dialog with empty text and enabled set to true, and on OK appends the
     * entered expression to the content provider.
     */
    private static class AddExpressionAction extends Action {

        private final TreeViewer tview;

        /**
         * The one and only constructor.
         */
        AddExpressionAction(TreeViewer tVwr) {
            tview = tVwr;
            setText("Add Expression");
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/watch_exp.gif");
            setImageDescriptor(idesc);
        }

        public void run() {
            Shell sh = OXFAppPlugin.getActiveWorkbenchShell();
            ExpressionDialog dlg = new ExpressionDialog(sh, "", true);
            dlg.create();
            int result = dlg.open();
            if (result == Dialog.OK) {
                String exp = dlg.getExpressionString();
                boolean enbld = dlg.getExpressionEnabled();
                ContentProvider cp = (ContentProvider) tview.getContentProvider();
                cp.addExpression(exp, enbld);
                // The refresh makes the viewer call getElements, which re-parses the document and
                // evaluates every expression, including the one just added.
                tview.refresh();
            }
        }

    }

    /**
     * Edits the text and enabled flag of one top-level expression; it listens to the viewer's
     * post-selection events to enable itself.
     */
    private static class EditExpressionAction extends Action implements ISelectionChangedListener {

        private final TreeViewer tview;

        /**
         * The one and only constructor.
         * @param tVwr
         */
        EditExpressionAction(TreeViewer tVwr) {
            tview = tVwr;
            tview.addPostSelectionChangedListener(this);
            setText("Edit Expression");
            setEnabled(false);
        }

        /**
         * Reports whether any expression exists at all; the current selection plays no part here.
         */
        boolean visible() {
            ContentProvider cp = (ContentProvider) tview.getContentProvider();
            Iterator iter = cp.iterator();
            boolean ret = iter.hasNext();
            return ret;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            Shell sh = OXFAppPlugin.getActiveWorkbenchShell();
            IStructuredSelection ss = (IStructuredSelection) tview.getSelection();
            // While this action is enabled the selection is exactly one top-level node, so the
            // first element is that expression's node.
            TreeNode tn = (TreeNode) ss.getFirstElement();
            ExpressionInfo ei = tn.getExpressionInfo();
            String exprsn = ei.getExpression();
            boolean enbld = ei.isEnabled();
            ExpressionDialog dlg = new ExpressionDialog(sh, exprsn, enbld);
            dlg.create();
            int result = dlg.open();
            if (result == Dialog.OK) {
                exprsn = dlg.getExpressionString();
                enbld = dlg.getExpressionEnabled();
                // The flag is set before the text because setExpression compiles only when the
                // expression is enabled; in this order an expression switched on in the dialog is
                // compiled with its new text, and one switched off just stores the text.
                ei.setEnabled(enbld);
                ei.setExpression(exprsn);
                tview.refresh();
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
         */
        public void selectionChanged(SelectionChangedEvent evnt) {
            // Enabled only for a single selected node with no parent, that is, an expression
            // rather than one of its result rows.
            IStructuredSelection ss = (IStructuredSelection) evnt.getSelection();
            boolean enbld = false;
            if (ss.size() == 1) {
                TreeNode tn = (TreeNode) ss.getFirstElement();
                enbld = tn.getParent() == null;
            }
            setEnabled(enbld);
        }

    }

    /**
     * Removes the selected expressions and is enabled whenever the selection is non-empty.
     */
    private static class RemoveExpressionAction extends Action implements ISelectionChangedListener {

        private final TreeViewer tview;

        /**
         * The one and only constructor.
         * @param tVwr
         */
        RemoveExpressionAction(TreeViewer tVwr) {
            tview = tVwr;
            setText("Remove");
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/remove.gif");
            setImageDescriptor(idesc);
            tview.addPostSelectionChangedListener(this);
            setEnabled(false);
            setToolTipText("Remove");
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            IStructuredSelection ss = (IStructuredSelection) tview.getSelection();
            for (Iterator iter = ss.iterator(); iter.hasNext();) {
                TreeNode tn = (TreeNode) iter.next();
                // For a result row this call does nothing, because TreeNode.remove acts only on
                // nodes holding an ExpressionInfo.
                tn.remove();
            }
            tview.refresh();
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
         */
        public void selectionChanged(SelectionChangedEvent evnt) {
            ISelection sel = evnt.getSelection();
            boolean enbld = ! sel.isEmpty();
            setEnabled(enbld);
        }

    }

    /**
     * Empties the whole expression list; it has no selection listener and stays enabled even when
     * the list is already empty.
     */
    private static class RemoveAllExpressionsAction extends Action {

        private final TreeViewer tview;

        /**
         * @param tVwr
         */
        RemoveAllExpressionsAction(TreeViewer tVwr) {
            tview = tVwr;
            setText("Remove All");
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/removeall.gif");
            setImageDescriptor(idesc);
            setToolTipText("Remove All");
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            ContentProvider cp = (ContentProvider) tview.getContentProvider();
            cp.clear();
            tview.refresh();
        }

    }

    /**
     * Backs the workbench Select All command while the expression tree has focus.
     */
    private static class SelectAllExpressionsAction extends Action {

        private final TreeViewer tview;

        /**
         * The one and only constructor.
         * @param tVwr
         */
        SelectAllExpressionsAction(TreeViewer tVwr) {
            tview = tVwr;
            setText("Select All");
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            // Tree.selectAll changes the widget's selection without the viewer noticing; reading
            // the viewer's selection and setting it back routes the change through the viewer so
            // its selection listeners hear of it.
            Tree tree = tview.getTree();
            tree.selectAll();
            ISelection sel = tview.getSelection();
            tview.setSelection(sel);
        }

    }

    /**
     * Backs the workbench Select All command while the detail pane has focus, selecting all of its
     * text.
     */
    private static class SelectAllDetailAction extends Action {

        private final SourceViewer srcView;

        /**
         * The one and only constructor.
         * @param sVwr
         */
        SelectAllDetailAction(SourceViewer sVwr) {
            srcView = sVwr;
            setText("Select All");
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            srcView.doOperation(ITextOperationTarget.SELECT_ALL);

        }

    }

    /**
     * Copies the labels of the selected rows to the clipboard as plain text, each followed by the
     * platform line separator; with two rows labelled "a = 1" and "b" on a platform using "\n",
     * the text is "a = 1\nb\n".
     */
    private static class CopyExpressionTextAction extends Action implements ISelectionChangedListener {

        private final TreeViewer treeViewer;

        /**
         * The one and only constructor.
         * @param tVwr
         */
        public CopyExpressionTextAction(TreeViewer tVwr) {
            treeViewer = tVwr;
            setText("Copy Expressions");
            setEnabled(false);
            treeViewer.addPostSelectionChangedListener(this);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            IStructuredSelection ss = (IStructuredSelection) treeViewer.getSelection();
            StringBuffer sb = new StringBuffer();
            String eol = System.getProperty("line.separator");
            for (Iterator iter = ss.iterator(); iter.hasNext();) {
                TreeNode tn = (TreeNode) iter.next();
                String txt = tn.getText();
                sb.append(txt);
                sb.append(eol);
            }
            
            // Display.getCurrent is non-null only on the UI thread, which is where actions are run
            // from menus and key bindings.
            Display d = Display.getCurrent();
            Clipboard cb = new Clipboard(d);
            Object[] data = new Object[] { sb.toString() };
            Transfer[] xfer = new Transfer[] { TextTransfer.getInstance() };
            cb.setContents(data, xfer);
            cb.dispose();
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
         */
        public void selectionChanged(SelectionChangedEvent evnt) {
            ISelection sel = evnt.getSelection();
            boolean enbld = ! sel.isEmpty();
            setEnabled(enbld);
        }

    }

    /**
     * Copies the detail pane's selected text through the viewer's copy operation; it is enabled
     * only while that selection is at least one character long.
     */
    private static class CopyDetailAction extends Action implements ISelectionChangedListener {

        private final SourceViewer srcView;

        /**
         * @param sVwr
         */
        CopyDetailAction(SourceViewer sVwr) {
            srcView = sVwr;
            setText("Copy");
            // Listens on the source viewer's own selection events, so the action tracks text
            // selection in the detail pane, not the tree.
            srcView.addSelectionChangedListener(this);
            setEnabled(false);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            srcView.doOperation(ITextOperationTarget.COPY);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
         */
        public void selectionChanged(SelectionChangedEvent evnt) {
            ITextSelection tsel = (ITextSelection) evnt.getSelection();
            boolean enbld = tsel.getLength() > 0;
            setEnabled(enbld);
        }

    }
    
    /**
     * One instance enables and the other disables the selected expressions; each stores itself in
     * the tree viewer's data under its key so that after running it can flip the other one's
     * enabled state.
     */
    private static class EnableDisableAction extends Action implements ISelectionChangedListener {


        private final TreeViewer tview;
        private final boolean isEnableAction;
        private static final String ENABLED_ACTION_KEY = "enabled";
        private static final String DISABLED_ACTION_KEY = "disabled";

        /**
         * The one and only constructor.
         * @param tVwr
         * @param isEnbleActn
         */
        EnableDisableAction(TreeViewer tVwr, boolean isEnbleActn) {
            tview = tVwr;
            isEnableAction = isEnbleActn;
            String txt = isEnableAction ? "Enable" : "Disable";
            setText(txt);
            tVwr.setData(isEnableAction ? ENABLED_ACTION_KEY : DISABLED_ACTION_KEY, this);
            tview.addPostSelectionChangedListener(this);
        }

        /**
         * @return true if this action is visible.
         */
        boolean visible() {
            // True only for a non-empty selection made up solely of top-level nodes; selecting an
            // expression together with one of its result rows gives false, so neither item is
            // listed in the context menu.
            IStructuredSelection ss = (IStructuredSelection) tview.getSelection();
            boolean ret;
            if (ss.size() > 0) {
                ret = true;
                // The loop stops at the first node that has a parent, since the answer can no
                // longer turn true.
                for (Iterator iter = ss.iterator(); ret && iter.hasNext();) {
                    TreeNode tn = (TreeNode) iter.next();
                    ret &= tn.getParent() == null;
                }
            } else {
                ret = false;
            }
            return ret;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            // Result rows resolve to the expression above them, so every expression touched by the
            // selection ends up in this action's state.
            IStructuredSelection ss = (IStructuredSelection) tview.getSelection();
            for (Iterator iter = ss.iterator(); iter.hasNext();) {
                TreeNode tn = (TreeNode) iter.next();
                ExpressionInfo ei = tn.getExpressionInfo();
                ei.setEnabled(isEnableAction);
            }
            // After running, nothing selected is left in the state this action changes, so it
            // disables itself and enables its partner, which can now undo the change.
            setEnabled(false);
            // The partner is found through the viewer's data, so both instances must have been
            // constructed on this viewer before either runs.
            EnableDisableAction other = (EnableDisableAction) tview.getData(
                    isEnableAction ? DISABLED_ACTION_KEY : ENABLED_ACTION_KEY
            );
            other.setEnabled(true);
            tview.refresh();
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
         */
        public void selectionChanged(SelectionChangedEvent evnt) {
            // Enabled as soon as one selected row belongs to an expression in the opposite state;
            // for the enable action, a selection of one enabled and one disabled expression turns
            // it on at the second row and ends the loop.
            IStructuredSelection ss = (IStructuredSelection) evnt.getSelection();
            boolean enbld = false;        
            for (Iterator iter = ss.iterator(); ! enbld && iter.hasNext();) {
                TreeNode tn = (TreeNode) iter.next();
                ExpressionInfo ei = tn.getExpressionInfo();
                enbld = isEnableAction ? ! ei.isEnabled() : ei.isEnabled();
            }
            setEnabled(enbld);
        }

    }

    /**
     * Wires the view to the workbench and the log document: it tracks the event view's opening and
     * closing, refreshes the tree and detail pane when the document or the tree selection changes,
     * and swaps the global Select All and Copy handlers when focus moves between the two panes.
     */
    private static class Controller implements IPartListener, IDocumentListener, ISelectionChangedListener, FocusListener {

        private final SourceViewer detailView;
        private final TreeViewer tview;
        private final SelectAllExpressionsAction selectAllExpressions;
        private final SelectAllDetailAction selectAllDetail;
        private final CopyExpressionTextAction copyExpressionText;
        private final CopyDetailAction copyDetailText;
        private final IViewSite viewSite;
        /**
         * Set by hookView once a document is connected and cleared when the event view closes;
         * null means results cannot be computed and the detail pane is blanked.
         */
        private LogMessageXMLDocument logDoc;
        /**
         * Kept so dispose can disconnect the same input object that hookView connected.
         */
        private LogMessageEditorInput logInput;

        Controller(ContentProvider cntntPrvdr, SourceViewer dtlVwr, TreeViewer tv, IViewSite vwSt, 
                   SelectAllExpressionsAction slctAllExprsns, SelectAllDetailAction slctAllDtl, 
                   CopyExpressionTextAction cpyExprsnTxt, CopyDetailAction cpyDtlTxt) {
            tview = tv;
            tview.addPostSelectionChangedListener(this);
            detailView = dtlVwr;
            selectAllExpressions = slctAllExprsns;
            selectAllDetail = slctAllDtl;
            copyExpressionText = cpyExprsnTxt;
            copyDetailText = cpyDtlTxt;
            viewSite = vwSt;
            IWorkbenchPage page = viewSite.getPage();
            page.addPartListener(this);
            // getView(false) returns null when the event view has not been created, so no view is
            // instantiated here; in that case partOpened hooks it later.
            IViewReference vwRef = page.findViewReference("vallador.oxfstudio.eclipse.monitor.log4j.view.EventView");
            if (vwRef != null) {
                IWorkbenchPart prt = vwRef.getView(false);
                if (prt != null)
                    hookView(prt);
            }
            Tree tree = tview.getTree();
            tree.addFocusListener(this);
            Control ctrl = detailView.getControl();
            ctrl.addFocusListener(this);
        }

        /**
         * @param prt
         */
        private void hookView(IWorkbenchPart prt) {
            // Parts other than the event view are ignored. The event view's table viewer is
            // wrapped as an editor input, connected to the shared document provider, and its
            // document becomes the tree input, which the content provider stores in inputChanged.
            if (prt instanceof EventView) {
                TableViewer tblVwr = ((EventView) prt).getViewer();
                IXMLDocumentProvider docPrvdr = LogMessageXMLDocumentProvider.instance();
                LogMessageEditorInput msgInput = new LogMessageEditorInput(tblVwr);
                try {
                    docPrvdr.connect(msgInput);
                    logInput = msgInput;
                    logDoc = (LogMessageXMLDocument) docPrvdr.getDocument(msgInput);
                    logDoc.addDocumentListener(this);
                    tview.setInput(logDoc);
                } catch (CoreException e) {
                    // On failure the error is logged and the fields and tree input stay as they
                    // were.
                    OXFAppPlugin.log(e, null);
                }
            }
        }

        /**
         * The tree is refreshed first so that every expression is re-evaluated before the detail
         * text is rebuilt from the selection; the detail document is touched only while its pane
         * is visible.
         */
        private void refreshViews() {
            tview.refresh();
            Control c = detailView.getControl();
            if (c.isVisible()) {
                DetailDocument dtlDoc = (DetailDocument) detailView.getDocument();
                    if (logDoc == null)
                          dtlDoc.set("");
                    else {
                        IStructuredSelection ss = (IStructuredSelection) tview.getSelection();
                        dtlDoc.refreshFromSelection(ss);
                    }
            }
        }

        /**
         * Removes every listener this controller added and releases the log document's connection.
         * The disposed checks avoid touching widgets that are already gone.
         */
        void dispose() {
            if (logDoc != null) {
                logDoc.removeDocumentListener(this);
                // Disconnects with the stored input, pairing with the connect call in hookView.
                LogMessageXMLDocumentProvider.instance().disconnect(logInput);
            }
            tview.removePostSelectionChangedListener(this);
            IWorkbenchPage page = viewSite.getPage();
            page.removePartListener(this);
            Tree tree = tview.getTree();
            if (! tree.isDisposed())
                tree.removeFocusListener(this);
            Control ctrl = detailView.getControl();
            if (ctrl != null && ! ctrl.isDisposed())
                ctrl.removeFocusListener(this);
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IPartListener#partActivated(org.eclipse.ui.IWorkbenchPart)
         */
        public void partActivated(IWorkbenchPart part) {
            // We are not interested in this event.
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IPartListener#partBroughtToTop(org.eclipse.ui.IWorkbenchPart)
         */
        public void partBroughtToTop(IWorkbenchPart part) {
            // We are not interested in this event.
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IPartListener#partClosed(org.eclipse.ui.IWorkbenchPart)
         */
        public void partClosed(IWorkbenchPart prt) {
            // The disposed check skips the work when this view's own tree has already been torn
            // down, as happens when this view is the one closing.
            Control ctrl = tview.getControl();
            if (! ctrl.isDisposed() && prt instanceof EventView) {
                TableViewer tblVwr = ((EventView) prt).getViewer();
                LogMessageEditorInput msgInput = new LogMessageEditorInput(tblVwr);
                IXMLDocumentProvider docPrvdr = LogMessageXMLDocumentProvider.instance();
                docPrvdr.disconnect(msgInput);
                // The placeholder input maps to a null document in inputChanged, so getElements
                // stops evaluating and labels show the bare expression text.
                tview.setInput(ContentProvider.DUMMY_INPUT);
                logDoc = null;
                refreshViews();
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IPartListener#partDeactivated(org.eclipse.ui.IWorkbenchPart)
         */
        public void partDeactivated(IWorkbenchPart part) {
            // We are not interested in this event.
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.IPartListener#partOpened(org.eclipse.ui.IWorkbenchPart)
         */
        public void partOpened(IWorkbenchPart prt) {
            // hookView filters the part itself, so every opened part can be passed straight
            // through.
            hookView(prt);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
         */
        public void documentAboutToBeChanged(DocumentEvent de) {
            // not interested.
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
         */
        public void documentChanged(DocumentEvent docEvnt) {
            // Document changes trigger a refresh only while the document reports that it holds
            // XML; other edits leave the views untouched.
            LogMessageXMLDocument lmd = (LogMessageXMLDocument) docEvnt.fDocument;
            if (lmd.isXML()) {
                refreshViews();
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
         */
        public void selectionChanged(SelectionChangedEvent evnt) {
            // Without a log document the results are not current, so selection changes leave the
            // detail pane alone.
            if (logDoc != null) {
                IStructuredSelection ss = (IStructuredSelection) evnt.getSelection();
                DetailDocument dtlDoc = (DetailDocument) detailView.getDocument();
                dtlDoc.refreshFromSelection(ss);
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
         */
        public void focusGained(FocusEvent evnt) {
            // Points the workbench Select All and Copy commands at the actions for whichever pane
            // just gained focus, then updates the action bars so the change takes effect; focus
            // loss changes nothing, so the last pane's handlers remain until the other pane gains
            // focus.
            String slctAllID = ActionFactory.SELECT_ALL.getId();
            String copyID = ActionFactory.COPY.getId();
            IActionBars ab = viewSite.getActionBars();
            if (evnt.widget == tview.getTree()) {
                ab.setGlobalActionHandler(slctAllID, selectAllExpressions);
                ab.setGlobalActionHandler(copyID, copyExpressionText);
                ab.updateActionBars();
            } else if (evnt.widget == detailView.getControl()) {
                ab.setGlobalActionHandler(slctAllID, selectAllDetail);
                ab.setGlobalActionHandler(copyID, copyDetailText);
                ab.updateActionBars();
            }
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
         */
        public void focusLost(FocusEvent evnt) {
            // currently not interested.
        }
        
    }

    /**
     * Collapses every expanded row of the expression tree from the toolbar.
     */
    static class CollapseAllAction extends Action {

        private final TreeViewer treeViewer;

        /**
         * @param tVwr
         */
        public CollapseAllAction(TreeViewer tVwr) {
            treeViewer = tVwr;
            setText("Collapse All");
            setToolTipText("Collapse All");
            ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/collapseall.gif");
            setImageDescriptor(idesc);
            
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.action.IAction#run()
         */
        public void run() {
            treeViewer.collapseAll();
        }
       
    }


    /**
     * Detail-pane document built from the tree selection; each refresh replaces its whole content.
     */
    private static class DetailDocument extends PartiallySynchronizedDocument {

        DetailDocument() {
            super();
        }

        /**
         * Appends each selected node's detail text and adds a newline only when the node wrote
         * something. Selecting an error row, which writes nothing, and a string row holding x
         * gives "\"x\"\n"; an empty selection gives an empty document.
         */
        void refreshFromSelection(IStructuredSelection ss) {
            StringBuffer sb = new StringBuffer();
            for (Iterator iter = ss.iterator(); iter.hasNext();) {
                int docLen = sb.length();
                TreeNode tn = (TreeNode) iter.next();
                tn.fillInDetail(sb);
                if (docLen != sb.length())
                    sb.append("\n");
            }
            String s = sb.toString();
            set(s);
        }

    }
    
    /**
     * Saxon evaluator that remembers whether its last setSource call completed, so expressions can
     * avoid compiling or evaluating without a parsed document.
     */
    private static class XPathEvaluatorEx extends XPathEvaluator {

        // True once a source has been set without error.
        private boolean srcSet;

        XPathEvaluatorEx() {
            super();
        }
        
        boolean isSrcSet() {
            return srcSet;
        }
        
        /* (non-Javadoc)
         * @see net.sf.saxon.xpath.XPathEvaluator#setSource(javax.xml.transform.Source)
         */
        public NodeInfo setSource(Source src) throws XPathException {
            // The flag is cleared before the call, so if parsing throws it stays false and every
            // expression skips compiling and evaluating until a later setSource succeeds.
            srcSet = false;
            NodeInfo ret = super.setSource(src);
            srcSet = true;
            return ret;
        }
        
    }
    
    /**
     * State of one top-level expression: its text, enabled flag, compiled form, last result and
     * last error. All instances share the content provider's evaluator and so are evaluated
     * against the same source.
     */
    private static class ExpressionInfo {

        private final XPathEvaluatorEx xpathEval;
        private String exprsnStr;
        private boolean enabled;
        private Object result;
        private XPathExpression xpathExp;
        private XPathException err;


        /**
         * @param xe
         * @param exprssn
         * @param enbld
         */
        ExpressionInfo(XPathEvaluatorEx xe, String exprssn, boolean enbld) {
            // The flag is set first because setExpression only compiles when the expression is
            // enabled.
            xpathEval = xe;
            setEnabled(enbld);
            setExpression(exprssn);
        }

        /**
         * The text is always stored; compiling happens only when enabled and after a source has
         * been set, otherwise updateResult compiles it later. A successful compile clears the old
         * error and result; a failing one records the error.
         */
        void setExpression(String exprssn) {
            exprsnStr = exprssn;
            if (isEnabled() && xpathEval.isSrcSet()) {
                try {
                    xpathExp = xpathEval.createExpression(exprsnStr);
                    err = null;
                    result = null;
                } catch (XPathException e) {
                    err = e;
                }
            }
        }

        /**
         * Disabling drops the compiled expression, result and error, so after re-enabling,
         * updateResult compiles the text again before evaluating.
         */
        void setEnabled(boolean enbld) {
            enabled = enbld;
            if (! enbld) {
                result = null;
                xpathExp = null;
                err = null;
            }
        }

        boolean isEnabled() {
            return enabled;
        }

        String getExpression() {
           return exprsnStr; 
        }

        /**
         * @param e
         */
        void setError(XPathException e) {
            err = e;
            result = null;
        }

        XPathException getError() {
            return err;
        }

        Object getResult() {
            return result;
        }
        
        /**
         * Compiles lazily when no compiled form exists; if compiling fails the recorded error
         * stays and the method returns without evaluating. Evaluation then runs on the expression
         * text against the evaluator's current source.
         */
        void updateResult() {
            if (isEnabled() && xpathEval.isSrcSet()) {
                try {
                    if (xpathExp == null) {
                        setExpression(exprsnStr);
                    }
                    if (xpathExp == null)
                        return;
                    List lst = xpathEval.evaluate(exprsnStr);
                    // Saxon returns its own nodes; the tree and the details pane read DOM nodes.
                    for (ListIterator it = lst.listIterator(); it.hasNext();) {
                        // The list is updated in place through the iterator, so positions and
                        // non-node values are kept and only Saxon nodes are replaced by DOM views
                        // of them.
                        Object o = it.next();
                        if (o instanceof NodeInfo)
                            it.set(NodeOverNodeInfo.wrap((NodeInfo) o));
                    }
                    // A one-item list is unwrapped to its item; for example a path matching three
                    // elements keeps a list of three, count(//e) keeps just its number, and a path
                    // matching nothing keeps an empty list.
                    result = lst.size() == 1 ? lst.get(0) : lst;
                    err = null;
                } catch (XPathException e) {
                    err = e;
                    result = null;
                }
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            // Debug form of the state: text, enabled flag, result and error joined by spaces.
            String ret = exprsnStr + " " + isEnabled() + " " + result + " " + err;
            return ret;
        }
        
        
    }

    /**
     * One row of the expression tree. A row with no parent holds an ExpressionInfo; rows below it
     * hold a result value, a DOM node or an XPathException. Children are rebuilt as new TreeNode
     * objects on every request, from the expression's current result.
     */
    private static class TreeNode {
        private static final Color red;
        static {
            // Display.getCurrent is null off the UI thread, so this class must first be used on
            // that thread for the error color to be created.
            Display disp = Display.getCurrent();
            red = new Color(disp, 0xFF, 0, 0);
        }
        private final Object data;
        private final TreeNode parent;
        private final ContentProvider cntntPrvdr;

        /**
         * @param prnt
         * @param d
         * @param cp
         */
        TreeNode(TreeNode prnt, Object d, ContentProvider cp) {
            parent = prnt;
            data = d;
            cntntPrvdr = cp;
        }

        /**
         * Builds a short row label for a DOM node: an element as <name>, an attribute as name =
         * value, and other node kinds by their DOM node name. An element named item gives "<item>"
         * and an attribute id with value 7 gives "id = 7".
         */
        private void addNodeText(StringBuffer sb, Node node) {
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                    sb.append('<');
                    String nm = node.getNodeName();
                    sb.append(nm);
                    sb.append('>');
                    break;
                }
            case Node.ATTRIBUTE_NODE: {
                    String nm = node.getNodeName();
                    sb.append(nm).append(" = ");
                    String val = node.getNodeValue();
                    sb.append(val);
                    break;
                }
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.ENTITY_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.NOTATION_NODE:
            case Node.TEXT_NODE: {
                    String nm = node.getNodeName();
                    sb.append(nm);
                    break;
                }
            }
        }

        /**
         * Children of a node row are its attributes first, then its child nodes. An element with
         * two attributes and three child nodes gives five rows, attributes at indexes 0 and 1 and
         * children at 2 to 4; nodes without an attribute map contribute only their children.
         */
        private TreeNode[] getNodeChildren(Node node) {
            NamedNodeMap map = node.getAttributes();
            int mapLen = map == null ? 0 : map.getLength();
            NodeList lst = node.getChildNodes();
            TreeNode[] ret = new TreeNode[mapLen + lst.getLength()];
            for (int i = 0; i < mapLen; i++) {
                Node attr = map.item(i);
                ret[i] = new TreeNode(this, attr, cntntPrvdr);
            }
            // i fills the array after the attributes while j walks the child list from its start.
            for (int i = mapLen, j = 0; i < ret.length; i++, j++) {
                Node chld = lst.item(j);
                ret[i] = new TreeNode(this, chld, cntntPrvdr);
            }
            return ret;
        }
        
        /**
         * A null string is treated as empty, so nothing is appended for it.
         */
        private void normalizeAndAppend(StringBuffer sbuff, String s) {
            int len = s != null ? s.length() : 0;
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                normalizeAndAppend(sbuff, c);
            }
        }

        /**
         * Escapes the four characters that would break the serialized markup; a<b&c becomes
         * a&lt;b&amp;c, and every other character is copied unchanged.
         */
        private void normalizeAndAppend(StringBuffer sbuff, char c) {
            switch (c) {
            case '<':
                sbuff.append("&lt;");
                break;
            case '>':
                sbuff.append("&gt;");
                break;
            case '"':
                sbuff.append("&quot;");
                break;
            case '&':
                sbuff.append("&amp;");
                break;
            default:
                sbuff.append(c);
            }
        }

        /**
         * Serializes a DOM node to XML text for the detail pane, recursing through attributes and
         * children. For an element a with attribute id="1" and text x, it writes <a id="1">x</a>;
         * an element with no children still gets a separate closing tag. Node kinds without a case
         * here, such as comments, write nothing.
         */
        private void addResult(StringBuffer sbuff, Node node) {
            short type = node.getNodeType();
            
            switch (type) {
            case Node.ATTRIBUTE_NODE: {
                    // Attributes are written with a leading space because they follow the element
                    // name inside the open tag.
                    sbuff.append(' ');
                    sbuff.append(node.getNodeName());
                    sbuff.append("=\"");
                    normalizeAndAppend(sbuff, node.getNodeValue());
                    sbuff.append('"');
                    break;
                }
                case Node.CDATA_SECTION_NODE: {
                        sbuff.append("<![CDATA[");
                        // CDATA content is written raw, since the CDATA markers already protect
                        // it.
                        sbuff.append(node.getNodeValue());
                        sbuff.append("]]>");
                        break;
                    }
            case Node.ELEMENT_NODE: {
                    sbuff.append('<');
                    sbuff.append(node.getNodeName());
                    
                    NamedNodeMap map = node.getAttributes();
                    // The DOM gives every element an attribute map, so unlike getNodeChildren no
                    // null check is needed in this branch.
                    int mapLen = map.getLength();
                    for (int i = 0; i < mapLen; i++) {
                        Node attr = map.item(i);
                        addResult(sbuff, attr);
                    }
                    
                    sbuff.append('>');
                    Node child = node.getFirstChild();
                    while (child != null) {
                        addResult(sbuff, child);
                        child = child.getNextSibling();
                    }
                    break;
                }
            case Node.ENTITY_REFERENCE_NODE: {
                    sbuff.append('&');
                    sbuff.append(node.getNodeName());
                    sbuff.append(';');
                    break;
                }
            case Node.PROCESSING_INSTRUCTION_NODE: {
                    sbuff.append("<?");
                    sbuff.append(node.getNodeName());
                    String val = node.getNodeValue();
                    if (val != null && val.length() > 0) {
                        sbuff.append(' ');
                        sbuff.append(val);
                    }
                    // Processing instructions end with a newline so following content starts on
                    // its own line.
                    sbuff.append("?>\n");
                    break;
                }
            case Node.TEXT_NODE: {
                    normalizeAndAppend(sbuff, node.getNodeValue());
                    break;
                }
            case Node.DOCUMENT_NODE: {
                Document doc = (Document) node;
                // A document node is serialized as its root element alone; nodes outside the root
                // element are not written.
                addResult(sbuff, doc.getDocumentElement());
                break;
            }
            case Node.DOCUMENT_TYPE_NODE: {
                DocumentType doctype = (DocumentType) node;
                sbuff.append("<!DOCTYPE ").append(doctype.getName());
                String publicId = doctype.getPublicId();
                String systemId = doctype.getSystemId();
                // With a public id both ids are written after PUBLIC; otherwise the system id
                // alone follows SYSTEM.
                if (publicId != null) {
                    sbuff.append(" PUBLIC '").append(publicId)
                            .append("' '").append(systemId)
                            .append('\'');
                }
                else {
                    sbuff.append(" SYSTEM '").append(systemId).append('\'');
                }
                String internalSubset = doctype.getInternalSubset();
                if (internalSubset != null) {
                    sbuff.append(" [\n");
                    sbuff.append(internalSubset).append(']');
                }
                sbuff.append(">\n");
            }
            }
            // The element case breaks after writing its children, so its closing tag is added
            // here, after the switch.
            if (type == Node.ELEMENT_NODE) {
                sbuff.append("</");
                sbuff.append(node.getNodeName());
                sbuff.append('>');
            }
        }

        /**
         * Wraps a string result in double quotes without escaping its characters; abc is written
         * as "abc".
         */
        private void addResult(StringBuffer sbuff, String s) {
            sbuff.append("\"" + s + '"');
        }

        /**
         * Labels a row. For an expression the checks run in order: disabled, no document,
         * evaluation error, then the result; for example a list of four items under //e reads "//e
         * = list[4]", and a string result s reads expr = "s". Error rows show the message of the
         * innermost cause.
         */
        String getText() {
            String ret;
            if (data instanceof ExpressionInfo) {
                IDocument doc = cntntPrvdr.getInput();
                ExpressionInfo ei = (ExpressionInfo) data;
                if (! ei.isEnabled()) {
                    ret = ei.getExpression() + " (disabled)";
                } else if (doc == null) {
                    ret = ei.getExpression();
                } else if (ei.getError() != null) {
                    ret = ei.getExpression() + " (error during evaluation)";
                } else { // at this point, ei is not null and ei's error is null.
                    String exp = ei.getExpression();
                    StringBuffer sb = new StringBuffer(exp + " = ");
                    Object rslt = ei.getResult();
                    if (rslt instanceof String) {
                        sb.append("\"" + rslt + '"');
                    } else if (rslt instanceof Node) {
                        Node node = (Node) rslt;
                        addNodeText(sb, node);
                    } else if (rslt instanceof List) {
                        int size = ((List) rslt).size();
                        sb.append("list[").append(size).append("]");
                    } else {
                        sb.append(rslt);
                    }
                    ret = sb.toString();
                }
            } else if (data instanceof Node) {
                Node n = (Node) data;
                StringBuffer sb = new StringBuffer();
                addNodeText(sb, n);
                ret = sb.toString();
            } else if (data instanceof XPathException) {
                ret = getRootError((Throwable) data);
            } else if (data instanceof String) {
                ret = "\"" + data + '"';
            } else {
                // Other values, such as numbers and booleans from XPath results, are labelled by
                // their toString.
                ret = data.toString();
            }
            return ret;
        }

        /**
         * An enabled, error-free expression shows one row per item of a list result, or the
         * attributes and children of a single node result, so that node's own row is not repeated;
         * an expression in error shows one row holding the exception. Node rows expand into their
         * attributes and children, and all other rows have none. The result is never null.
         */
        TreeNode[] getChildren() {
            TreeNode[] ret = null;
            IDocument doc = cntntPrvdr.getInput();
            // Without a document, expression rows are not expanded, so stale results from an
            // earlier document are never shown as rows.
            if (doc != null && data instanceof ExpressionInfo) { 
                ExpressionInfo ei = (ExpressionInfo) data;
                if (ei.isEnabled()) {
                    XPathException err = ei.getError();
                    if (err == null) {
                            Object rslt = ei.getResult();
                            if (rslt instanceof List) {
                                List lst = (List) rslt;
                                ret = new TreeNode[lst.size()];
                                int i = 0;
                                for (Iterator iter = lst.iterator(); iter.hasNext();) {
                                    Object elt = iter.next();
                                    ret[i++] = new TreeNode(this, elt, cntntPrvdr);
                                }
                            } else if (rslt instanceof Node) {
                                ret = getNodeChildren((Node) rslt);
                            }
                    } else {
                        ret = new TreeNode[] { new TreeNode(this, err, cntntPrvdr) };
                    }
                }
            } else if (data instanceof Node) {
                ret = getNodeChildren((Node) data);
            }
            if (ret == null)
                ret = new TreeNode[0];
            return ret;
        }

        TreeNode getParent() {
            return parent;
        }

        /**
         * Builds the full child array just to test its length, so each call creates new TreeNode
         * objects.
         */
        boolean hasChildren() {
            TreeNode[] chldrn = getChildren();
            if (chldrn.length > 0)
                return true;
            return false;
        }

        /**
         * Elements, attributes and expressions get icons; every other row has none.
         */
        Image getImage() {
            Image ret = null;
            if (data instanceof Node) {
                switch (((Node) data).getNodeType()) {
                case Node.ELEMENT_NODE:
                    ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/element.gif");
                    break;
                case Node.ATTRIBUTE_NODE:
                    ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/attrib.gif");
                    break;
                }
            } else if (data instanceof ExpressionInfo) {
                ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/watch_exp.gif");
            }
            return ret;
        }

        /**
         * Error rows are drawn in red; all other rows use the system list foreground color.
         */
        Color getForeground() {
            Color ret;
            if (data instanceof XPathException) {
                ret = red;
            } else {
                Display disp = Display.getCurrent();
                ret = disp.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
            }
            return ret;
        }

        Color getBackground() {
            Display disp = Display.getCurrent();
            Color ret = disp.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            return ret;
        }

        /**
         * A document-level parse error takes precedence, so every expression shows that error
         * rather than being evaluated against a source that failed to load.
         */
        void update() {
            if (data instanceof ExpressionInfo) {
                ExpressionInfo ei = (ExpressionInfo) data;
                XPathException err = cntntPrvdr.sourceError();
                if (err == null) {
                    ei.updateResult();
                } else {
                    ei.setError(err);
                }
            }
        }

        /**
         * Only expression rows are removed from the provider; result rows cannot be removed on
         * their own.
         */
        void remove() {
            if (data instanceof ExpressionInfo) {
                cntntPrvdr.remove(this);
            }
        }

        /**
         * @param sbuff
         */
        void fillInDetail(StringBuffer sbuff) {
            if (data instanceof XPathException) {
                // errors have no detail text
            } else if (data instanceof ExpressionInfo) {
                ExpressionInfo ei = (ExpressionInfo) data;
                if (ei.isEnabled() && ei.getError() == null) {
                    Object rslt = ei.getResult();
                    if (rslt instanceof String) {
                        addResult(sbuff, (String) rslt);
                    } else if (rslt instanceof Node) {
                        addResult(sbuff, (Node) rslt);
                    } else if (rslt instanceof List) {
                        List lst = (List) rslt;
                        if (lst.size() == 0)
                            sbuff.append("[]");
                        else
                            for (Iterator lstIter = lst.iterator(); lstIter.hasNext();) {
                               Object elt = lstIter.next();
                               if (elt instanceof String) {
                                   addResult(sbuff, (String) elt);
                               } else if (elt instanceof Node) {
                                   addResult(sbuff, (Node) elt);
                               } else {
                                   String tmp = elt.toString();
                                   sbuff.append(tmp);
                               }
                               sbuff.append("\n");
                            }
                    } else {
                       String tmp = rslt.toString(); 
                       sbuff.append(tmp);
                    }
                }
            } else if (data instanceof String) {
                addResult(sbuff, (String) data);
            } else if (data instanceof Node) {
                addResult(sbuff, (Node) data);
            } else {
                String newTxt = data.toString();
                sbuff.append(newTxt);
            }
            
        }

        /**
         * Climbs to the top-level row. Only addExpression creates rows with a null parent, and it
         * always gives them an ExpressionInfo, so the cast holds for any row.
         */
        ExpressionInfo getExpressionInfo() {
            TreeNode tn = this;
            while (tn.parent != null) {
                tn = tn.parent; // this climbs up to a top-level expression (tn.parent is null).
            }
            ExpressionInfo ret = (ExpressionInfo) tn.data;
            return ret;
        }

    }

    /**
     * Serves as the tree's content, label and color provider, owning the expression rows, the
     * shared evaluator, the current document and the last source error. Expression rows use
     * identity equality, so the set keeps insertion order and never merges two rows with the same
     * text.
     */
    private static class ContentProvider extends LabelProvider implements ITreeContentProvider, IColorProvider {
        /**
         * Placeholder input that keeps the viewer's input non-null while no log document is
         * connected; inputChanged turns it into a null document.
         */
        static final Object DUMMY_INPUT = new Object();
        
        private final XPathEvaluatorEx evaltr;
        private final Set exprsSet;
        private IDocument docCntnt;
        private XPathException err;

        ContentProvider() {
            evaltr = new XPathEvaluatorEx();
            exprsSet = new LinkedHashSet();
        }
        
        /**
         * @param exp
         * @param enabled
         */
        void addExpression(String exp, boolean enabled) {
            // Every call creates a new row, so adding the same text twice gives two separate
            // entries.
            ExpressionInfo ei = new ExpressionInfo(evaltr, exp, enabled);
            TreeNode tn = new TreeNode(null, ei, this);
            exprsSet.add(tn);
        }

        IDocument getInput() {
            return docCntnt;
        }
        
        XPathException sourceError() {
            return err;
        }
        
        void remove(TreeNode tn) {
            exprsSet.remove(tn);
        }

        void clear() {
            exprsSet.clear();
        }
        
        Iterator iterator() {
            Iterator ret = exprsSet.iterator();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object elt) {
            // Called by the viewer on every refresh: it streams the document's text through a
            // reader into a SAX source, has the evaluator parse it, then updates every expression.
            // Without a document the rows are returned unevaluated.
            if (docCntnt != null) {
                EclipseDocumentReader rdr = new EclipseDocumentReader(docCntnt, null, null);
                InputSource src = new InputSource(rdr);
                SAXSource ssrc = new SAXSource(src);
                // The error is reset before each attempt so a failure from an earlier parse does
                // not outlive a successful one.
                err = null;
                try {
                    evaltr.setSource(ssrc);
                } catch (XPathException e) {
                    err = e;
                }
                for (Iterator iter = exprsSet.iterator(); iter.hasNext();) {
                    TreeNode tn = (TreeNode) iter.next();
                    tn.update();
                }
            }
            Object[] ret = exprsSet.toArray();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
         */
        public Object[] getChildren(Object elt) {
            Object[] ret = ((TreeNode) elt).getChildren();
            return ret;
        }
        
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
         */
        public Object getParent(Object elt) {
            Object ret = ((TreeNode) elt).getParent();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer v, Object oldObj, Object newObj) {
            // Any input other than the placeholder is taken to be a text document; the controller
            // only passes the placeholder or the log message document.
            if (newObj != DUMMY_INPUT)
                docCntnt = (IDocument) newObj;
            else
                docCntnt = null;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
         */
        public void dispose() {
            // not interested
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
         */
        public boolean hasChildren(Object elt) {
            boolean ret = ((TreeNode) elt).hasChildren();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
         */
        public String getText(Object elt) {
            String ret = ((TreeNode) elt).getText();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
         */
        public Image getImage(Object elt) {
            Image ret = ((TreeNode) elt).getImage();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
         */
        public Color getForeground(Object elt) {
            Color ret = ((TreeNode) elt).getForeground();
            return ret;
        }
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
         */
        public Color getBackground(Object elt) {
            Color ret = ((TreeNode) elt).getBackground();
            return ret;
        }
    }

    /**
     * Follows the cause chain to the innermost throwable and returns its localized message; an
     * exception wrapping a parse error therefore shows the parse error's message.
     */
    static String getRootError(Throwable thrwn) {
        Throwable t = thrwn;
        while (t.getCause() != null) {
            t = t.getCause();
        }
        String ret = t.getLocalizedMessage();
        return ret;
    }
    
    /**
     * Created with the view object so that init can restore expressions into it before any widgets
     * exist.
     */
    private ContentProvider contentProvider = new ContentProvider();
    private TreeViewer treeView;
    private Controller controller;
    /**
     * Memento keys shared by init and saveState; changing one would make saved expressions
     * unreadable.
     */
    private static final String EXPRESSIONS_KEY = "expressions";
    private static final String EXPRESSION_KEY = "expression";
    private static final String ENABLED_KEY = "enabled";

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite prnt) {
        // Builds the tree and the detail pane side by side in a horizontal sash. The tree gets its
        // providers and the placeholder input before the controller is created, because the
        // controller may hook an open event view at once and replace that input with the log
        // document.
        SashForm shFrm = new SashForm(prnt, SWT.HORIZONTAL);
        treeView = new TreeViewer(shFrm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        ViewForm vwFrm = new ViewForm(shFrm, SWT.NULL);
        CLabel lbl = new CLabel(vwFrm, SWT.NONE);
        lbl.setText("Details");
        Image img = OXFAppPlugin.getImage("vallador/oxfstudio/ui/detail.gif");
        lbl.setImage(img);
        vwFrm.setTopLeft(lbl);
        SourceViewer dtlVwr = new SourceViewer(vwFrm, null, SWT.H_SCROLL | SWT.V_SCROLL);
        dtlVwr.setEditable(false);
        Control ctrl = dtlVwr.getControl();
        GridData gd = new GridData(GridData.FILL_BOTH);
        ctrl.setLayoutData(gd);
        vwFrm.setContent(ctrl);
        DetailDocument dtlDoc = new DetailDocument();
        dtlVwr.setDocument(dtlDoc);
        treeView.setContentProvider(contentProvider);
        treeView.setLabelProvider(contentProvider);
        treeView.setInput(ContentProvider.DUMMY_INPUT);
        IViewSite site = getViewSite();
        IActionBars actionBars = site.getActionBars();
        IToolBarManager tbm = actionBars.getToolBarManager();
        CollapseAllAction clpsAll = new CollapseAllAction(treeView);
        tbm.add(clpsAll);
        SelectAllExpressionsAction slctAllExprsns = new SelectAllExpressionsAction(treeView);
        SelectAllDetailAction slctAllDtl = new SelectAllDetailAction(dtlVwr);
        CopyExpressionTextAction cpyExprsnTxt = new CopyExpressionTextAction(treeView);
        CopyDetailAction cpyDtl = new CopyDetailAction(dtlVwr);
        // The controller is built after the two Select All and two Copy actions because it
        // installs them as global handlers when focus changes.
        controller = new Controller(contentProvider, dtlVwr, treeView, site, slctAllExprsns, slctAllDtl, cpyExprsnTxt, cpyDtl);
        AddExpressionAction add = new AddExpressionAction(treeView);
        RemoveExpressionAction remove = new RemoveExpressionAction(treeView);
        RemoveAllExpressionsAction removeAll = new RemoveAllExpressionsAction(treeView);
        EnableDisableAction enable = new EnableDisableAction(treeView, true);
        EnableDisableAction disable = new EnableDisableAction(treeView, false);
        EditExpressionAction edit = new EditExpressionAction(treeView);
        ContextMenuBuilder mbld = new ContextMenuBuilder(add, remove, removeAll, enable, disable, edit, slctAllExprsns, cpyExprsnTxt);
        MenuManager mgr = new MenuManager();
        // Items are cleared before each showing so the builder can add items according to the
        // current selection.
        mgr.setRemoveAllWhenShown(true);
        mgr.addMenuListener(mbld);
        Control treeCtrl = treeView.getControl();
        Menu menu = mgr.createContextMenu(treeCtrl);
        treeCtrl.setMenu(menu);
        // Registering the menu with the site lets other contributions appear at the additions
        // separator.
        site.registerContextMenu(mgr, treeView);
        Separator sp = new Separator();
        tbm.add(sp);
        tbm.add(remove);
        tbm.add(removeAll);
        StyledText txt = dtlVwr.getTextWidget();
        // All three orientation actions are created before any can run, since each finds the
        // others through the SashForm's data.
        DetailOrientationAction dtlVrtcl = DetailOrientationAction.makeShowVerticalAction(shFrm, vwFrm);
        DetailOrientationAction dtlHrzntl = DetailOrientationAction.makeShowHorizontalAction(shFrm, vwFrm);
        DetailOrientationAction dtlShwHide = DetailOrientationAction.makeShowHideAction(shFrm, vwFrm);
        IMenuManager viewMenu = actionBars.getMenuManager();
        viewMenu.add(dtlVrtcl);
        viewMenu.add(dtlHrzntl);
        viewMenu.add(dtlShwHide);
        Separator menuSep = new Separator();
        viewMenu.add(menuSep);
        DetailWordWrapAction dtlWrap = new DetailWordWrapAction(txt);
        viewMenu.add(dtlWrap);
        // The detail pane's context menu is fixed, so it is built once rather than on each
        // showing.
        MenuManager mm = new MenuManager();
        mm.add(slctAllDtl);
        mm.add(cpyDtl);
        Menu dtlMenu = mm.createContextMenu(txt);
        txt.setMenu(dtlMenu);
        
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    public void setFocus() {
        // When the tree gains focus, the controller's focus listener points Select All and Copy at
        // the expression actions.
        Control c = treeView.getControl();
        c.setFocus();
        
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    public void dispose() {
        // The controller is disposed first so its listeners are removed and the log document
        // disconnected before the part's own teardown.
        controller.dispose();
        super.dispose();
    }

}
