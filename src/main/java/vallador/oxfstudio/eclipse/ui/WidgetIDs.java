/*
 * Holds a widget identifier constant; the private constructor prevents instantiation.
 */
package vallador.oxfstudio.eclipse.ui;

public class WidgetIDs {
	private WidgetIDs() {
	}
	
	public static final String NEW_PRJ_FROM_WAR_WAR_NAME_TEXT = "new-oxf-prj-from-war-text";
}
