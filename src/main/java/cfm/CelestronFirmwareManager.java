package cfm;

import org.jdesktop.application.Application;

/**
 * The application: starts MasterTask and its command thread, then the main window; with the
 * argument "advanced" also the debug window.
 */
public class CelestronFirmwareManager extends Application {

    private boolean advanced = false;

    @Override
    protected void initialize(String[] args) {
        // Only the first argument is checked, and the match is case-sensitive, so "Advanced" does
        // not count.
        advanced = args.length > 0 && "advanced".equals(args[0]);
    }

    @Override
    protected void startup() {
        // Builds MasterTask before anything is queued. START is queued before SHOW_ADVANCED, so
        // the advanced window replaces the basic one that START shows.
        new Thread(MasterTask.getInstance(), "MasterTask").start();
        MasterTask.add(GuiCommand.Types.START);
        if (advanced)
            MasterTask.add(GuiCommand.Types.SHOW_ADVANCED);
    }

    public static void main(String[] args) {
        launch(CelestronFirmwareManager.class, args);
    }
}
