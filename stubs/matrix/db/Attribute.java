package matrix.db;

/** Stand-in for the value of an attribute of an object. */
public class Attribute {

    private final String value;

    public Attribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
