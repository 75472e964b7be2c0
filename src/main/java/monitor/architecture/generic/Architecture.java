/*
 * Describes a target architecture: subclasses supply the sizes, endianness, config handling,
 * program compile and load, and debugger creation, and this class builds value conversion and the
 * debugging session lifecycle on top of them. The size getters feed Util's byte-flipping and
 * string conversion helpers, so every value kind (memory word, address, instruction, register) is
 * handled at its own byte width. The debugger field is the shared session state: startSession
 * creates it, endSession stops it, and clearSession drops it. Each stage notifies the registered
 * SessionListeners through the onSession* hooks.
 */
package monitor.architecture.generic;

import java.math.BigInteger;

import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.EventListenerList;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// This abstract class serves as a base for developers to develop a class that serves
// as a architecture descriptor and access point.
public abstract class Architecture
{
    public abstract String getName();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public abstract UserInterface getUserInterface();

    /**
     * Main calls this with the command-line arguments right after storing the instance in
     * Globals.gArch; returning false makes main return before the user interface manager is
     * initialized.
     */
    public abstract boolean init(String[] args);
    public abstract void cleanup();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public abstract int getMemoryWordSize();
    /**
     * All sizes here are in bytes: the helpers multiply them by 8 to get bit widths.
     */
    public abstract int getMemoryAddressSize();

    /**
     * Cached after the first call, so a later change in the address size is not reflected.
     */
    public BigInteger getMaxMemoryAddress()
    {
        if (maxMemoryAddress == null)
        {
            // For a 4-byte address size this is 2^32 - 1, that is 0xffffffff.
            maxMemoryAddress = BigInteger.ONE.shiftLeft(getMemoryAddressSize() * 8).subtract(BigInteger.ONE);
        }

        return maxMemoryAddress;
    }

    /**
     * Defaults to the memory word size; subclasses with a different instruction width override
     * this, and the instruction conversions below follow it.
     */
    public int getInstructionSize()
    {
        return getMemoryWordSize();
    }

