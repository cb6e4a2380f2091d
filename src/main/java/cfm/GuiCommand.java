/*
 * Immutable message pairing a command kind from Types with a string payload; both fields are
 * public and final, set once in the constructor.
 */
package cfm;

public final class GuiCommand {
        
    public final String identifier;       // payload
    public final Types type;
    
    /**
     * Each constant names one command kind that a GuiCommand can carry.
     */
    public enum Types {NULL, START, CANCEL, 
        BUILD_DEVICE_LIST, BUILD_DEVICE_LIST_INSTALL,
        DOWNLOAD_FILES_INSTALL, 
        SHOW_ADVANCED, SHOW_BASIC,
        PROGRAM, PROGRAM_ALL, 
        GET_PACKAGE_INFO, READ_CORE,
        TERMINATE, SAVE_DEBUG_INFO,
        SET_LANGUAGES_VISIBLE, SET_LANGUAGES_HIDE,
        SET_VARIANT_VISIBLE, SET_VARIANT_HIDE,
        SHOW_CONNECTION_HELP, SHOW_CONNECTION_OPTIONS,
        SUPPRESS_CONNECTION_DIALOG,
        WORK_OFFLINE, WORK_ONLINE,
        CFM_UPDATES, INSTALL_PACKAGES,
        SHOW_DETAILS,
        AUX_CONNECT,
        RESET_DEVICE,
        DEBUG1, DEBUG2, DEBUG3, DEBUG4, TOGGLE_PACKET_TRACE,
        }
    
    public GuiCommand(String identifier, Types type) {
        this.identifier = identifier;
        this.type = type;
    }
    
}
