/*
 * Collects log4j events from the "org.vallador" logger into one static queue and serves them to
 * table viewers. The first viewer passed to inputChanged attaches the queue appender, sets the
 * logger to ALL, runs the resource visitor and registers the browser listeners. Disposing the last
 * viewer detaches these and empties the queue. While viewers exist, a Refresh task reruns on the
 * display every 500 ms and refreshes them only when the queue's modification count has changed.
 * Events are held through soft references, and the queue prunes reclaimed entries from its head
 * before most operations.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.monitor.browser.BrowserController;
import vallador.oxfstudio.eclipse.monitor.browser.BrowserRefreshListener;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LogMessageXMLDocument;
import vallador.oxfstudio.eclipse.monitor.log4j.editors.LoggingEventRef;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class EventContentProvider implements IStructuredContentProvider {
    /**
     * Timer task that reschedules itself while any viewer is registered. Comparing the list's
     * modCount with lastMod skips refreshes when nothing was added, removed or cleared since the
     * last run.
     */
    private static class Refresh implements Runnable {
        private int lastMod;
         
        Refresh() {
        }
        
        public void run() {
            // Holding the synchronized list's own lock keeps the size check and the indexed loop
            // consistent while other threads add or remove viewers.
            synchronized(viewers) {
                Display disp = Display.getDefault();
                
                if (viewers.size() > 0) {
                    // Reading the count does not prune reclaimed refs, so a check by itself never
                    // changes the count.
                    int currentMod = eventQueue.getModCount();
                    
                    if (currentMod != lastMod) {
                        lastMod = currentMod;
                        
                        for (int i = 0; i < viewers.size(); i++) {
                            Viewer v = (Viewer) viewers.get(i);
                            Control c = v.getControl();
                            
                            // Only viewers whose control exists and belongs to the current display
                            // are refreshed.
                            if (c != null && c.getDisplay() == disp)
                                v.refresh();
                        }
                    }
                
                    disp.timerExec(REFRESH_RATE, this);
                } else {
                    // Clearing the key lets the next inputChanged post a new Refresh, since the
                    // loop stops here.
                    disp.setData(REFRESH_KEY, null);
                }
            }
        }
    }
    
    /**
     * Viewers fed by every instance of this provider; the static initializer creates it as a
     * synchronized list.
     */
    private static final List viewers;
    
    
    /**
     * Clears the queue at most once per browser load when clearOnBrowserRequest is set. The
     * downloading flag marks a load in progress, so repeated location or progress callbacks during
     * one load clear only once.
     */
    private static class BrowserListener implements BrowserRefreshListener,
        LocationListener, ProgressListener {
        
        private boolean downloading;
        
        BrowserListener() {
        }
     
        // LocationListener methods
        public void changing(LocationEvent e) {
            // Locks the queue so a clear cannot interleave with the appender adding an event.
            synchronized (eventQueue) {
                if (!downloading) {
                    downloading = true;
                    if (clearOnBrowserRequest)
                        eventQueue.clear();
                }
            }
        }
    
        public void changed(LocationEvent e) {
            synchronized (eventQueue) {
                downloading = false;
            }
        }
        
        // Progresslistener methods
        public void changed(ProgressEvent e) {
            synchronized (eventQueue) {
                // A progress update with current not equal to total, arriving while idle, is
                // treated as the start of a load.
                if (!downloading)
                    if (e.current != e.total)
                        changing(null);
            }
        }
    
        public void completed(ProgressEvent e) {
            synchronized (eventQueue) {
                // A completed progress with current equal to total ends the load, the same as a
                // finished location change.
                if (downloading)
                    if (e.current == e.total)
                        changed((LocationEvent)null);
            }
        }
        
        // Refresh listener methods
        public void aboutToRefresh(BrowserController bc) {
            // A browser refresh counts as a new load and may clear the queue.
            changing(null);
        }
    }
    
    /**
     * Exposes LinkedList's protected modCount so Refresh can detect changes. The count rises on
     * every structural add, remove or clear.
     */
    private static class AccessibleLinkedList extends LinkedList {
        private static final long serialVersionUID = 3977861761187918641L;

        AccessibleLinkedList() {}
        int getModCount() { return modCount; }
    }
    
    /**
     * List whose methods, except clear and getModCount, first drop reclaimed entries from the head
     * and then delegate to the inner list.
     */
    private static final class EventQueue implements List {
        EventQueue() {}
        
        private final AccessibleLinkedList list = new AccessibleLinkedList();
        
        /**
         * Stops at the first ref whose event still exists, so reclaimed refs behind a live one
         * stay. For example, [gone, gone, live, gone] becomes [live, gone]. Each removal raises
         * the modCount.
         */
        private void clearRefs() {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                LoggingEventRef ler = (LoggingEventRef) iter.next();
                if (ler.getEvent() != null)
                    break;
                
                iter.remove();
            }
        }
        
        int getModCount() {
            return list.getModCount();
        }
        
        // List methods
        
        // Modifying
        // Those must clear references, then modify queue
        public void add(int index, Object element) {
            clearRefs();
            list.add(index, element);
        }
        
        public boolean add(Object o) {
            clearRefs();
            return list.add(o);
        }
        
        public boolean addAll(Collection collection) {
            clearRefs();
            return list.addAll(collection);
        }

        public boolean addAll(int index, Collection collection) {
            clearRefs();
            return list.addAll(index, collection);
        }

        public void addFirst(Object o) {
            clearRefs();
            list.addFirst(o);
        }

        public void addLast(Object o) {
            clearRefs();
            list.addLast(o);
        }

        /**
         * Returns a copy of the inner list rather than an EventQueue.
         */
        public Object clone() {
            clearRefs();
            return list.clone();
        }

        public Object remove(int index) {
            clearRefs();
            return list.remove(index);
        }

        public boolean remove(Object o) {
            clearRefs();
            return list.remove(o);
        }

        public Object removeFirst() {
            clearRefs();
            return list.removeFirst();
        }

        public Object removeLast() {
            clearRefs();
            return list.removeLast();
        }

        public Object set(int index, Object element) {
            clearRefs();
            return list.set(index, element);
        }
        
        /**
         * Skips pruning, since every entry is removed anyway.
         */
        public void clear() {
            list.clear();
        }
        
        // Readers
        // Those must clear references first too, as they duplicate
        // data which could otherwise be scrubbed
        
        public boolean contains(Object o) {
            clearRefs();
            return list.contains(o);
        }

        public Object get(int index) {
            clearRefs();
            return list.get(index);
        }

        public Object getFirst() {
            clearRefs();
            return list.getFirst();
        }

        public Object getLast() {
            clearRefs();
            return list.getLast();
        }

        public int indexOf(Object o) {
            clearRefs();
            return list.indexOf(o);
        }

        public int lastIndexOf(Object o) {
            clearRefs();
            return list.lastIndexOf(o);
        }

        public int size() {
            clearRefs();
            return list.size();
        }

        public Object[] toArray() {
            clearRefs();
            return list.toArray();
        }

        public Object[] toArray(Object[] array) {
            clearRefs();
            return list.toArray(array);
        }
        
        /**
         * The iterator is backed by the inner list, so removals through it bypass the pruning
         * step.
         */
        public Iterator iterator() {
            clearRefs();
            return list.iterator();
        }
        
        public boolean equals(Object o) {
            clearRefs();
            return list.equals(o);
        }
        
        public int hashCode() {
            clearRefs();
            return list.hashCode();
        }
        
        public ListIterator listIterator() {
            clearRefs();
            return list.listIterator();
        }
        
        public ListIterator listIterator(int index) {
            clearRefs();
            return list.listIterator(index);
        }
        
        public List subList(int fromIndex, int toIndex) {
            clearRefs();
            return list.subList(fromIndex, toIndex);
        }
        
        public boolean containsAll(Collection collection) {
            clearRefs();
            return list.containsAll(collection);
        }
        
        public boolean isEmpty() {
            clearRefs();
            return list.isEmpty();
        }
        
        public boolean removeAll(Collection collection) {
            clearRefs();
            return list.removeAll(collection);
        }

        public boolean retainAll(Collection collection) {
            clearRefs();
            return list.retainAll(collection);
        }
        
        public String toString() {
            clearRefs();
            return list.toString();
        }
    }

    /**
     * Adds each event to the queue under a sequential ID. For DebugProcessor messages it also
     * parses the location line into pipeline resource, folder, line and column properties.
     */
    private static class QueueAppender extends AppenderSkeleton {
        private static final Pattern csvPattern = Pattern.compile("[^,]+");
        private static final Pattern intPattern = Pattern.compile("[0-9]+");
        
        private int nextEventID;
        
        QueueAppender() {
            setName("Queue appender for oxf monitoring");
        }
    
        protected void append(LoggingEvent event) {
            synchronized (eventQueue) {
                // IDs run 0, 1, 2 and so on in arrival order; clearing the queue does not reset
                // the counter.
                String sid = Integer.toString(nextEventID++);
                event.setProperty(EventColumn.ID_KEY, sid);
                
                LoggingEventRef prevRef;
                // size() prunes reclaimed head entries first, so getLast returns the newest
                // remaining ref, or null is used when the queue is empty.
                prevRef = (eventQueue.size() == 0) ? null : 
                    (LoggingEventRef) eventQueue.getLast();
                // Links the previous ref to the new event, so the previous ref's next field holds
                // it strongly.
                if (prevRef != null)
                    prevRef.setNext(event);
                
                LoggingEventRef ler = new LoggingEventRef(event);
                eventQueue.add(ler);
                
                String loggerName = event.getLoggerName();
                
                if ("org.vallador.oxf.processor.DebugProcessor".equals(loggerName)) {
                    String msg = event.getRenderedMessage();
                    String strLoc = LogMessageXMLDocument.getLocationString(msg);
                    
                    if (strLoc != null) {
                        // Each match is a run of non-comma characters. The first run is taken as
                        // the resource URL, and the second run marks where line and column parsing
                        // starts.
                        Matcher csvMatcher = csvPattern.matcher(strLoc);
                        if (csvMatcher.find()) {
                            String resURL = csvMatcher.group();
                            
                            // For "file:/a/b.xpl", the last '/' gives 8 and the ':' gives 5, so
                            // idxRes is 8. The resource becomes "b.xpl" and the folder becomes
                            // "/a/". With neither '/' nor ':' present, both come out empty.
                            int idxRes = resURL.lastIndexOf('/') + 1;
                            int idxPath = resURL.indexOf(':') + 1;
                            idxRes = Math.max(idxRes, idxPath);
                            
                            String res = idxRes > 0 ? resURL.substring(idxRes) : "";
                            event.setProperty(EventColumn.PIPELINE_RESOURCE_KEY, res);
                            
                            String folder;
                            if (idxPath > 0) {
                                if (idxRes > 0)
                                    folder = resURL.substring(idxPath, idxRes);
                                else
                                    folder = resURL.substring(idxPath);
                            } else
                                folder = "";
                            event.setProperty(EventColumn.PIPELINE_FOLDER_KEY, folder);
                            
                            if (csvMatcher.find()) {
                                int idxLineNCol = csvMatcher.start();
                                String lineNcol = strLoc.substring(idxLineNCol);
                                Matcher intMatcher = intPattern.matcher(lineNcol);
                                if (intMatcher.find()) {
                                    String line = intMatcher.group();
                                    event.setProperty(EventColumn.PIPELINE_LINE_KEY,
                                                      line);
                                    if (intMatcher.find()) {
                                        String col = intMatcher.group();
                                        event.setProperty(EventColumn.PIPELINE_COL_KEY,
                                                      col);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    
        public void close() {
        }
    
        public boolean requiresLayout() {
            return false;
        }
    }

    // Static vars
    private static final Log4jConfigVisitor resourceVisitor =
        new Log4jConfigVisitor();
    private static final EventQueue eventQueue = new EventQueue();
    private static final BrowserListener browserListener = new BrowserListener();
    /**
     * Delay in milliseconds between Refresh runs, passed to timerExec.
     */
    private static final int REFRESH_RATE = 500;
    private static final String LOGGER_ID = "org.vallador";
    /**
     * Display data key that marks a Refresh loop as already scheduled.
     */
    private static final String REFRESH_KEY = "orbbeon.eventview.refresh";
    private static final Refresh refresh = new Refresh();
    private static final QueueAppender queueAppender = new QueueAppender();
        /**
         * Shared by every instance, so changing it affects clearing for all viewers.
         */
        private static boolean clearOnBrowserRequest = true;
    
        static void setClearOnBrowserRequest(boolean enabled) {
            clearOnBrowserRequest = enabled;
        }

        /**
         * Used for the resource visitor walk and its change listener registration.
         */
        private final IWorkspace workSpace = ResourcesPlugin.getWorkspace();
        
    /**
     * Viewer this instance feeds; it stays null until inputChanged supplies one.
     */
    private Viewer viewer;
    
    static {
        ArrayList lst = new ArrayList();
        viewers = Collections.synchronizedList(lst);
    }
    
    /**
     * Empties the shared queue for every viewer but refreshes only this instance's viewer, so
     * inputChanged must have supplied a viewer first.
     */
    void clear() {
        synchronized (eventQueue) {
            eventQueue.clear();
            viewer.refresh();
        }
    }
    
    /**
     * Copies the refs into an array under the queue lock and ignores the input element. Refs whose
     * events vanished after the head prune stay in the array and render as blank rows.
     */
    public Object[] getElements(Object element) {
        synchronized (eventQueue) {
            int size = eventQueue.size();
            ArrayList temp = new ArrayList(size);
            Iterator iter = eventQueue.iterator();
            while (iter.hasNext()) {
                LoggingEventRef ler = (LoggingEventRef) iter.next();
                temp.add(ler);
            }
            LoggingEventRef ret[] = new LoggingEventRef[temp.size()];
            temp.toArray(ret);
            return ret;
        }
    }
    
    /**
     * When the last viewer goes, the appender and listeners are detached and all events dropped.
     * The "org.vallador" logger keeps the ALL level set in inputChanged.
     */
    public void dispose() {
        if (viewer != null)
            viewers.remove(viewer);
        // A viewer still registered by another instance keeps the logger appender and listeners
        // attached.
        if (viewers.size() == 0) {
            workSpace.removeResourceChangeListener(resourceVisitor);
            eventQueue.clear();
            Logger l = LogManager.getLogger(LOGGER_ID);
            l.removeAppender(queueAppender);
            BrowserController.removeLocationListener(browserListener);
            BrowserController.removeRefreshListener(browserListener);
            BrowserController.removeProgressListener(browserListener);
        }
    }
    
    /**
     * Handles three cases. When the first viewer arrives, the shared logging and listeners are set
     * up. When the only remaining viewer leaves, dispose releases them. Otherwise this instance's
     * old viewer is just taken out of the list before the new one is recorded.
     */
    public void inputChanged(Viewer newViewer, Object oldInput,
            Object newInput) {
        if ((viewers.size() == 0) && (newViewer != null)) {
            
            Logger l = LogManager.getLogger(LOGGER_ID);
            l.setLevel(Level.ALL);
            l.addAppender(queueAppender);
        
            IWorkspaceRoot root = workSpace.getRoot();
            try {
                // Walks the workspace with the resource visitor, then registers the same object to
                // be told of later resource changes. A CoreException is logged and setup
                // continues.
                root.accept(resourceVisitor, IResource.NONE);
            } catch (CoreException e) {
                OXFAppPlugin.log(e, null);
            }
            
            workSpace.addResourceChangeListener(resourceVisitor);
            BrowserController.addLocationListener(browserListener);
            BrowserController.addRefreshListener(browserListener);
            BrowserController.addProgressListener(browserListener);
        } else if ((viewers.size() == 1) && (newViewer == null))
            dispose();
        else if (viewer != null)
            viewers.remove(viewer);
        viewer = newViewer;
        if (viewer != null) {
            viewers.add(viewer);
            Display d = Display.getDefault();
            
            // Posts a Refresh only if none is recorded on the display, so one loop serves all
            // viewers.
            if (d.getData(REFRESH_KEY) == null) {
                d.setData(REFRESH_KEY, refresh);
                d.asyncExec(refresh);
            }
        }
    }
}
