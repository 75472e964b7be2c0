package monitor;

import monitor.architecture.generic.Architecture;
import monitor.ui.UIManager;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// This class holds the application's global objects.
public class Globals
{
    // The architecture being debugged. Set by Main at start up.
    public static Architecture gArch;

    // The user interface manager.
    public static UIManager gUIManager = new UIManager();

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Keep class from being instantiated.
    private Globals()
    {
        // Nothing to do.
    }
}
