package monitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// This class helps keep track of messages that the application wants to have output to it.
// Different messages types are understood, so code can respond differently depending on the
// message type.
public class Logger
{
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // These are the message types understood by the logger.  They are only used as a
    // ID to keep track of the message.
    public static final Object MSG_DEBUG = new Object();
    /**
     * These are plain Objects with identity equals and hashCode, so only these exact instances
     * find the outputs registered for them in msgTypeMap.
     */
    public static final Object MSG_ERROR = new Object();
    public static final Object MSG_INFO = new Object();
    public static final Object MSG_WARNING = new Object();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // This interface is used to output logging messages.
    public interface Output
    {
        // This gets called when the Logger wants to output a msg of the specified msgType,
        // with the specified string (msg) and color.  An Implementer of this callback should make
        // sure and do whatever it needs to do to cause the msg to be seen.
        void log(Object msgType, String msg, Color msgColor);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // These are the default colors associated with the specified message types.
    public static final Color MSG_INFO_COLOR = Color.BLACK;
    /**
     * The logger never applies these colors itself. A caller passes them to registerMessageType as
     * the default color.
     */
    public static final Color MSG_WARNING_COLOR = new Color(0xff, 0x53, 0);
    public static final Color MSG_ERROR_COLOR = Color.RED;
    public static final Color MSG_DEBUG_COLOR = Color.BLACK;

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Logs the specified message of the specified message type, using the default color
    // registered with each output function.
    public static void log(Object msgType, String msg)
    {
        // A type with no registered output drops the message without error.
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);

        if (outputInfoList != null)
        {
            // Outputs are called in registration order. An output must not register or unregister
            // for the same type from inside its log call, since the Vector iterator then throws
            // ConcurrentModificationException.
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator();
                 outputInfoIter.hasNext(); )
            {
                OutputInfo outputInfo = outputInfoIter.next();

                outputInfo.output.log(msgType, msg, outputInfo.defaultColor);
            }
        }
    }

    // Logs the specified message of the specified message type and specified preferred color.
    // The log call will assume that the output function handles the color, or will ignore
    // it altogether.
    public static void log(Object msgType, String msg, Color msgCl)
    {
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);

        if (outputInfoList != null)
        {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator();
                 outputInfoIter.hasNext(); )
            {
                OutputInfo outputInfo = outputInfoIter.next();

                // The preferred color goes to every output, and the registered default colors are
                // not used here.
                outputInfo.output.log(msgType, msg, msgCl);
            }
        }
    }

    // These are convenience functions for logging messages of certain types without having
    // to specify the message type..
    public static void debug(String msg)
    {
        // No color is given here, so each output gets the default color it was registered with.
        log(MSG_DEBUG, msg);
    }

    public static void debug(String msg, Color msgCl)
    {
        log(MSG_DEBUG, msg, msgCl);
    }

    public static void info(String msg)
    {
        log(MSG_INFO, msg);
    }

    public static void info(String msg, Color msgCl)
    {
        log(MSG_INFO, msg, msgCl);
    }

    public static void warning(String msg)
    {
        log(MSG_WARNING, msg);
    }

    public static void warning(String msg, Color msgCl)
    {
        log(MSG_WARNING, msg, msgCl);
    }

    public static void error(String msg)
    {
        log(MSG_ERROR, msg);
    }

    public static void error(String msg, Color msgCl)
    {
        log(MSG_ERROR, msg, msgCl);
    }

    // Registers the specified output function to handle messages of the specified message type.
    // The specified output function will be called with the specified default color if the
    // function is called with no preferred color specified (for example, to log()).
    public static void registerMessageType(Object msgType, Output output, Color defaultColor)
    {
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);

        if (outputInfoList == null)
        {
            // A type's list is created on its first registration and is never removed from the
            // map, even once emptied.
            outputInfoList = new Vector<OutputInfo>(1);
            msgTypeMap.put(msgType, outputInfoList);
        }

        // Registering the same output twice adds a second entry, so it receives each message twice
        // until it is unregistered twice.
        outputInfoList.add(new OutputInfo(output, defaultColor));
    }

    // Unregisters the specified output function from handling messages of a specified
    // message type.
    public static boolean unregisterMessageType(Object msgType, Output output)
    {
        Vector<OutputInfo> outputInfoList = msgTypeMap.get(msgType);

        if (outputInfoList != null)
        {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator();
                 outputInfoIter.hasNext(); )
            {
                OutputInfo outputInfo = outputInfoIter.next();

                // Outputs are matched by reference, not by equals.
                if (outputInfo.output == output)
                {
                    outputInfoIter.remove();
                    // Only the first matching entry is removed.
                    return true;
                }
            }
        }

        // False when the type has no list or the output is not registered for it.
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Keep class from being instantiated
    private Logger()
    {
        // Nothing to do.
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private static class OutputInfo
    {
        /**
         * Pairs an output with the color log() hands it when the caller gives no color.
         */
        public OutputInfo(Output output, Color defaultColor)
        {
            this.output = output;
            this.defaultColor = defaultColor;
        }

        public final Output output;
        public final Color defaultColor;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // A map of message types to their output function informations.
    private static final Map<Object,Vector<OutputInfo>> msgTypeMap = new HashMap<Object,Vector<OutputInfo>>();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
}
