/*
 * Builds an export page with a file name field, a browse button and two checkboxes, and hands
 * their values to the wizard through the getters. Every listener on these widgets is the page
 * itself, so all events reach handleEvent. handleEvent opens the save dialog when the source is
 * the browse button, then reruns the inherited completion check, which consults the validate
 * methods. The page starts incomplete, so Finish stays off until a file name is entered. The
 * getters read live widgets, so they work only after createControl has run.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

public class WarFileExportWizardPage extends WizardExportResourcesPage
{
	/**
	 * Filter for the save dialog; the extension constant below is appended to chosen names that
	 * lack it.
	 */
	private static final String FILE_EXPORT_MASK = "*.war"; //$NON-NLS-1$
	private static final String WAR_FILE_EXTENSION = ".war"; //$NON-NLS-1$
	/**
	 * Holds the destination path; each Modify event reruns the completion check.
	 */
	private Text fileNameField;
	private Button browseButton;
	private Button exportJavaFilesCheckbox;
	private Button useCompressionCheckbox;
	
public WarFileExportWizardPage(String pgNm, IStructuredSelection selection)
{
	super(pgNm, selection);
	// Starts incomplete so Finish is disabled until validation passes.
	setPageComplete(false);
}

public void createControl(Composite parent)
{
	Composite cmpst = new Composite(parent, SWT.NONE); 

	GridLayout gl = new GridLayout();
	cmpst.setLayout(gl);
	
	GridData gd = new GridData(GridData.FILL_BOTH);
	cmpst.setLayoutData(gd);
	
	Label dstLbl = new Label(cmpst, SWT.NONE);
	String dstLblTxt = OXFAppPlugin.getResourceString("WarFileExportWizardPage.exportDestinationLabel.text");
	dstLbl.setText(dstLblTxt);
	createDestinationGroup(cmpst);
	
	Label optLbl = new Label(cmpst, SWT.NONE);
	String optLblTxt = OXFAppPlugin.getResourceString("WarFileExportWizardPage.optionsLabel.text");
	optLbl.setText(optLblTxt);
	createOptionsGroup(cmpst);
	
	// Registers the composite as this page's control, which the wizard container displays.
	setControl(cmpst);
}

/**
 * Creates the destination group containing the file name field and the browse button.
 */
protected void createDestinationGroup(Composite parent)
{
	//beginning of destination group
	Composite dstSelGrp = new Composite(parent, SWT.NONE);
	GridLayout layout = new GridLayout();
	// Three columns put the label, text field and browse button on one row.
	layout.numColumns = 3;
	dstSelGrp.setLayout(layout);
	GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL);
	dstSelGrp.setLayoutData(gd);
	 
	Label label = new Label(dstSelGrp, SWT.NONE);
	String lblTxt = OXFAppPlugin.getResourceString("WarFileExportWizardPage.filenameLabel.text");
	label.setText(lblTxt);
	
	fileNameField = new Text(dstSelGrp, SWT.BORDER | SWT.SINGLE);
	GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL);
	fileNameField.setLayoutData(data);
	// Each keystroke reaches handleEvent, which revalidates the page.
	fileNameField.addListener(SWT.Modify, this);

	browseButton = new Button(dstSelGrp, SWT.PUSH);
	String brwsLbl = OXFAppPlugin.getResourceString("WarFileExportWizardPage.browseButton.text");
	browseButton.setText(brwsLbl);
	browseButton.addListener(SWT.Selection, this);
}

private void handleBrowseButtonPressed()
{	
	IWizardContainer ctnr = getContainer();

	Shell shl = ctnr.getShell();
	// A save-style dialog lets the user pick a file that does not exist yet.
	FileDialog dlg = new FileDialog(shl, SWT.SAVE);

	dlg.setFilterExtensions(new String[] {FILE_EXPORT_MASK});
	// Prefills only the extension as a hint for the name.
	dlg.setFileName(WAR_FILE_EXTENSION);

	// open returns null on cancel, leaving the field unchanged.
	String fileName = dlg.open();
	if (fileName != null)
	{
		// Ensures the extension, e.g. /tmp/app becomes /tmp/app.war while /tmp/app.war stays as
		// is.
		if (fileName.endsWith(WAR_FILE_EXTENSION))
		{
			fileNameField.setText(fileName);
		}
		else
		{
			fileNameField.setText(fileName + WAR_FILE_EXTENSION);
		}
	}
}

/**
 * Creates the options group containing the export java and compression options.
 */
protected void createOptionsGroup(Composite parent)
{
	Composite optionsGroup = new Composite(parent, SWT.NONE);
	GridLayout layout = new GridLayout();
	// No top or bottom margin, so the checkboxes sit right under the options label.
	layout.marginHeight = 0;
	optionsGroup.setLayout(layout);

	//JAVA_FILE_SETTING
	exportJavaFilesCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
	String expLbl = OXFAppPlugin.getResourceString("WarFileExportWizardPage.exportJavaFilesCheckbox.text");
	exportJavaFilesCheckbox.setText(expLbl);
	// Toggles also pass through handleEvent, though the options add no completion rule.
	exportJavaFilesCheckbox.addListener(SWT.Selection, this);

	//COMPRESSION_SETTING
	useCompressionCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
	String cmprsLbl = OXFAppPlugin.getResourceString("WarFileExportWizardPage.useCompressionCheckbox.text");
	useCompressionCheckbox.setText(cmprsLbl);
	useCompressionCheckbox.addListener(SWT.Selection, this);
}

protected boolean validateDestinationGroup()
{
	String name = fileNameField.getText();
	// Only emptiness is checked; any non-empty text is accepted, even without the extension.
	boolean ret = name.length() > 0;
	if (!ret)
	{
		String msg = OXFAppPlugin.getResourceString("WarFileExportWizardPage.specifyWarFileError.message");
		setErrorMessage(msg);
	}
	return ret;
}

protected boolean validateOptionsGroup()
{
	// Options never block completion.
	return true;
}

public void handleEvent(Event e)
{
	Widget source = e.widget;

	if (source == browseButton)
	{
		handleBrowseButtonPressed();
	}
	// Runs for every event, including after the browse dialog has filled the field.
	updatePageCompletion();
}

 
public String getFileName()
{
	// Returns the raw text, checked only for being non-empty.
	return fileNameField.getText();
}

public boolean getExportJavaFiles()
{
	return exportJavaFilesCheckbox.getSelection();
}

public boolean getUseCompression() 
{
	return useCompressionCheckbox.getSelection();	
}
}
