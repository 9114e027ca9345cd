/*
 * Holds the text of one selected log event and flags whether that text is XML. setFromSelection
 * reads the event from the first selected LoggingEventRef. If nothing is selected or the event has
 * been reclaimed, the document becomes empty and is marked XML. DebugProcessor messages that carry
 * a location line lose their first two lines and are marked XML; all other messages are shown
 * whole and marked not XML. getLocationString is also used by the event queue's appender.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.viewers.IStructuredSelection;

public class LogMessageXMLDocument extends AbstractLogMessageDocument {
    /**
     * Returns the text between the first and second newline, or null if either newline is missing.
     * For "a\nb\nc", start is 2 and end is 3, giving "b".
     */
    public static String getLocationString(String msg) {
        String ret = null;
        int start = msg.indexOf('\n') + 1;
        if (start == 0)
            return ret;
        
        int end = msg.indexOf('\n', start);
        if (end >= start)
            ret =  msg.substring(start, end);
            
        return ret;
    }
    
    private boolean isXML = true;

    void setFromSelection(IStructuredSelection selection) {
        Object obj = selection.getFirstElement();
        LoggingEventRef ler = (LoggingEventRef) obj;
        LoggingEvent le = ler == null ? null : ler.getEvent();
        
        // The flag stays false unless the message turns out to be a DebugProcessor message with a
        // location line.
        isXML = false;
        
        if (le == null) {
            isXML = true;
            set("");
        } else {
            String msg = le == null ? "" : le.getRenderedMessage();
            String logger = le == null ? "" : le.getLoggerName();
            
            if ("org.vallador.oxf.processor.DebugProcessor".equals(logger)) {
                String strLoc = getLocationString(msg);
                if (strLoc != null) {
                    int strLocLen = strLoc.length();
                    int strLocIndex = msg.indexOf('\n') + 1;
                    
                    // Cuts off the first line and the location line but keeps the newline that
                    // ended the location line: "a\nb\nc" becomes "\nc".
                    msg = msg.substring(strLocIndex + strLocLen);
                    isXML = true;
                }
            }
            
            set(msg);
        }
    }
    
    public boolean isXML() {
        return isXML;
    }
    
}