    public int getRegisterSize()
    {
        return getMemoryWordSize();
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public abstract Endianess getEndianess();
    public abstract int [] getMemoryElementSizes();
    public abstract String getMemoryElementSizeName(int sizeBytes);
    /**
     * Reverses byte order across the full word width; with a 4-byte word, 0x12345678 becomes
     * 0x78563412, and negative inputs are sign-extended first so the result is always
     * non-negative.
     */
    public BigInteger flipMemoryWordBytes(BigInteger value)
    {
        return Util.flipBytes(value, getMemoryWordSize());
    }
    /**
     * With a 4-byte word and an unsigned radix-16 format, -1 is first wrapped to 2^32 - 1 and
     * printed as ffffffff; padding would widen shorter results to 8 digits.
     */
    public String convertMemoryWordValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean dispPrefix)
    {
        return Util.convertToString(value, getMemoryWordSize(), numberFormat, pad, dispPrefix);
    }
    /**
     * With a 4-byte word and a signed radix-16 format, "ffffffff" parses to 4294967295, which is
     * at least 2^31, so 2^32 is subtracted, giving -1.
     */
    public BigInteger convertStringToMemoryWordValue(String value, NumberFormat numberFormat)
    {
        return Util.convertFromString(value, getMemoryWordSize(), numberFormat);
    }
    /**
     * Same conversion as for memory words, but at the address width.
     */
    public String convertMemoryAddressValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean dispPrefix)
    {
        return Util.convertToString(value, getMemoryAddressSize(), numberFormat, pad, dispPrefix);
    }
    public BigInteger convertStringToMemoryAddressValue(String value, NumberFormat numberFormat)
    {
        return Util.convertFromString(value, getMemoryAddressSize(), numberFormat);
    }

    public BigInteger flipInstructionValueBytes(BigInteger value)
    {
        return Util.flipBytes(value, getInstructionSize());
    }
    public String convertInstructionValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean dispPrefix)
    {
        return Util.convertToString(value, getInstructionSize(), numberFormat, pad, dispPrefix);
    }
    public BigInteger convertStringToInstructionValue(String value, NumberFormat numberFormat)
    {
        return Util.convertFromString(value, getInstructionSize(), numberFormat);
    }

    /**
     * The register helpers follow getRegisterSize, which also defaults to the word size.
     */
    public BigInteger flipRegisterValueBytes(BigInteger value)
    {
        return Util.flipBytes(value, getRegisterSize());
    }
    public String convertRegisterValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean dispPrefix)
    {
        return Util.convertToString(value, getRegisterSize(), numberFormat, pad, dispPrefix);
    }
    public BigInteger convertStringToRegisterValue(String value, NumberFormat numberFormat)
    {
        return Util.convertFromString(value, getRegisterSize(), numberFormat);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public abstract void newConfig();
    public abstract void loadConfig(String fileName) throws Exception;
    public abstract void saveConfig(String fileName) throws Exception;
    /**
     * This class never assigns configChanged, so the answer depends on subclasses keeping the flag
     * current.
     */
    public boolean hasConfigChanged()
    {
        return configChanged;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public abstract boolean compileProgram();
    /**
     * Called by startSession and restartSession after the pre-start listeners run and before the
     * debugger starts; returning false clears the session, and no start notification is sent.
     */
    protected abstract boolean loadProgram();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public Debugger getDebugger()
    {
        // Null before the first startSession, and after clearSession or a failed start.
        return debugger;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public void addSessionListener(SessionListener listener)
    {
        sessionListeners.addListener(listener);
    }

    public boolean removeSessionListener(SessionListener listener)
    {
        return sessionListeners.removeListener(listener);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public boolean startSession()
    {
        // A debugger whose session has ended but was not cleared is allowed here; it is discarded
        // by the clearSession call below.
        if (debugger != null && debugger.isInSession())
        {
            throw new IllegalStateException("Attempt to start a new debugging session without ending previous session.");
        }

        // Listeners get onSessionClear for the previous session before a new debugger exists.
        clearSession();

        // The new debugger is created before onSessionPreStart so that listeners can already reach
        // it through getDebugger.
        debugger = createDebugger();
        onSessionPreStart();

        if (!loadProgram())
        {
            clearSession();
            return false;
        }

        // The debugger starts only after the program has loaded.
        if (!debugger.startSession())
        {
            clearSession();
            return false;
        }

        // Listeners hear of the start only when both loading and the debugger start have
        // succeeded.
        onSessionStart();

        return true;
    }

    public boolean restartSession()
    {
        // Needs a debugger left by endSession and not yet cleared; the same debugger is reused,
        // and neither clearSession nor createDebugger is called.
        if (debugger == null || debugger.isInSession())
        {
            throw new IllegalStateException("Attempt to restart session with no debugger or session in progress.");
        }

        onSessionPreStart();

        if (!loadProgram())
        {
            clearSession();
            return false;
        }

        if (!debugger.startSession())
        {
            clearSession();
            return false;
        }

        onSessionStart();

        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public boolean endSession()
    {
        if (debugger == null || !debugger.isInSession())
        {
            throw new IllegalStateException("Attempt to end non-existent debugging session.");
        }

        // Pre-end listeners run while the debugger is still in session, so they can still query
        // it.
        onSessionPreEnd();

        // On failure onSessionEnd is not sent and the debugger is kept.
        if (!debugger.endSession())
        {
            return false;
        }

        onSessionEnd();

        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public boolean clearSession()
    {
        // A live session must be ended first; clearing is allowed when there is no debugger or its
        // session is not running.
        if (debugger != null && debugger.isInSession())
        {
            throw new IllegalStateException("Attempt to clear a debugging session that is still in session.");
        }

        // After this, restartSession and resetSystem throw until startSession creates a new
        // debugger.
        debugger = null;

        onSessionClear();

        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public boolean resetSystem()
    {
        // Resetting is only allowed during a running session.
        if (debugger == null || !debugger.isInSession())
        {
            throw new IllegalStateException("Attempt to reset a non-existent debugger session.");
        }

        return debugger.resetSystem();
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected abstract Debugger createDebugger();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected void onSessionPreStart()
    {
        // The listener method is found by name and parameter type and invoked on each listener
        // with this architecture; renaming a SessionListener method without changing this string
        // makes the lookup fail with a RuntimeException. Subclasses that override a hook must call
        // super or the listeners are not told.
        try
        {
            sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreStart", Architecture.class), this);
        }
        catch (NoSuchMethodException e)
        {
            // This should never happen, but if it does, it is a programmer error and we want
            // to know about it.
            throw new RuntimeException(e);
        }
    }

    protected void onSessionStart()
    {
        try
        {
            sessionListeners.invoke(SessionListener.class.getMethod("onSessionStart", Architecture.class), this);
        }
        catch (NoSuchMethodException e)
        {
            // This should never happen, but if it does, it is a programmer error and we want
            // to know about it.
            throw new RuntimeException(e);
        }
    }

    protected void onSessionPreEnd()
    {
        try
        {
            sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreEnd", Architecture.class), this);
        }
        catch (NoSuchMethodException e)
        {
            // This should never happen, but if it does, it is a programmer error and we want
            // to know about it.
            throw new RuntimeException(e);
        }
    }

    protected void onSessionEnd()
    {
        try
        {
            sessionListeners.invoke(SessionListener.class.getMethod("onSessionEnd", Architecture.class), this);
        }
        catch (NoSuchMethodException e)
        {
            // This should never happen, but if it does, it is a programmer error and we want
            // to know about it.
            throw new RuntimeException(e);
        }
    }

    protected void onSessionClear()
    {
        try
        {
            sessionListeners.invoke(SessionListener.class.getMethod("onSessionClear", Architecture.class), this);
        }
        catch (NoSuchMethodException e)
        {
            // This should never happen, but if it does, it is a programmer error and we want
            // to know about it.
            throw new RuntimeException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // This is the maximum memory address supported, computed lazily from the memory address size.
    private BigInteger maxMemoryAddress;

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected boolean configChanged;
    /**
     * Null means no session exists; otherwise it holds the debugger from the latest startSession,
     * whether its session is running or has ended.
     */
    protected Debugger debugger;
    /**
     * Filled through addSessionListener and notified only by the onSession* hooks.
     */
    private EventListenerList<SessionListener> sessionListeners = new EventListenerList<SessionListener>();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
}
