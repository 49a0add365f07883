package com.lanvebex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the platform's configuration: reads stubs/platform.properties from the class path;
 * a Java system property of the same name overrides any key.
 */
public final class Settings {

    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/platform.properties")) {
            FILE.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("platform.properties not readable", e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        return System.getProperty(key, FILE.getProperty(key));
    }

    /** A comma-separated value as a list, empty when the key is absent. */
    public static List<String> list(String key) {
        String value = get(key);
        return value == null || value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }
}
