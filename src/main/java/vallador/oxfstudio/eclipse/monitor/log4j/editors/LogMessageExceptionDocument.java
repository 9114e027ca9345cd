/*
 * Shows the throwable text of the first selected logging event, one line per string element. An
 * empty selection, or an event without a throwable, leaves the document empty.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.viewers.IStructuredSelection;

class LogMessageExceptionDocument 
    extends AbstractLogMessageDocument
{
   
    private final StringBuffer sbuf = new StringBuffer();
    
    void setFromSelection(IStructuredSelection ss)
    {
        LoggingEventRef ler = (LoggingEventRef)ss.getFirstElement();
        LoggingEvent le = ler == null ? null : ler.getEvent();
        String[] sa = le == null ? null : le.getThrowableStrRep();
        // Clear the document information.
        set("");
        int size = sa == null ? 0 : sa.length;
        for (int i = 0; i < size; i++) {
            sbuf.append(sa[i]);
            sbuf.append("\n");
        }
        String s = sbuf.toString();
        set(s);
        // The shared buffer is reset after each fill, so the next selection starts empty instead
        // of appending to old lines.
        sbuf.setLength(0);
    }

}
