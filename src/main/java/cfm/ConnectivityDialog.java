/*
 * Offers Serial or WiFi as the connection type, preselects the one saved under ConnectionType, and
 * writes the chosen identifier back there when Select is pressed.
 */
package cfm;

import cfm.dialog.ChoiceDialog;

/**
 * Chooses how devices are reached, saved as ConnectionType.
 */
@SuppressWarnings("serial")
public class ConnectivityDialog extends ChoiceDialog {

    private final FileProperties config;

    public ConnectivityDialog(FileProperties config) {
        super(null, "Connection", new String[][]{{"Serial (USB)", "Serial"}, {"WiFi", "WiFi"}});
        this.config = config;
    }

    public void display() {
        display(config.getProperty("ConnectionType"));
    }

    @Override
    protected void chosen(String identifier) {
        config.setProperty("ConnectionType", identifier);
    }
}
