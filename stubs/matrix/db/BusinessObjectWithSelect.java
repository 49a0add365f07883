package matrix.db;

import matrix.util.StringList;

/** Stand-in for an object of the platform with the values of the selects it was read with. */
public class BusinessObjectWithSelect extends BusinessObject {

    private final StringList selects;

    BusinessObjectWithSelect(String id, StringList selects) {
        super(id);
        this.selects = selects;
    }

    public String getName() {
        return value("name");
    }

    public String getTypeName() {
        return value("type");
    }

    /** "project" or "attribute[NAME]", when it was among the selects. */
    public String getSelectData(String select) {
        if (!selects.contains(select)) {
            return null;
        }
        return value(select.startsWith("attribute[") ? "attribute." + select.substring(10, select.length() - 1) : select);
    }
}
