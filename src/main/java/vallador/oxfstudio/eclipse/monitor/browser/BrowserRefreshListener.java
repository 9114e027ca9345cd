package vallador.oxfstudio.eclipse.monitor.browser;

/**
 * Told by a BrowserController just before its browser reloads the current page.
 */
public interface BrowserRefreshListener {
	void aboutToRefresh(BrowserController bc);
}
