package matrix.db;

import com.lanvebex.stubs.Settings;

/** Stand-in for the platform's environment variables, read from the settings. */
public final class Environment {

    private Environment() {
    }

    public static String getValue(Context context, String name) {
        return Settings.get(name);
    }
}
