/*
 * Wraps a logging event in a soft reference, so the garbage collector may reclaim the event under
 * memory pressure, after which getEvent returns null. setNext stores the following event with an
 * ordinary reference.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import java.lang.ref.SoftReference;

import org.apache.log4j.spi.LoggingEvent;

public class LoggingEventRef {
    private LoggingEvent next;
    final SoftReference eventRef;
    
    public LoggingEventRef(LoggingEvent le) {
        eventRef = new SoftReference(le);
    }
    
    public void setNext(LoggingEvent le) {
        next = le;
    }

    public LoggingEvent getEvent() {
        LoggingEvent ret = (LoggingEvent) eventRef.get();
        return ret;
    }
    
    public String toString() {
        return next + " " + eventRef;
    }
}
