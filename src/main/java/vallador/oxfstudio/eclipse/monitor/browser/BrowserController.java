/*
 * Relays the location and progress events of each Browser it wraps to listeners held in static
 * lists shared by every controller, so one registration hears all browsers. The constructor hooks
 * the controller into its browser; refresh tells the refresh listeners first and then reloads.
 * Each dispatch copies its list to an array before looping, so a listener may add or remove
 * listeners during a callback without disturbing the loop.
 */
package vallador.oxfstudio.eclipse.monitor.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;

/**
 * Hands the requests of every browser it controls on to listeners kept in static lists, so that
 * views can listen before any browser exists.
 */
public class BrowserController implements LocationListener, ProgressListener {
	/**
	 * Synchronized lists let views register and unregister from any thread; the three lists are
	 * shared by all controllers.
	 */
	private static final List locationListeners = Collections.synchronizedList(new ArrayList());
	private static final List progressListeners = Collections.synchronizedList(new ArrayList());
	private static final List refreshListeners = Collections.synchronizedList(new ArrayList());
	
	/**
	 * The browser that refresh reloads; events from it arrive through the listener methods below.
	 */
	private final Browser browser;
	
	public BrowserController(Browser b) {
		browser = b;
		b.addLocationListener(this);
		b.addProgressListener(this);
	}
	
	public static void addLocationListener(LocationListener l) {
		locationListeners.add(l);
	}
	
	public static void removeLocationListener(LocationListener l) {
		locationListeners.remove(l);
	}
	
	public static void addProgressListener(ProgressListener l) {
		progressListeners.add(l);
	}
	
	public static void removeProgressListener(ProgressListener l) {
		progressListeners.remove(l);
	}
	
	public static void addRefreshListener(BrowserRefreshListener l) {
		refreshListeners.add(l);
	}
	
	public static void removeRefreshListener(BrowserRefreshListener l) {
		refreshListeners.remove(l);
	}
	
	/**
	 * Tells the refresh listeners, then reloads the page.
	 */
	public void refresh() {
		// Copied to an array so a listener removing itself in aboutToRefresh does not disturb this
		// loop.
		Object[] ls = refreshListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((BrowserRefreshListener) ls[i]).aboutToRefresh(this);
		// Reloads only after every listener has run, so they see the state before the reload's
		// events begin.
		browser.refresh();
	}
	
	// LocationListener methods
	public void changing(LocationEvent e) {
		// Location events of every controlled browser reach the same listeners; the event's widget
		// tells which browser sent it.
		Object[] ls = locationListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((LocationListener) ls[i]).changing(e);
	}
	
	public void changed(LocationEvent e) {
		Object[] ls = locationListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((LocationListener) ls[i]).changed(e);
	}
	
	// ProgressListener methods
	public void changed(ProgressEvent e) {
		// Progress listeners hear every controlled browser, in the order they were added.
		Object[] ls = progressListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((ProgressListener) ls[i]).changed(e);
	}
	
	public void completed(ProgressEvent e) {
		Object[] ls = progressListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((ProgressListener) ls[i]).completed(e);
	}
}
