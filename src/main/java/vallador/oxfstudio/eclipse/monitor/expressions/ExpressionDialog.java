package vallador.oxfstudio.eclipse.monitor.expressions;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.xpath.StandaloneContext;
import net.sf.saxon.xpath.XPathEvaluator;

/**
 * An Expression modification dialog.
 */

class ExpressionDialog extends Dialog
{
    
    /**
     * An XPath evaluator for validating the expression.
     */
    
    private final XPathEvaluator xpathEval;
    
    /**
     * A composite for displaying error messages, if any.
     */
    
    private CLabel errLbl;
    
    /**
     * The dialog's result expression.
     */
    
    private String expression;
    
    /**
     * Whether or not the dialog's result expression is flagged to be enabled.
     */
    
    private boolean enabled;
    
    /**
     * The source viewer used to edit the expression.
     */
    
    private SourceViewer fSnippetViewer;
    
    /**
     * Check box for enabling / disabling the expression.
     */
    
    private Button fCheckBox;
    
    /**
     * Constructor.
     * 
     * @param sh    the shell in which this dialog will be displayed.
     * @param exp   the initial expression for this dialog.
     * @param enbld flag indicating whether or not the initial expression
     *              should be initially enabled.
     */
    
    ExpressionDialog(
            Shell sh, 
            String exp, 
            boolean enbld)
    {
        super(sh);
        // Modal to the whole application, and resizable and maximizable so long expressions can be
        // edited in a larger viewer.
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX);
        // The evaluator is only used to compile the text in validate(); no expression is ever
        // evaluated here.
        StandaloneContext stndAlnCtxt = new StandaloneContext();
        xpathEval = new XPathEvaluator();
        xpathEval.setStaticContext(stndAlnCtxt);
        enabled = enbld;
        expression = exp;
    }
    
    /**
     * Determine the result expression for this dialog.
     * 
     * @return this dialog's result expression.
     */
    
    String getExpressionString()
    {
        return expression;
    }
    
    /**
     * Determine whether or not to flag the expression enabled.
     * 
     * @return <code>true</code> if the expression is flagged enabled; else,
     *         <code>false</code>.
     */
    
    boolean getExpressionEnabled()
    {
        return enabled;
    }
    
    /**
     * Validate the current contents of the fSnippetViewer and update the
     * error label accordingly.
     */
    
    void validate()
    {
        IDocument doc = fSnippetViewer.getDocument();
        // This message stays when the document is empty, so an empty expression always disables
        // OK.
        String msg = "Expression cannot be empty.";
        // May be null: validate() also runs from the document listener and from createButton()
        // before the OK button exists.
        Button okbtn = getButton(IDialogConstants.OK_ID);
        if (doc.getLength() > 0) {
            String test = doc.get();
            try {
                // Compiling is enough to report syntax errors; the compiled expression is
                // discarded.
                xpathEval.createExpression(test);
                msg = null;
            } catch (XPathException e) {
                msg = ExpressionView.getRootError(e);
            }
        }
        if (msg == null) {
            errLbl.setVisible(false);
            if (okbtn != null) {
                okbtn.setEnabled(true);
            }
        } else {
            // The error label is one line, so newlines become spaces to keep the whole message on
            // that line.
            msg = msg.replace('\n', ' ');
            errLbl.setText(msg);
            errLbl.setVisible(true);
            if (okbtn != null) {
                okbtn.setEnabled(false);
            }
            Composite prnt = errLbl.getParent();
            // Re-layout so the label is sized to the new text; hiding it needs no re-layout.
            prnt.layout(true);
        }
    }
    
    /**
     * (Overrides method in superclass.)
     */
    
    protected void configureShell(Shell sh)
    {
        String title = OXFAppPlugin.getResourceString("ExprsnDlg.title");
        super.configureShell(sh);
        sh.setText(title);
    }
    
    /**
     * (Overrides method in superclass.)
     */
    
    protected Control createDialogArea(Composite p)
    {
        Composite ret = (Composite)super.createDialogArea(p);
        Font font = p.getFont();
        Composite comp = new Composite(ret, SWT.NONE);
        GridLayout gl = new GridLayout(4, false);
        comp.setLayout(gl);
        errLbl = new CLabel(comp, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = gl.numColumns;
        errLbl.setLayoutData(gd);
        errLbl.setVisible(false);
        IWorkbench wb = PlatformUI.getWorkbench();
        ISharedImages sharedImages = wb.getSharedImages();
        Image img = sharedImages.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
        errLbl.setImage(img);
        Label label = new Label(comp, SWT.NONE);
        label.setText("Expression:");
        GridData gd1 = new GridData();
        gd1.grabExcessHorizontalSpace = true;
        gd1.horizontalSpan = gl.numColumns;
        label.setLayoutData(gd1);
        label.setFont(font);
        // The viewer is created with no vertical ruler.
        fSnippetViewer = new SourceViewer(
            comp, 
            null, 
            SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        fSnippetViewer.setInput(this);
        IDocument doc = new Document();
        fSnippetViewer.configure(new SourceViewerConfiguration());
        fSnippetViewer.setEditable(true);
        fSnippetViewer.setDocument(doc);
        // The listener is registered before doc.set(expression) below, so the initial text is
        // validated too.
        doc.addDocumentListener(new IDocumentListener()
            {
                public void documentAboutToBeChanged(DocumentEvent event) {
                    // Nothing to do.
                }
                
                public void documentChanged(DocumentEvent event) {
                    validate();
                }
            });
        fSnippetViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        Control control = fSnippetViewer.getControl();
        GridData gd2 = new GridData();
        gd2.heightHint = convertHeightInCharsToPixels(15);
        gd2.widthHint = convertWidthInCharsToPixels(120);
        gd2.horizontalSpan = gl.numColumns;
        gd2.grabExcessHorizontalSpace = true;
        gd2.grabExcessVerticalSpace = true;
        control.setLayoutData(gd2);
        // Fires documentChanged and so validate(); errLbl must already exist at this point, and OK
        // does not exist yet.
        doc.set(expression);
        fCheckBox = new Button(comp, SWT.CHECK | SWT.LEFT);
        fCheckBox.setText("Enabled");
        fCheckBox.setSelection(enabled);
        fCheckBox.setFont(font);
        GridData gd3 = new GridData();
        gd3.grabExcessHorizontalSpace = true;
        gd3.horizontalSpan = gl.numColumns;
        fCheckBox.setLayoutData(gd3);
        Dialog.applyDialogFont(ret);
        Control txtCtrl = fSnippetViewer.getControl();
        // Focus goes to the expression text rather than to the first button.
        txtCtrl.setFocus();
        return ret;
    }
    
    /**
     * (Overrides method in superclass.)
     */
    
    protected Button createButton(Composite prnt, int id, String lbl, boolean dfltBtn)
    {
        Button ret = super.createButton(prnt, id, lbl, dfltBtn);
        // Runs after each button is created, so once OK exists its enabled state matches the
        // initial expression.
        validate();
        return ret;
    }
    
    /**
     * (Overrides method in superclass.)
     */
    
    protected void okPressed()
    {
        // Read the widgets before super.okPressed(), which closes the dialog and disposes them.
        enabled = fCheckBox.getSelection();
        IDocument doc = fSnippetViewer.getDocument();
        expression = doc.get();
        super.okPressed();
    }

}
