/*
 * Builds a RegisterWindow with the given id and a new NRegisterView.
 */
package monitor.architecture.nios2.ui.register;

import monitor.ui.RegisterWindow;

public class NRegisterWindow extends RegisterWindow
{
    public NRegisterWindow(String id)
    {
        super(id, new NRegisterView());
    }
}
