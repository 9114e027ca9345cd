/*
 * Action bar contributor for MultiPageXMLEditor. It adds, after each of the superclass's
 * contributions, the matching contributions of one XMLEditorActionContributor, and tells that
 * helper which page is active.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class MultiPageXMLEditorContributor
	extends MultiPageEditorActionBarContributor
{

	private IEditorPart activeEditorPage;
	/**
	 * One helper lasts as long as the contributor and serves every page.
	 */
	private final XMLEditorActionContributor xmlActionContrib = new XMLEditorActionContributor();

	public void setActivePage(IEditorPart prt) {
		// Only a change of page reaches the helper, so reselecting the same page does not call
		// setActiveEditor again.
		if (activeEditorPage != prt) {
			this.activeEditorPage = prt;
			xmlActionContrib.setActiveEditor(activeEditorPage);
		}
	}

	public void contributeToCoolBar(ICoolBarManager coolBarManager) {
		super.contributeToCoolBar(coolBarManager);
		xmlActionContrib.contributeToCoolBar(coolBarManager);
	}

	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);
		xmlActionContrib.contributeToMenu(menuManager);
	}

	public void contributeToStatusLine(IStatusLineManager stsLnMgr) {
		super.contributeToStatusLine(stsLnMgr);
		xmlActionContrib.contributeToStatusLine(stsLnMgr);
	}

	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
		xmlActionContrib.contributeToToolBar(toolBarManager);
	}

	public void init(IActionBars bars, IWorkbenchPage page) {
		super.init(bars, page);
		// The helper gets the same action bars and page, so its contributions land in this
		// editor's bars.
		xmlActionContrib.init(bars, page);
	}
}
