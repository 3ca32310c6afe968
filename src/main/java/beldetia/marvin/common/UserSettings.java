package beldetia.marvin.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings (window places, player options, working directory), kept as string properties.
 * They are read from and saved to the file <code>.beldetia/settings.properties</code> in the user's
 * home directory (the <code>user.home</code> system property).
 */
public class UserSettings {

    /** the key of the working directory of the file open dialog */
    private static final String VIEW_LOAD_WORKING_DIR = "viewLoadWorkingDir";

    private final Properties properties = new Properties();

    /**
     * Creates the settings, loading the settings file from the user's home directory if it exists.
     * An unreadable file is reported on stderr and the settings start empty.
     */
    public UserSettings() {
        File file = getFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                System.err.println("Cannot read user settings " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * @param key the property key
     * @return the value, or null if there is none
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * @param key the property key
     * @param value the new value
     */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Sets the working directory of the file open dialog.
     *
     * @param dir the directory path
     */
    public void setViewLoadWorkingDir(String dir) {
        setProperty(VIEW_LOAD_WORKING_DIR, dir);
    }

    /**
     * Writes the settings to the settings file, creating its directory if needed.
     *
     * @param comment the comment written at the top of the file
     * @throws IOException if the file cannot be written
     */
    public void save(String comment) throws IOException {
        File file = getFile();
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, comment);
        }
    }

    private static File getFile() {
        return new File(new File(System.getProperty("user.home"), ".beldetia"), "settings.properties");
    }
}
