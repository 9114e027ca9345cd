/*
 * A launch configuration tab that stores two attributes: the container ID and its location. The
 * combo's items are added in the order of the descs array, so a combo index is also an index into
 * descs; initializeFrom and performApply translate between the stored ID and that index. Each
 * change in the combo or the text asks the dialog to update, which runs validation and apply
 * again.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.server.J2EEContainerDescriptor;
import vallador.oxfstudio.eclipse.server.J2EEContainerManager;
import vallador.oxfstudio.eclipse.server.LaunchUtil;
import vallador.oxfstudio.eclipse.server.OXFAppLaunchCfgConstants;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Picks the launch's container and the folder it is installed in; the location may be given as
 * ${workspace_loc:/project/folder}.
 */
public class ContainerTab extends AbstractLaunchConfigurationTab {
	/**
	 * Read once in createControl; descriptors registered later are not seen by a tab that is
	 * already open.
	 */
	private J2EEContainerDescriptor[] descs;
	private Combo containerCombo;
	private Text locationText;

	public void createControl(Composite parent) {
		Composite cmpst = new Composite(parent, SWT.NONE);
		cmpst.setLayout(new GridLayout(3, false));

		Label cntnrLbl = new Label(cmpst, SWT.NONE);
		cntnrLbl.setText(OXFAppPlugin.getResourceString("ContainerTab.containerLabel.text"));
		// READ_ONLY, so the user can only pick a registered container and cannot type an ID.
		containerCombo = new Combo(cmpst, SWT.READ_ONLY);
		containerCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		descs = J2EEContainerManager.getInstance().getContainerDescriptors();
		for (int i = 0; i < descs.length; i++)
			containerCombo.add(descs[i].getLabel());

		Label locLbl = new Label(cmpst, SWT.NONE);
		locLbl.setText(OXFAppPlugin.getResourceString("ContainerTab.locationLabel.text"));
		locationText = new Text(cmpst, SWT.BORDER);
		locationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseButton = createPushButton(cmpst, OXFAppPlugin.getResourceString("ContainerTab.browseButton.text"), null);
		browseButton.addListener(SWT.Selection, e -> {
			DirectoryDialog dlg = new DirectoryDialog(getShell());
			dlg.setFilterPath(locationText.getText());
			// The dialog starts at the current text; when it is cancelled it returns null and the
			// text is left unchanged.
			String dir = dlg.open();
			if (dir != null)
				locationText.setText(dir);
		});

		Listener update = e -> updateLaunchConfigurationDialog();
		containerCombo.addListener(SWT.Selection, update);
		locationText.addListener(SWT.Modify, update);
		setControl(cmpst);
	}

	public String getName() {
		return OXFAppPlugin.getResourceString("ContainerTab.name");
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy cfg) {
		// Only the container ID gets a default; a new configuration starts with no location.
		String id = J2EEContainerManager.getInstance().getDefaultContainerID();
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, id);
	}

	public void initializeFrom(ILaunchConfiguration cfg) {
		try {
			String id = cfg.getAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, "");
			containerCombo.deselectAll();
			// An ID that matches no descriptor leaves the combo with no selection; if IDs are
			// duplicated, the last match wins.
			for (int i = 0; i < descs.length; i++)
				if (descs[i].getID().equals(id))
					containerCombo.select(i);
			// The location is shown as it was stored, unresolved, so a ${workspace_loc:...}
			// expression stays editable.
			locationText.setText(cfg.getAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_LOC_ID, ""));
		} catch (CoreException e) {
			OXFAppPlugin.log(e, "initializeFrom() handling CoreException");
		}
	}

	public void performApply(ILaunchConfigurationWorkingCopy cfg) {
		int i = containerCombo.getSelectionIndex();
		// With nothing selected, setting null removes the attribute, and launch then aborts
		// because the ID reads as empty.
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_ID, (i < 0) ? null : descs[i].getID());
		String loc = locationText.getText().trim();
		// Text that is blank after trimming, such as "  ", also removes the attribute.
		cfg.setAttribute(OXFAppLaunchCfgConstants.ATTR_J2EE_CONTAINER_LOC_ID, (loc.length() == 0) ? null : loc);
	}

	/**
	 * A container that needs a location gets one that resolves; a missing container is left to the
	 * launch, which reports it.
	 */
	public boolean isValid(ILaunchConfiguration cfg) {
		// Cleared first so that an error from an earlier check does not linger when this check
		// passes.
		setErrorMessage(null);
		int i = containerCombo.getSelectionIndex();
		String loc = locationText.getText().trim();
		// The check reads the widgets, not cfg. A container that needs no location passes with any
		// text; one that needs it fails on blank text or when LaunchUtil.toPath returns null.
		if ((i >= 0) && descs[i].isLocationRequired() && ((loc.length() == 0) || (LaunchUtil.toPath(loc) == null))) {
			setErrorMessage(OXFAppPlugin.getResourceString("ContainerTab.locationError.message"));
			return false;
		}
		return true;
	}
}
