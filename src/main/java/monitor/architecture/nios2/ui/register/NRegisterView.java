package monitor.architecture.nios2.ui.register;

import monitor.ui.view.register.RegisterView;

/**
 * The register view of the Nios II registers, shown in the order of their ids.
 */
@SuppressWarnings("serial")
public class NRegisterView extends RegisterView
{
    /**
     * All behaviour comes from RegisterView.
     */
    public NRegisterView()
    {
        super();
    }
}
