/*
 * Gives wizards a shared init that stores the selection and sets the window title and banner image
 * from plugin resources. It also gives a performFinish that runs an operation in the wizard
 * container and turns any failure into a false result.
 */
package vallador.oxfstudio.eclipse.ui;

import java.lang.reflect.InvocationTargetException;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

abstract class WizardBase extends Wizard {
	protected IStructuredSelection selection;
	
	public WizardBase() {
	}

	protected boolean performFinish(IRunnableWithProgress op) {
		try {
			IWizardContainer wc = getContainer();
			// Runs without forking and as cancelable; the call returns only when the operation
			// ends.
			wc.run(false, true, op);
		} catch (InterruptedException e) {
			// Cancellation is only logged, not shown to the user.
			OXFAppPlugin.log(e, "performFinish() handling InterruptedException");
			return false;
		} catch (InvocationTargetException e) {
			// Unwraps the operation's own exception so the dialog shows the real cause.
			Throwable t = e.getTargetException();
			OXFAppPlugin.errorDialog(null, t);
			return false;
		}

		return true;
	}

	/**
	 * Initializes the wizard. Stores the selection and sets the window
	 * title and the default page image of the wizard.
	 */
	protected void init(IWorkbench wb, IStructuredSelection sel,
			String title, String descName) {
		// Subclasses read this field when creating their pages.
		selection = sel;

		String ltitle = OXFAppPlugin.getResourceString(title);
		setWindowTitle(ltitle);

		ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor(descName);
		setDefaultPageImageDescriptor(idesc);
	}

}
