/*
 * Collects a WAR export destination and options on one page and exports the project of the first
 * selected resource. init stores the selection and that resource, and addPages builds the page
 * from the stored selection, so init must run first. performFinish copies the page's file name,
 * Java-files flag and compression flag into a WarFileExportOperation and runs it through the base
 * class.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class WarFileExportWizard extends WizardBase implements IExportWizard {
	private IResource resource;
	private WarFileExportWizardPage mainPage = null; 
		
	public void addPages()	{	
		mainPage = new WarFileExportWizardPage("mainPage", selection);
		String ttl = OXFAppPlugin.getResourceString("WarFileExportWizard.mainPage.title");
		mainPage.setTitle(ttl);
		String desc = OXFAppPlugin.getResourceString("WarFileExportWizard.mainPage.description");
		mainPage.setDescription(desc);
		addPage(mainPage);
	}

	public boolean performFinish() {
		// Exports the whole containing project, not only the selected resource.
		IResource r = resource.getProject();
		
		String fname = mainPage.getFileName();
		WarFileExportOperation op = new WarFileExportOperation(r, fname);

		boolean expJavaFiles = mainPage.getExportJavaFiles();
		op.setExportJavaFiles(expJavaFiles);
		
		boolean compress = mainPage.getUseCompression();
		op.setUseCompression(compress);
		
		// A false result, from interruption or a failing operation, keeps the wizard open.
		boolean ret = performFinish(op);		
		return ret;
	}

	public void init(IWorkbench wb,	IStructuredSelection s) {
		String tlKey = "WarFileExportWizard.window.title";
		String imgName = "vallador/oxfstudio/ui/exportzip_banner.gif";
		init(wb, s, tlKey, imgName);
		
		// The first selected resource; performFinish exports its project. An empty selection
		// leaves resource null, and Finish stays disabled.
		resource = (IResource)s.getFirstElement();
	
		// Enables the container's progress area, which the operation run in performFinish reports
		// to.
		setNeedsProgressMonitor(true);
	}

	public boolean canFinish() {
		// The base check also requires every page to be complete.
		return resource != null && super.canFinish();
	}

}
