package super_.extraction.rar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as opened on the zip that -Darchive names,
 * and prints the screen: mvn -q test -Dtest=StartQuickZip -Darchive=PATH
 * Its name is none of Surefire's test patterns, so a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartQuickZip {

    @Test
    public void start() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("archive")).getAbsoluteFile()));
        Activity activity = Robolectric.buildActivity(QuickZipActivity.class, intent).setup().get();
        awaitMessage(activity);
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * Runs what the worker posted to the UI thread until the job's message shows.
     */
    static TextView awaitMessage(Activity activity) throws InterruptedException {
        TextView message = activity.findViewById(R.id.message);
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (message.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message;
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                System.out.println(indent + "  " + adapter.getItem(position));
            }
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index), indent + "  ");
            }
        }
    }

}
