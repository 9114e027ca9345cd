/*
 * Adds a retargetable content-assist item to the Edit menu when the contributor is initialized,
 * and points it at the active editor's content-assist action whenever the editor changes. The
 * superclass menu contribution is held back until an XMLEditor first becomes active, which sets
 * initialized for good. Disposal retargets the item to no editor before the superclass cleans up.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;

/**
 * Contributes the content assist action to the edit menu of the XMLEditor.
 */
public class XMLEditorActionContributor extends TextEditorActionContributor {
	/**
	 * Supplies the label, tooltip, image and description keys under RES_PREFIX; JFace reads the
	 * text after @ in the label as the accelerator and & as the mnemonic.
	 */
	private static class Bundle extends ListResourceBundle {
		Bundle() {
		}
		
		protected Object[][] getContents() {
			return new Object[][] {
			
										{RES_PREFIX+"label", "Content &Assist@Ctrl+Space"},
										{RES_PREFIX+"tooltip", "Content Assist"},
										{RES_PREFIX+"image", ""},
										{RES_PREFIX+"description", "Content Assist"}
									};
		}
	};
	
	public static final ResourceBundle BUNDLE= new Bundle();
	
	/**
	 * A compile-time constant, so Bundle can use it even though it is declared after BUNDLE.
	 */
	public static final String RES_PREFIX= "ContentAssistProposal.";
	
	private final RetargetTextEditorAction contentAssistAction= new RetargetTextEditorAction(BUNDLE, RES_PREFIX);

	private boolean initialized;

	/**
	 * A part that is not a text editor, or null, yields a null action, leaving the menu item with
	 * no handler.
	 */
	private void doSetActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
		
		ITextEditor edtr= (part instanceof ITextEditor ? (ITextEditor)part : null);
		IAction act= getAction(edtr, ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);

		contentAssistAction.setAction(act);
		
		// Only the first XMLEditor activation contributes the menu; later activations just
		// retarget.
		if((part instanceof XMLEditor) && !initialized) {
			initializeActions((XMLEditor)part);
			
			// Contribute the menu once the actions are initialized
			IActionBars bars= getActionBars();
			
			IMenuManager mnuMgr= bars.getMenuManager();
			
			contributeToMenu(mnuMgr);
		}
	}
	
	protected void initializeActions(XMLEditor editor) {
		initialized= true;
	}

	/**
	 * A call made before initialized is set contributes nothing.
	 */
	public void contributeToMenu(IMenuManager mnuMgr) {
		if(initialized)
			super.contributeToMenu(mnuMgr);
	}	

	public void contributeToToolBar(IToolBarManager tbMgr) {
		super.contributeToToolBar(tbMgr);
	}
	public void dispose() {
		doSetActiveEditor(null);
		super.dispose();
	}
	
	/**
	 * The separator and item go at the end of the Edit menu, and only when that menu is found.
	 */
	public void init(IActionBars bars) {
		super.init(bars);
		
		IMenuManager mnuMgr= bars.getMenuManager();
		
		IMenuManager editMnu= mnuMgr.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
		
		if(editMnu != null) {
			editMnu.add(new Separator());
			editMnu.add(contentAssistAction);
		}	
	}
	
	public void setActiveEditor(IEditorPart part) {
		doSetActiveEditor(part);
	}

}
