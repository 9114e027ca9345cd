package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;

import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * EventSorter provides sorting of logging events that are columns in a table
 * or viewer in arbitrary order, ascending or descending.
 */
class EventSorter extends ViewerSorter {
   private static final String PRIORITY_KEY = "priorities";
   private static final String DIRECTION_KEY = "direction";
   
   private static final List DEFAULT_PRIORITIES;
   private static final List DEFAULT_DIRECTIONS;
   
   /**
    * Multiplying a column comparison by one of these keeps the order (1) or reverses it (-1).
    */
   static final Integer ASCENDING  = Integer.valueOf(1);
   static final Integer DESCENDING = Integer.valueOf(-1);
   static {
     // The default ranking is plain column order with every column ascending.
     int size = EventColumn.getColumnCount();
     ArrayList priorityList = new ArrayList(size);
     ArrayList dirList      = new ArrayList(size);
     for (int i = 0; i < size; i++) {
        EventColumn dc = EventColumn.getColumn(i);
        priorityList.add(dc);
        dirList.add(ASCENDING);
     }
     DEFAULT_PRIORITIES = Collections.unmodifiableList(priorityList);
     DEFAULT_DIRECTIONS = Collections.unmodifiableList(dirList);
   }
   
   private EventColumn[] priorities;
   private int[] directions;
   
   /**
    * Create new instance.
    */
   public EventSorter() {
      resetState();
   }
   
   /**
    * Compare two logging events by comparing priority values. If
    * the events have an equal priority, compare with the next
    * priority.
    * @param lhs  left logging event
    * @param rhs  right logging event
    * @param depth index of priority to compare
    * @return result of comparison
    */
   private int compare(LoggingEvent lhs, LoggingEvent rhs, int depth) {
      if (depth >= priorities.length) {
	     return 0;
      }
      EventColumn dc = priorities[depth];
      // directions is indexed by a column's default position, not by its current rank, so this
      // lookup is needed before reading the direction.
      int columnIndex = DEFAULT_PRIORITIES.indexOf(dc);
      int result = dc.compare(lhs, rhs);
      // Ties fall through to the next column in rank order; once every column ties, the depth
      // check returns 0. Example: priorities [A, B], A ties, B gives -1 and B is DESCENDING, so
      // the result is -1 * -1 = 1.
      int ret = result == 0 ? compare(lhs, rhs, depth + 1) : (result * directions[columnIndex]);
      return ret;
   }
   
   /**
    * Sets the order of the top priority to ascending.
    */
   void setTopPriorityAscending() {
      int index = DEFAULT_PRIORITIES.indexOf(priorities[0]);
      directions[index] = ASCENDING;
   }
   
   /**
    * Sets the order of the top priority to descending.
    */
   void setTopPriorityDescending() {
      int index = DEFAULT_PRIORITIES.indexOf(priorities[0]);
      directions[index] = DESCENDING;
   }
   
   /**
    * Sets the top priority to the specified column. If the column is not a
    * current priority, then reset sorter to default.
    * @param priority column to be top priority.
    */
   void setTopPriority(EventColumn priority) {
      int index = -1;
      for (int i = 0; i < priorities.length; i++) {
	     if (priorities[i] == priority) {
	        index = i;
         }
      }
      // A column not in the current ranking restores the default order and directions.
      if (index == -1) {
	     resetState();
      } else {
	     // Shifts the columns ranked above the chosen one down by one, keeping the rest in order.
	     // Example: [A, B, C, D] with C becomes [C, A, B, D].
	     for (int i = index; i > 0; i--) {
            priorities[i] = priorities[i - 1];
         }
         priorities[0] = priority;
         int colIndex = DEFAULT_PRIORITIES.indexOf(priority);
         Integer dir = (Integer) DEFAULT_DIRECTIONS.get(colIndex);
         // A column that becomes top priority again goes back to its default direction, which is
         // ascending.
         directions[colIndex] = dir;
      }
   }
   
