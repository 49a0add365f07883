/*
 * Reads an object's type, owner and attributes from the settings keys under "object.<id>.", and
 * any missing key reads as an empty string.
 */
package matrix.db;

import com.lanvebex.stubs.Settings;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for an object of the platform, read from the objects of the settings. Only its owner,
 * its readers, an admin or the super user may open it.
 */
public class BusinessObject {

    protected final String id;

    public BusinessObject(String id) {
        this.id = id;
    }

    public void open(Context context) throws MatrixException {
        Context.check(context);
        if (value("type").isEmpty()) {
            throw new MatrixException("No object " + id);
        }
        String user = context.getUser();
        if (!context.isSuperUser() && !value("owner").equals(user) && !Settings.list("object." + id + ".readers").contains(user)
                && !Settings.list("admins").contains(user)) {
            throw new MatrixException("User " + user + " may not read object " + id);
        }
    }

    public void close(Context context) {
    }

    public Attribute getAttributeValues(Context context, String name, boolean unused) {
        return new Attribute(value("attribute." + name));
    }

    public String getOwner(Context context) {
        return value("owner");
    }

    public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
        Context.check(context);
        return new BusinessObjectWithSelect(id, selects);
    }

    protected String value(String key) {
        String value = Settings.get("object." + id + "." + key);
        return value == null ? "" : value;
    }
}
