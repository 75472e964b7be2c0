package monitor;

import monitor.architecture.nios2.Nios2;

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////

// This class serves as the main entry point for the application.
public class Main
{
    // The main entry point for the application.
    public static void main(String[] args)
    {
        // Set our global architecture object.
        Globals.gArch = new Nios2();

        // Initialize the architecture object.
        if (!Globals.gArch.init(args))
        {
            // Each step runs only if the previous one returned true. A failure ends main without
            // running the later steps.
            return;
        }

        // Initialize the user interface manager.
        if (!Globals.gUIManager.init(args))
        {
            return;
        }

        // Run the user interface manager.
        if (!Globals.gUIManager.run())
        {
            // Both outcomes of run() end main. The check only matters if steps are added after it.
            return;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // Keep class from being instantiated.
    private Main()
    {
        // Nothing to do.
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
}
