package super_.extraction.rar.generics;

/**
 * Asked between steps of an operation: false once the user cancelled or a newer request
 * replaced this one.
 */
public interface IntentChange {

    boolean isRequestStillNeeded();

}
