/*
 * Builds a two-column view: the address field and a busy animation on the first row, the browser
 * spanning both columns below, and back, forward, stop and refresh on the toolbar. The view's own
 * browser listeners keep the address text and the back and forward enablement in step, and
 * progress events switch the animation on and off. A BrowserController wraps the browser so that
 * refresh passes through its refresh listeners. When the browser cannot be created, a label with
 * the error takes its place and no toolbar actions are added.
 */
package vallador.oxfstudio.eclipse.monitor.browser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

/**
 * An embedded browser with an address field, back, forward, stop and refresh. Its requests reach
 * BrowserController's listeners; the animation runs while a page loads.
 */
public class BrowserView extends ViewPart {
	/**
	 * Number of animation frames, loaded from busy0.gif to busy3.gif.
	 */
	private static final int FRAMES = 4;
	
	/**
	 * The frame images are created here and disposed by the animation's dispose listener.
	 */
	private final List images = new ArrayList();
	private Browser browser;
	private BrowserController controller;
	private Animation animation;
	private Text address;
	private Action back;
	private Action forward;
	
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		address = new Text(parent, SWT.SINGLE | SWT.BORDER);
		address.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (int i = 0; i < FRAMES; i++)
			images.add(OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/busy" + i + ".gif").createImage());
		animation = new Animation(parent, images);
		animation.setLayoutData(new GridData(16, 16));
		// The frames belong to this view and go with the animation.
		animation.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				for (int i = 0; i < images.size(); i++)
					((Image) images.get(i)).dispose();
			}
		});
		try {
			browser = new Browser(parent, SWT.NONE);
		} catch (SWTError e) {
			// On Linux the browser needs WebKitGTK.
			OXFAppPlugin.log(e, null);
			Label lbl = new Label(parent, SWT.WRAP);
			lbl.setText(e.getMessage());
			lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			// Leaves browser and controller null and adds no actions; setFocus still works because
			// the address field exists.
			return;
		}
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		controller = new BrowserController(browser);
		
		address.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				// DefaultSelection fires when Enter is pressed in the address field.
				browser.setUrl(address.getText());
			}
		});
		browser.addLocationListener(new LocationAdapter() {
			public void changed(LocationEvent e) {
				// Only top-level navigations update the address, so loads inside frames do not
				// overwrite it.
				if (e.top)
					address.setText(e.location);
				// back and forward are assigned further down; no navigation is started before they
				// are set, so they exist when this runs.
				back.setEnabled(browser.isBackEnabled());
				forward.setEnabled(browser.isForwardEnabled());
			}
		});
		browser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent e) {
				// Every progress step turns the animation on and completed turns it off.
				animation.setAnimated(true);
			}
			
			public void completed(ProgressEvent e) {
				animation.setAnimated(false);
			}
		});
		
		ISharedImages si = PlatformUI.getWorkbench().getSharedImages();
		back = new Action("Back") {
			public void run() {
				browser.back();
			}
		};
		back.setImageDescriptor(si.getImageDescriptor(ISharedImages.IMG_TOOL_BACK));
		// Stays disabled until the first location change reports history.
		back.setEnabled(false);
		forward = new Action("Forward") {
			public void run() {
				browser.forward();
			}
		};
		forward.setImageDescriptor(si.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));
		forward.setEnabled(false);
		Action stop = new Action("Stop") {
			public void run() {
				browser.stop();
			}
		};
		stop.setImageDescriptor(si.getImageDescriptor(ISharedImages.IMG_ELCL_STOP));
		Action refresh = new Action("Refresh") {
			public void run() {
				// Goes through the controller so the refresh listeners are told before the reload.
				controller.refresh();
			}
		};
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(back);
		tbm.add(forward);
		tbm.add(stop);
		tbm.add(refresh);
	}
	
	public void setFocus() {
		address.setFocus();
	}
}
