package super_.extraction.rar.generics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Base of the app's activity. It keeps the running app's context, so that the engine, on any
 * thread, can read the app's strings.
 */
public abstract class AbstractQuickZipActivity extends Activity {

    private static volatile Context applicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = getApplicationContext();
    }

    public static String getStringSafe(int resourceId) {
        return getStringSafe(resourceId, "");
    }

    /**
     * @return the string resource, or the fallback when no app runs or the id is unknown
     */
    public static String getStringSafe(int resourceId, String fallback) {
        Context context = applicationContext;
        if (context != null) {
            try {
                return context.getString(resourceId);
            } catch (Resources.NotFoundException e) {
                // the fallback below
            }
        }
        return fallback;
    }

}
