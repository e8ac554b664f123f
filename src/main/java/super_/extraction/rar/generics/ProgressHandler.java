package super_.extraction.rar.generics;

/**
 * Shows the progress of an operation, 0 to 100, with a line of text.
 */
public interface ProgressHandler {

    void tick(int amount);

    void setProgress(int progress);

    void setText(CharSequence text);

    void reset();

    void show();

    void complete();

    void hide();

}
