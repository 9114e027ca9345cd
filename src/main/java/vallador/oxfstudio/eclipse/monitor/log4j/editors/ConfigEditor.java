package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.xml.editor.XMLEditor;

/**
 * The Eclipse editor for the Log4J configuration file, backed by the
 * ConfigDocumentProvider.
 * 
 * @see vallador.oxfstudio.eclipse.xml.editor.XMLEditor
 */

public class ConfigEditor 
	extends XMLEditor
{
	
	public ConfigEditor()
    {
		// The first editor may cause the provider to be built through the registry.
		super(ConfigDocumentProvider.instance());
	}
	
}
