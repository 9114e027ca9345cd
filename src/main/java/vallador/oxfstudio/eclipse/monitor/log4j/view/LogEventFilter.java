/*
 * Decides whether a log event passes one filter. The type selects either a numeric comparison of
 * the column's Long value against a configured number, a regular-expression match on the column's
 * text, or accept-all. config sets the value from user text and getCfg gives it back.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.apache.log4j.spi.LoggingEvent;

class LogEventFilter {
  /**
   * Types are compared with ==, so type must be one of these constant references; any other string
   * is accepted like NONE by accept.
   */
  static final String NONE = "none";
  static final String GT = "gt";
  static final String LT = "lt";
  static final String EQ = "eq";
  static final String REM = "rem";
  static final String RENM = "renm";

  private final String id;
  private final String type;
  private final EventColumn eventColumn;
  /**
   * Default 0, so an unconfigured gt filter passes any positive sample.
   */
  private Long testVal = new Long(0);
  private String testPatternStr = "";
  /**
   * Null until config runs for a rem or renm filter; accept needs it set for those types.
   */
  private Pattern testPattern;

  LogEventFilter(String id,
                 String type,
                 EventColumn eventColumn) {
    this.id = id;
    this.type = type;
    this.eventColumn = eventColumn;
  }

  boolean accept(LoggingEvent event) {
    boolean ret;
    if (type == GT) {
      Long sampleVal = eventColumn.getLong(event);
      // Accepts when the sample is above the configured value. With "100", sample 150 passes and
      // sample 50 fails. A null sample never passes.
      ret = sampleVal != null && sampleVal.compareTo(testVal) > 0;
    }
    else if (type == LT) {
      Long sampleVal = eventColumn.getLong(event);
      ret = sampleVal != null && sampleVal.compareTo(testVal) < 0;
    }
    else if (type == EQ) {
      Long sampleVal = eventColumn.getLong(event);
      ret = sampleVal != null && testVal.compareTo(sampleVal) == 0;
    }
    else if (type == REM) {
      String sample = eventColumn.getText(event);
      Matcher m = testPattern.matcher(sample);
      // lookingAt anchors the match at the start of the text but not at the end: pattern ERR
      // matches "ERROR: x" but not "an ERR".
      ret = m.lookingAt();
    }
    else if (type == RENM) {
      String sample = eventColumn.getText(event);
      Matcher m = testPattern.matcher(sample);
      ret = ! m.lookingAt();
    }
    else
      ret = true;
    return ret;
  }

  String getType() {
    return type;
  }

  boolean isLong() {
    if (type == GT || type == LT || type == EQ)
      return true;
    else
      return false;
  }

  /**
   * True for rem, renm and any type that is neither numeric nor NONE.
   */
  boolean isRegEx() {
    if (isLong() || type == NONE)
      return false;
    else
      return true;
  }

  /**
   * Numeric types parse the text as a Long, and regex types compile it with MULTILINE, DOTALL and
   * UNICODE_CASE. On a parse or syntax error the exception propagates and the previous value is
   * kept. NONE ignores the data.
   */
  void config(String data) throws NumberFormatException,PatternSyntaxException {
    if (isLong())
      testVal = new Long(data);
    else if (type == REM || type == RENM) {
           testPattern = Pattern.compile(data,Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
           testPatternStr = data;
         }
  }

  String getID() {
    return id;
  }

  String getCfg() {
    String ret;
    if (isLong())
      ret = testVal.toString();
    else
      ret = testPatternStr;
    return ret;
  }

  String getName() {
    // Looks up a resource key such as LogEventFilter.typeName.gt.
    String ret = OXFAppPlugin.getResourceString("LogEventFilter.typeName." + type);
    return ret;
  }

  public String toString() {
    String ret = "{ id=" + id + ", type=" + type + ", testVal=" + testVal + ", testPattern=" + testPatternStr + " }";
    return ret;
  }
}
