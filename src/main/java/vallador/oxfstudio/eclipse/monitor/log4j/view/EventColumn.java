/*
 * Defines a fixed set of table columns for log4j logging events; each column is an anonymous
 * subclass that renders an event as text or an icon, orders two events, gives a numeric value and
 * offers its own filter choices. The static block builds every column once, during class
 * initialization. The private constructor appends each new column to a shared list, so
 * construction order sets each column's ordinal and its index for getColumn. Text columns sort
 * through a Collator on the same strings getText shows, while ID, TIME, LEVEL, PIPELINE_LINE and
 * JAVA_LINE compare numbers. The two static helpers parse numeric event properties for the ID and
 * pipeline line columns.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.LocationInfo;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Package-private and abstract; the only concrete columns are the anonymous subclasses created in
 * the static block below.
 */
abstract class EventColumn {

	// Event property keys
	static final String ID_KEY = "ID_KEY";
	/**
	 * Event property read by the REMOTE_ENDPOINT column; unlike the other keys it is private.
	 */
	private static final String REMOTE_ENDPOINT_KEY = "log4j.remoteSourceInfo";

	/**
	 * Event property names for pipeline location; the resource, folder and line keys are read by
	 * the matching PIPELINE_ columns below, and their values arrive as strings.
	 */
	static final String PIPELINE_RESOURCE_KEY = "PIPELINE_RESOURCE_KEY";
	static final String PIPELINE_FOLDER_KEY = "PIPELINE_FOLDER_KEY";
	static final String PIPELINE_LINE_KEY = "PIPELINE_LINE_KEY";
	static final String PIPELINE_COL_KEY = "PIPELINE_COL_KEY";

	// List of all EventColumns
	private static final ArrayList COLUMNS = new ArrayList();

	// All EventColumns
	static final EventColumn LOGGER;
	/**
	 * The order of these declarations is not the table order; ordinals follow construction order
	 * in the static block, which runs ID, LOGGER, TIME, LEVEL, MESSAGE and so on.
	 */
	static final EventColumn TIME;
	static final EventColumn LEVEL;
	static final EventColumn THREAD;
	static final EventColumn MESSAGE;
	static final EventColumn NDC;
	static final EventColumn THROWABLE;
	static final EventColumn METHOD;
	static final EventColumn CLASS;
	static final EventColumn JAVA_FILE;
	static final EventColumn JAVA_LINE;
	static final EventColumn ID;
	static final EventColumn REMOTE_ENDPOINT;
	static final EventColumn PIPELINE_RESOURCE;
	static final EventColumn PIPELINE_FOLDER;
	static final EventColumn PIPELINE_LINE;

	/**
	 * Shared value that getLong returns for columns with no numeric meaning, so all of those
	 * columns report 0.
	 */
	static final Long zeroL = new Long(0);

	/**
	 * Text looked up once from id through the plugin's resource strings; it is also what toString
	 * returns.
	 */
	final String header;
	final ColumnLayoutData layout; // Default table column layout
	final boolean hidden; // Whether hidden at startup
	/**
	 * Equals the column's index in COLUMNS, that is, the number of columns built before it.
	 */
	final Integer ordinal; // Order in table
	/**
	 * Resource key passed to the constructor and used to look up header.
	 */
	final String id;

