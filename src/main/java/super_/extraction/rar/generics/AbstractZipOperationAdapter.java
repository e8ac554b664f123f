package super_.extraction.rar.generics;

/**
 * Gives both ZipOperation methods their "no answer" value, so an operation overrides only the
 * one that it is run through.
 */
public abstract class AbstractZipOperationAdapter implements ZipOperation {

    @Override
    public ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler, IntentChange intentChange) {
        return null;
    }

    @Override
    public long runForNumber(IZipFunctionUtil util, ProgressHandler progressHandler, IntentChange intentChange) {
        return -1;
    }

}
