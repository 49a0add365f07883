package matrix.util;

/** Stand-in for the platform's checked exception. */
public class MatrixException extends Exception {

    public MatrixException() {
        super();
    }

    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(Throwable cause) {
        super(cause);
    }
}