   /**
    * Reverses direction of top priority.
    */
   void reverseTopPriorityDirection() {
      int index = DEFAULT_PRIORITIES.indexOf(priorities[0]);
      if (directions[index] == ASCENDING.intValue()) {
	     directions[index] = DESCENDING;
      } else {
	     directions[index] = ASCENDING;
      }
   }
   
   /**
    * Gets the current direction of the current top priority.
    * @return -1 if currently descending, 1 if currently ascending.
    */
   int getTopPriorityDirection() {
      int colIndex = DEFAULT_PRIORITIES.indexOf(priorities[0]);
      return directions[colIndex];
   }
   
   /**
    * Gets the current sort column.
    * @return current sort column.
    */
   EventColumn getTopPriority() {
      return priorities[0];
   }
   
   /**
    * Resets sorter to default.
    */
   void resetState() {
      priorities = new EventColumn[DEFAULT_PRIORITIES.size()];
      DEFAULT_PRIORITIES.toArray(priorities);
      directions = new int[DEFAULT_DIRECTIONS.size()];
      for (int i = 0; i < directions.length; i++) {
	     Integer dir = (Integer) DEFAULT_DIRECTIONS.get(i);
	     directions[i] = dir.intValue();
      }
   }
   
   /* (non-Javadoc)
    * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
    */
   public int compare(Viewer viewer, Object lhs, Object rhs) {
      LoggingEvent lhsItem = ((LoggingEventRef) lhs).getEvent();
      LoggingEvent rhsItem = ((LoggingEventRef) rhs).getEvent();
      int ret;
      // Null events sort before non-null ones, and two nulls compare equal.
      if (lhsItem == null) {
         ret = rhsItem == null ? 0 : -1;
      } else if (rhsItem == null) {
         ret = lhsItem == null ? 0 : 1;
      } else {
         ret = compare(lhsItem, rhsItem, 0);
      }
      return ret;
   }
   
   /**
    * Saves current state to a dialog settings object.
    * @param settings target dialog settings object, may be null
    */
   public void saveState(IDialogSettings settings) {
      if (settings != null) {
	     // Each rank is saved as the column's default index, and restoreState maps these indices
	     // back to columns.
	     String[] strPriorities = new String[priorities.length];
	     for (int i = 0; i < priorities.length; i++) {
	        int colIndex = DEFAULT_PRIORITIES.indexOf(priorities[i]);
            strPriorities[i] = Integer.toString(colIndex);
	     }
	     settings.put(PRIORITY_KEY, strPriorities);
	     // Directions are saved in default column order as "1" or "-1".
	     String[] strDirections = new String[directions.length];
	     for (int i = 0; i < directions.length; i++) {
	        strDirections[i] = Integer.toString(directions[i]);
	     }
	     settings.put(DIRECTION_KEY, strDirections);
      }
   }
   
   /**
    * Restore state from dialog settings.
    * @param settings source dialog settings, may be null.
    */
   public void restoreState(IDialogSettings settings) {
      if (settings != null) {
	     String[] strPriorities = settings.getArray(PRIORITY_KEY);
	     if (strPriorities != null) {
            for (int i = 0; i < strPriorities.length && i < priorities.length; i++) {
	           int colIndex = Integer.parseInt(strPriorities[i]);
	           // Indices at or beyond the column count are skipped, so that rank keeps its current
	           // column.
	           if (colIndex < priorities.length) {
                  priorities[i] = (EventColumn) DEFAULT_PRIORITIES.get(colIndex);
               }
            }
	     }
	     String[] strDirection = settings.getArray(DIRECTION_KEY);
	     if (strDirection != null) {
	        for (int i = 0; i < strDirection.length && i < directions.length; i++) {
	           int dir = Integer.parseInt(strDirection[i]);
	           // Any saved value other than -1 is read as ascending.
	           directions[i] = dir == DESCENDING.intValue() ? DESCENDING.intValue() : ASCENDING.intValue();
            }
         }
      }
   }
}
