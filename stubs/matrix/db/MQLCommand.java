package matrix.db;

import com.lanvebex.stubs.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Stand-in for the platform's command language: answers "print page $1 select $2" for a property of
 * a page, from the page properties of the settings. Other commands are refused.
 */
public final class MQLCommand {

    private static final Pattern PROPERTY = Pattern.compile("property\\[(.+)]");

    private MQLCommand() {
    }

    public static String exec(Context context, String command, String[] args) throws MatrixException {
        Context.check(context);
        Matcher property = PROPERTY.matcher(args.length == 2 ? args[1] : "");
        if (!"print page $1 select $2".equals(command) || !property.matches()) {
            throw new MatrixException("Command not supported: " + command);
        }
        String name = property.group(1);
        String value = Settings.get("page." + args[0] + "." + name);
        String output = "page " + args[0];
        return value == null ? output : output + "\n    property[" + name + "] = " + name + " value " + value;
    }
}
