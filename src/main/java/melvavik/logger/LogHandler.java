package melvavik.logger;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Dispatcher implementation of log4j
 *
 * Incoming messages are handled by all of the added appenders
 *
 */
public class LogHandler extends AppenderSkeleton implements AppenderAttachable
{
  /** Attached appenders. */
  private Map<String, Appender> _appenders;

  /** message index to string. */
  private TIntObjectMap<String> _messageString;

    /**
     * Initializes a new instance of the <code>LogHandler</code> class.
     */
    public LogHandler() {
      // Iteration over a synchronizedMap must lock the map itself, as append does.
      _appenders = Collections.synchronizedMap(new HashMap<String, Appender>());
      _messageString = new TIntObjectHashMap<String>();
    }

    /** Nothing to close. */
    @Override
    public void close() {}

    /** No layout needed. */
    @Override
    public boolean requiresLayout() {
        return false;
    }

    /**
     * Add an appender to the logger handler
     * @param appender the appender to add
     */
    public void addAppender(final Appender appender) {
      // Appenders are keyed by name; adding one with a name already present replaces the earlier
      // one.
      _appenders.put(appender.getName(), appender);
    }

    /**
     * returns all attached appenders.
     * @return an Enumeration with the attached appenders
     */
    public Enumeration<Appender> getAllAppenders() {
      return Collections.enumeration(_appenders.values());
    }

    /** {@inheritDoc} */
    public Appender getAppender(final String s) {
        return _appenders.get(s);
    }

    /** {@inheritDoc} */
    public boolean isAttached(final Appender appender) {
        // Matches by name only, so another appender with the same name counts as attached.
        return _appenders.containsKey(appender.getName());
    }

    /** {@inheritDoc} */
    public void removeAllAppenders() {
      _appenders.clear();
    }

    /** {@inheritDoc} */
    public void removeAppender(final Appender appender) {
      removeAppender(appender.getName());
    }

    /** {@inheritDoc} */
    public void removeAppender(final String appenderName) {
      _appenders.remove(appenderName);
    }

    /** Forwards the logging event to all appenders. */
    @Override
    protected void append(final LoggingEvent e) {
      // Integer messages at INFO or above with a known code are also shown as text; the event
      // still goes to every appender.
      if (e.getLevel().isGreaterOrEqual(Level.INFO) &&
              e.getMessage() instanceof Integer) {
          int err_message = (Integer) e.getMessage();
          if (_messageString.containsKey(err_message)) {
            String msg = _messageString.get(err_message);
            // Insert the exception message
            if (e.getThrowableInformation() != null && msg.contains("%s")) {
              msg = String.format(msg, e.getThrowableInformation().getThrowable().getMessage());
            }

            showMessage(e.getLevel(), msg);
          }
      }

      // Holding the map's lock stops add or remove from changing the map during the loop.
      synchronized( _appenders ) {
        for (Map.Entry<String, Appender> appender : _appenders.entrySet())
            appender.getValue().doAppend(e);
      }
    }

    /**
     * Hook for showing the message; does nothing by default
     * @param level of importance
     * @param msg to show
     */
    protected void showMessage(Level level, String msg) {

    }
}
