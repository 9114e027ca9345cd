/*
 * Supplies table cell text and icons for queued log events, delegating each cell to the
 * EventColumn attached to that table column. A ref whose event has been reclaimed shows empty text
 * and no icon, so a pruned-late entry appears as a blank row.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;

import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Each column's text and icon come from the EventColumn stored on that table column under
 * EventView.EVENTCOLUMN_KEY.
 */
class EventLabelProvider extends LabelProvider implements
        ITableLabelProvider {
    private final Table table;
    
    EventLabelProvider(Table table) {
        this.table = table;
    }

    private EventColumn getEventColumn(int i) {
        // Index i is the column's position in the table as passed by the viewer.
        TableColumn tc = table.getColumn(i);
        EventColumn ret =
            (EventColumn) tc.getData(EventView.EVENTCOLUMN_KEY);
        return ret;
        
    }
    
    public String getColumnText(Object obj, int index) {
        // A null element or a reclaimed event yields an empty string rather than an exception.
        LoggingEvent le = obj == null ? null : ((LoggingEventRef)obj).getEvent();
        
        String ret;
        
        if (le == null)
            ret = "";
        else  {
            EventColumn ec = getEventColumn(index);
            
            ret = ec.getText(le);
        }
        return ret;
    }

    public Image getColumnImage(Object obj, int index) {
        // Unlike getColumnText, this requires a non-null element; the column is looked up before
        // the event is checked.
        EventColumn ec = getEventColumn(index);
        LoggingEvent le = ((LoggingEventRef)obj).getEvent();
        
        Image ret = le == null ? null : ec.getIcon(le);
        return ret;
	}
}
