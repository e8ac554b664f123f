/*
 * Callback that runs one archive action against a given util, returning a result object or a
 * number.
 */
package super_.extraction.rar.generics;

public interface ZipOperation {

    ZipFunctionResult run(IZipFunctionUtil util, ProgressHandler progressHandler, IntentChange intentChange);

    long runForNumber(IZipFunctionUtil util, ProgressHandler progressHandler, IntentChange intentChange);

}
