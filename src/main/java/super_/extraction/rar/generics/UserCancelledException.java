package super_.extraction.rar.generics;

/**
 * Thrown between reads once the request is no longer needed.
 */
public class UserCancelledException extends Exception {

    public UserCancelledException(String message) {
        super(message);
    }

}