	static {

		// ColumnWeightData(weight, minimum width, resizable): this column takes 4 shares of spare
		// width and is never narrower than 40 pixels.
		ColumnLayoutData idLayout = new ColumnWeightData(4, 40, true);
		// Built first, so its ordinal is 0 and getColumn(0) returns it.
		ID = new EventColumn("Events.column.id", idLayout, false) {
			public String getText(LoggingEvent event) {
				// Shows the property exactly as stored, even when it is not a number; only compare
				// and getLong parse it.
				String idStr = event.getProperty(ID_KEY);
				String ret = (idStr == null) ? "" : idStr;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				// Parsed as numbers, so "9" sorts before "10", the reverse of a string sort.
				int ret = EventColumn.compareLongProperty(lhs, rhs, ID_KEY);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				// May be null when the property is missing or not a number, unlike the text
				// columns, which return zeroL.
				Long ret = EventColumn.getLongProperty(le, ID_KEY);
				return ret;
			}

			public LogEventFilter[] getFilters() {
				// Six choices (NONE, GT, LT, EQ, REM, RENM), each bound to this column; every call
				// builds a new array and new filter objects.
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.id.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.id.gt", LogEventFilter.GT, this),
					new LogEventFilter("LogEventFilter.id.lt", LogEventFilter.LT, this),
					new LogEventFilter("LogEventFilter.id.eq", LogEventFilter.EQ, this),
					new LogEventFilter("LogEventFilter.id.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.id.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		ColumnLayoutData loggerLayout = new ColumnWeightData(16, 160, true);
		LOGGER = new EventColumn("Events.column.logger", loggerLayout, false) {
			public String getText(LoggingEvent event) {
				String ret = event.getLoggerName();
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				// Collator.getInstance() applies the default locale's ordering rules rather than
				// raw character codes; a collator is fetched on each comparison.
				Collator c = Collator.getInstance();
				String lhsLogger = lhs.getLoggerName();
				String rhsLogger = rhs.getLoggerName();
				int ret = c.compare(lhsLogger, rhsLogger);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.logger.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.logger.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.logger.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		ColumnLayoutData timeLayout = new ColumnWeightData(12, 120, true);
		// The third argument true marks this column hidden at startup.
		TIME = new EventColumn("Events.column.time", timeLayout, true) {
			// One formatter per column instance, shared by every getText call on TIME; it prints
			// the month name, day, year, 24-hour time and fraction of a second.
			final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SS");

			public String getText(LoggingEvent event) {
				long ts = event.getTimeStamp();
				Date d = new Date(ts);
				String ret = formatter.format(d);
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				// Compare time as long and return a normal int
				long diff = lhs.getTimeStamp() - rhs.getTimeStamp();
				// Reducing the difference to -1, 0 or 1 matters because casting the long
				// difference to int keeps only the low 32 bits, so a gap of exactly 2^32 ms would
				// otherwise read as equal.
				int ret;
				if (diff < 0) {
					ret = -1;
				} else if (diff > 0) {
					ret = 1;
				} else {
					ret = 0;
				}
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				// Returns the same raw millisecond timestamp that compare orders by.
				long l = le.getTimeStamp();
				Long ret = new Long(l);
				return ret;
			}

			public LogEventFilter[] getFilters() {
				// Offers the same six choices, with the same resource keys, as the ID column.
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.id.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.id.gt", LogEventFilter.GT, this),
					new LogEventFilter("LogEventFilter.id.lt", LogEventFilter.LT, this),
					new LogEventFilter("LogEventFilter.id.eq", LogEventFilter.EQ, this),
					new LogEventFilter("LogEventFilter.id.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.id.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};


		// Narrow column, weight 1 and at least 16 pixels, sized to hold a level icon.
		ColumnLayoutData levelLayout = new ColumnWeightData(1, 16, true);
		LEVEL = new EventColumn("Events.column.level", levelLayout, false) {
			// Images are fetched once, in the instance initializer below, and reused for every
			// row.
			final Image debug;
			final Image info;
			final Image warn;
			final Image error;
			final Image fatal;
			final Image unknown;

			{
				// PlatformUI.getWorkbench() needs a running workbench; since the static block
				// builds LEVEL, this class can be initialized only after the workbench has
				// started.
				IWorkbench wb = PlatformUI.getWorkbench();
				ISharedImages sharedImages = wb.getSharedImages();

				// Level images
				debug = OXFAppPlugin.getImage("vallador/oxfstudio/ui/debug.gif");
				// INFO, WARN and ERROR use the workbench's shared task icons, while DEBUG, FATAL
				// and unknown levels use plugin image paths.
				info = sharedImages.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
				warn = sharedImages.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
				error = sharedImages.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				fatal = OXFAppPlugin.getImage("vallador/oxfstudio/ui/fatal.gif");

				// Image for unknown levels
				unknown = OXFAppPlugin.getImage("vallador/oxfstudio/ui/unknown.gif");
			}

			public String getText(LoggingEvent event) {
				Level lvl = event.getLevel();
				// Text appears only for levels without their own icon: a custom level whose int
				// matches none of the five cases gets the unknown image plus its name, while INFO
				// shows only its icon and empty text.
				String ret = getIcon(event) == unknown ? lvl.toString() : "";
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				Level lvl = event.getLevel();
				Image ret;
				// Matches on the level's int rather than the Level object, so any level that
				// reuses a standard int gets that level's icon.
				switch (lvl.toInt()) {
					case Priority.DEBUG_INT:
						ret = debug;
						break;
					case Priority.INFO_INT:
						ret = info;
						break;
					case Priority.WARN_INT:
						ret = warn;
						break;
					case Priority.ERROR_INT:
						ret = error;
						break;
					case Priority.FATAL_INT:
						ret = fatal;
						break;
					default:
						ret = unknown;
						break;
				}

				return ret;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				// Get priority ints
				Level lhsLevel = lhs.getLevel();
				Level rhsLevel = rhs.getLevel();
				// The sign of the int difference gives the order: DEBUG (10000) minus ERROR
				// (40000) is -30000, so DEBUG sorts before ERROR.
				int ret = lhsLevel.toInt() - rhsLevel.toInt();
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				Level lvl = le.getLevel();
				// Uses the same toInt value that compare uses, so the numeric value and the sort
				// order agree.
				int i = lvl.toInt();
				Long ret = new Long(i);
				return ret;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.lvl.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.lvl.gt", LogEventFilter.GT, this),
					new LogEventFilter("LogEventFilter.lvl.lt", LogEventFilter.LT, this),
					new LogEventFilter("LogEventFilter.lvl.eq", LogEventFilter.EQ, this),
					new LogEventFilter("LogEventFilter.lvl.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.lvl.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}
		};

		ColumnLayoutData messageLayout = new ColumnWeightData(12, 120, true);
		MESSAGE = new EventColumn("Events.column.msg", messageLayout, false) {
			public String getText(LoggingEvent event) {
				Object obj = event.getMessage();
				// An event logged with a null message shows, and sorts, as empty text.
				String ret = obj == null ? "" : obj.toString();
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				// Compares the rendered text, so a message that is not a String is ordered by its
				// toString form.
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.msg.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.msg.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.msg.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}
		};

		ColumnLayoutData pipelineResourceLayout = new ColumnWeightData(12, 120, true);
		PIPELINE_RESOURCE = new EventColumn("Events.column.pipeLineFile", pipelineResourceLayout, false) {
			public String getText(LoggingEvent event) {
				String idStr = event.getProperty(PIPELINE_RESOURCE_KEY);
				// A missing property shows as empty text, and the Collator then sorts it before
				// any non-empty resource name.
				String ret = (idStr == null) ? "" : idStr;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.pipeLineFile.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.pipeLineFile.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.pipeLineFile.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		// Weight 16 with a 160-pixel minimum, matching the logger column.
		ColumnLayoutData pipelineFolderLayout = new ColumnWeightData(16, 160, true);
		PIPELINE_FOLDER = new EventColumn("Events.column.pipeLineFolder", pipelineFolderLayout, false) {
			public String getText(LoggingEvent event) {
				String idStr = event.getProperty(PIPELINE_FOLDER_KEY);
				String ret = (idStr == null) ? "" : idStr;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.pipeLineFolder.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.pipeLineFolder.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.pipeLineFolder.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		ColumnLayoutData pipelineLineLayout = new ColumnWeightData(8, 80, true);
		PIPELINE_LINE = new EventColumn("Events.column.pipeLineLine", pipelineLineLayout, false) {
			public String getText(LoggingEvent event) {
				String idStr = event.getProperty(PIPELINE_LINE_KEY);
				String ret = (idStr == null) ? "" : idStr;
				return ret;
			}
			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				// A missing or unparsable line sorts below any numeric line, and two events that
				// both lack one compare equal.
				int ret = EventColumn.compareLongProperty(lhs, rhs, PIPELINE_LINE_KEY);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				// Null when the property is absent or not a number.
				Long ret = EventColumn.getLongProperty(le, PIPELINE_LINE_KEY);
				return ret;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.pipeLineLine.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.pipeLineLine.gt", LogEventFilter.GT, this),
					new LogEventFilter("LogEventFilter.pipeLineLine.lt", LogEventFilter.LT, this),
					new LogEventFilter("LogEventFilter.pipeLineLine.eq", LogEventFilter.EQ, this),
					new LogEventFilter("LogEventFilter.pipeLineLine.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.pipeLineLine.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}
		};

		ColumnLayoutData throwableLayout = new ColumnWeightData(16, 160, true);
		THROWABLE = new EventColumn("Events.column.throwable", throwableLayout, true) {
			public String getText(LoggingEvent event) {
				String[] strRep = event.getThrowableStrRep();
				// Shows only the first line of the stored throwable text; an event without a
				// throwable, or with an empty text array, shows empty text.
				String ret = (strRep == null || strRep.length == 0) ? "" : strRep[0];
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.throwable.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.throwable.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.throwable.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}
		};

		ColumnLayoutData ndcLayout = new ColumnWeightData(12, 120, true);
		NDC = new EventColumn("Events.column.ndc", ndcLayout, true) {
			public String getText(LoggingEvent event) {
				String ndc = event.getNDC();
				// An event without NDC shows and sorts as empty text.
				String ret = (ndc == null) ? "" : ndc;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsNDC  = getText(lhs);
				String rhsNDC = getText(rhs);
				int ret = c.compare(lhsNDC, rhsNDC);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.ndc.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.ndc.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.ndc.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		ColumnLayoutData threadLayout = new ColumnWeightData(16, 160, true);
		THREAD = new EventColumn("Events.column.thread", threadLayout, true) {
			public String getText(LoggingEvent event) {
				String ret = event.getThreadName();
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			// Reads thread names straight from the events rather than through getText.
			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsThread = lhs.getThreadName();
				String rhsThread = rhs.getThreadName();
				int ret = c.compare(lhsThread, rhsThread);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.thread.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.thread.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.thread.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		ColumnLayoutData remoteEndpointLayout = new ColumnWeightData(8, 80, true);
		REMOTE_ENDPOINT = new EventColumn("Events.column.remoteEndPoint", remoteEndpointLayout, true) {
			public String getText(LoggingEvent event) {
				String idStr = event.getProperty(REMOTE_ENDPOINT_KEY);
				// Events without the remote source property show and sort as empty text.
				String ret = (idStr == null) ? "" : idStr;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.remoteEndPoint.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.remoteEndPoint.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.remoteEndPoint.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};


		// LocationInfo information
		ColumnLayoutData classLayout = new ColumnWeightData(16, 160, true);
		CLASS = new EventColumn("Events.column.class", classLayout, true) {
			public String getText(LoggingEvent event) {
				// Checks locationInformationExists before asking for location, so an event that
				// carries no location data yields empty text.
				LocationInfo li = event.locationInformationExists() ? event.getLocationInformation() : null;
				String clazz = li == null ? null : li.getClassName();
				String ret = (clazz == null) ? "" : clazz;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			// Compares through getText, so events without a class name group together as empty
			// strings.
			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.class.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.class.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.class.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}
		};

		ColumnLayoutData methodLayout = new ColumnWeightData(12, 120, true);
		METHOD = new EventColumn("Events.column.method", methodLayout, true) {
			public String getText(LoggingEvent event) {
				// Uses the same location guard as CLASS; a missing method name shows as empty
				// text.
				LocationInfo li = event.locationInformationExists() ? event.getLocationInformation() : null;
				String method = li == null ? null : li.getMethodName();
				String ret = (method == null) ? "" : method;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.method.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.method.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.method.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}

		};

		ColumnLayoutData javaFileLayout = new ColumnWeightData(12, 120, true);
		JAVA_FILE = new EventColumn("Events.column.javaFile", javaFileLayout, true) {
			public String getText(LoggingEvent event) {
				// Uses the same location guard as CLASS; a missing file name shows as empty text.
				LocationInfo li = event.locationInformationExists() ? event.getLocationInformation() : null;
				String file = li == null ? null : li.getFileName();
				String ret = (file == null) ? "" : file;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Collator c = Collator.getInstance();
				String lhsMsg = getText(lhs);
				String rhsMsg = getText(rhs);
				int ret = c.compare(lhsMsg, rhsMsg);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				return zeroL;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.javaFile.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.javaFile.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.javaFile.renm", LogEventFilter.RENM, this)
				};

				return ret;
			}
		};

		ColumnLayoutData javaLineLayout = new ColumnWeightData(8, 80, true);
		JAVA_LINE = new EventColumn("Events.column.javaLine", javaLineLayout, true) {
			public String getText(LoggingEvent event) {
				LocationInfo li = event.locationInformationExists() ? event.getLocationInformation() : null;
				String line = li == null ? null : li.getLineNumber();
				String ret = (line == null) ? "" : line;
				return ret;
			}

			public Image getIcon(LoggingEvent event) {
				return null;
			}

			public int compare(LoggingEvent lhs, LoggingEvent rhs) {
				Long lhsLine = getLong(lhs);
				Long rhsLine = getLong(rhs);
				// Neither value can be null here, because getLong falls back to zeroL.
				int ret = lhsLine.compareTo(rhsLine);
				return ret;
			}

			public Long getLong(LoggingEvent le) {
				// Example: line "42" gives 42, while missing location gives 0; a non-numeric line
				// string is logged and also gives 0.
				LocationInfo li = le.locationInformationExists() ? le.getLocationInformation() : null;
				String sline = li == null ? null : li.getLineNumber();
				Long ret = zeroL;
				if (sline != null) {
					try {
						ret = new Long(sline);
					} catch (NumberFormatException e) {
						// The parse failure goes to the plugin's log and ret keeps its zeroL
						// default.
						OXFAppPlugin.log(e, null);
					}
				}
				return ret;
			}

			public LogEventFilter[] getFilters() {
				LogEventFilter[] ret = {
					new LogEventFilter("LogEventFilter.javaLine.none", LogEventFilter.NONE, this),
					new LogEventFilter("LogEventFilter.javaLine.gt", LogEventFilter.GT, this),
					new LogEventFilter("LogEventFilter.javaLine.lt", LogEventFilter.LT, this),
					new LogEventFilter("LogEventFilter.javaLine.eq", LogEventFilter.EQ, this),
					new LogEventFilter("LogEventFilter.javaLine.rem", LogEventFilter.REM, this),
					new LogEventFilter("LogEventFilter.javaLine.renm", LogEventFilter.RENM, this)};
				return ret;
			}

		};

	}


	// Utility to get Long property from event, return null if not possible
	static Long getLongProperty(LoggingEvent event, String propertyName) {
		// Stays null when the property is missing or cannot be parsed; parse failures go to the
		// plugin's log instead of being thrown.
		Long ret = null;
		String propertyValue = event.getProperty(propertyName);
		try {
			// new Long(String) parses a decimal long: "12" gives 12, while " 12" or "12a" throws
			// NumberFormatException.
			ret = (propertyValue == null) ? null : new Long(propertyValue);
		} catch (NumberFormatException e) {
			OXFAppPlugin.log(e, null);
		}
		return ret;
	}

	// Utility to compare two longs from two property values
	static int compareLongProperty(LoggingEvent lhs, LoggingEvent rhs, String propertyName) {
		Long lhsVal = getLongProperty(lhs, propertyName);
		Long rhsVal = getLongProperty(rhs, propertyName);
		int ret;
		// A reference check that catches the case where both are null (result 0); two equal
		// numbers held in different objects fall through to compareTo, which also gives 0.
		if (lhsVal == rhsVal) {
			ret = 0;
		} else if (lhsVal != null && rhsVal != null) {
			ret = lhsVal.compareTo(rhsVal);
		} else if (lhsVal != null) {
			ret = 1;
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Index runs from 0 to getColumnCount() - 1 in construction order; ArrayList throws
	 * IndexOutOfBoundsException outside that range.
	 */
	static EventColumn getColumn(int index) {
		EventColumn ret = (EventColumn) COLUMNS.get(index);
		return ret;
	}

	/**
	 * After class initialization this is 16, since the constructor is private and only the static
	 * block calls it.
	 */
	static int getColumnCount() {
		return COLUMNS.size();
	}

	/**
	 * Private, so no columns exist beyond those the static block creates.
	 */
	private EventColumn(String key, ColumnLayoutData columnLayout, boolean isHidden) {
		id = key;
		// Header is resolved once at construction and stored in a final field.
		header = OXFAppPlugin.getResourceString(id);
		layout = columnLayout;
		hidden = isHidden;

		// Register column
		int count = COLUMNS.size();
		ordinal = new Integer(count);
		COLUMNS.add(this);
	}

	/**
	 * Returning header lets a column object be shown directly wherever text comes from toString.
	 */
	public String toString() {
		return header;
	}

	/**
	 * Each call builds new filter objects bound to this column.
	 */
	abstract LogEventFilter[] getFilters();

	/**
	 * Cell text for this event; the text columns that sort through a Collator compare this same
	 * string.
	 */
	abstract String getText(LoggingEvent event);

	/**
	 * Negative, zero or positive when lhs sorts before, with or after rhs.
	 */
	abstract int compare(LoggingEvent lhs, LoggingEvent rhs);

	/**
	 * Only LEVEL returns an image; every other column returns null.
	 */
	abstract Image getIcon(LoggingEvent le);

	/**
	 * Numeric value of the event for this column; text-only columns return zeroL, while ID and
	 * PIPELINE_LINE can return null.
	 */
	abstract Long getLong(LoggingEvent le);

}
