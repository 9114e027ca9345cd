/*
 * Configures the XML viewer for log messages: it hands the shared log-message document provider
 * and false to the base configuration, and it returns null so the viewer gets no reconciler.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import vallador.oxfstudio.eclipse.xml.editor.XMLConfiguration;

import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.ISourceViewer;

class LogMessageXMLConfiguration extends XMLConfiguration {
    LogMessageXMLConfiguration() {
        super(LogMessageXMLDocumentProvider.instance(), false);
    }
    
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        return null;
    }
}
