/*
 * Holds the current user, checked on connect against the "user.<name>.password" setting. Push and
 * pop keep a stack of earlier users, and only a null user with something pushed counts as the
 * super user.
 */
package matrix.db;

import com.lanvebex.stubs.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Stand-in for the platform's connection of one user, checked against the users of the settings.
 * A pushed null user is the super user. After shutdown the context refuses work.
 */
public class Context {

    private String user;
    private String password;
    private boolean connected;
    private boolean shutdown;
    private final List<String> pushedFrom = new ArrayList<>();

    public Context(String url) {
    }

    public static String makeFileBasedPassword(String file) throws MatrixException {
        try {
            return Files.readString(Path.of(file)).trim();
        } catch (IOException e) {
            throw new MatrixException(e);
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void connect() throws MatrixException {
        String expected = user == null ? null : Settings.get("user." + user + ".password");
        if (expected == null || !expected.equals(password)) {
            throw new MatrixException("Authentication failed for user " + user);
        }
        connected = true;
    }

    public void resetContext(String user, String password, String vault) throws MatrixException {
        setUser(user);
        setPassword(password);
        connect();
    }

    public String getUser() {
        return user;
    }

    /** The role is given as "ctx::ROLE" and must be one of the user's roles. */
    public void resetRole(String role) throws MatrixException {
        check(this);
        String name = role.startsWith("ctx::") ? role.substring(5) : role;
        if (!Settings.list("user." + user + ".roles").contains(name)) {
            throw new MatrixException("User " + user + " has no role " + name);
        }
    }

    public boolean isConnected() {
        return connected && !shutdown;
    }

    /** This stand-in opens no transactions. */
    public boolean isTransactionActive() {
        return false;
    }

    public void shutdown() throws MatrixException {
        check(this);
        shutdown = true;
    }

    public void push(String user) {
        pushedFrom.add(this.user);
        this.user = user;
    }

    public boolean pop() {
        if (pushedFrom.isEmpty()) {
            return false;
        }
        user = pushedFrom.remove(pushedFrom.size() - 1);
        return true;
    }

    boolean isSuperUser() {
        return user == null && !pushedFrom.isEmpty();
    }

    static void check(Context context) throws MatrixException {
        if (context == null || !context.connected || context.shutdown) {
            throw new MatrixException("Context is not connected");
        }
    }
}
