/*
 * Resolves settings by key: a non-empty environment variable first, then a non-empty system
 * property, then the named classpath properties file, otherwise an empty string.
 */
package models;

import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

public class Configurations {

    private static Properties properties;

    private Configurations(String fileName) {
        // The properties field is static, so each buildFrom reloads the file and replaces the set
        // that all instances read.
        properties = new Properties();

        try {
            // A missing resource makes requireNonNull throw, which is caught below and leaves the
            // set empty, so only environment and system values apply.
            properties.load(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream(fileName)));

        } catch (IOException | NullPointerException ignored) { }
    }

    public static Configurations buildFrom(String fileName) {
        return new Configurations(fileName);
    }

    public String getProperty(String key) {
        String envValue = System.getenv(key);
        if (envValue != null && !envValue.isEmpty()) {
            return envValue;
        } else {
            String property = System.getProperty(key, "");
            if (property != null && !property.isEmpty()) {
                return property;
            }
            return properties.getProperty(key, "");
        }
    }
}
