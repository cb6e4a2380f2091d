/*
 * Loads key/value settings from a file in the working directory and keeps that file in step with
 * changes. reload reads it, or, if reading fails, copies every key of the defaults ResourceBundle
 * into memory and writes the file; setProperty writes the file again when a value changes.
 */
package cfm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Represent a properties file that can be read and automatically saved when a change is made.
 * If the file cannot be opened, or does not exist, copy the default file to create one. */
public class FileProperties {
    
    private final Properties properties;
    private final String propertiesFile;
    private final String defaultsFile;
    
    public FileProperties(final String fileName, final String defaultsFileName) {
        this.properties = new Properties();
        this.propertiesFile = fileName;
        this.defaultsFile = defaultsFileName;
        reload();
    }
    
    /**
     * Properties.load adds to what is already held, so keys absent from the file keep earlier
     * values. With no defaults name and an unreadable file, nothing changes.
     */
    public final void reload() {
        
        InputStream is = null;
        try {
            is = new FileInputStream(propertiesFile);
            properties.load(is);
        } catch (IOException ex) {
            // attempt to copy the defaults file.
            if(null == this.defaultsFile) return;
            ResourceBundle rb = ResourceBundle.getBundle(defaultsFile);
            Enumeration<String> configKeys = rb.getKeys();
            synchronized(this){
                while(configKeys.hasMoreElements()) {
                    String k = configKeys.nextElement();
                    properties.setProperty(k, rb.getString(k));
                }
                saveToFile();
            }
        } finally {
            try {if (is != null) is.close();} catch (IOException ex) {}
        }
    }
    
    /**
     * Overwrites the whole file; write errors are only logged.
     */
    private void saveToFile() {
        
        OutputStream os = null;
        
        try {
            os = new FileOutputStream(propertiesFile);
            properties.store(os, null);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(cfm.MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(cfm.MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {if (os != null) os.close();} catch (IOException ex) {}
        }
    }
    
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
    
    public String getProperty(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
    
    public Enumeration<?> propertyNames() {
        return properties.propertyNames();
    }
    
    public Set<String> stringProperyNames() {
        return properties.stringPropertyNames();
    }
    
    /**
     * The file is rewritten only if the new value differs case-insensitively: a new key (old value
     * null) is saved, but changing serial to Serial updates memory without saving.
     */
    public synchronized Object setProperty(final String key, final String value) {
        String result = (String)properties.setProperty(key, value);
        if (!value.equalsIgnoreCase(result)) {
            saveToFile();
        }
        return result;
    }
}
