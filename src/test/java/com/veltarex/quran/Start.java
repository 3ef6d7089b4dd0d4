package com.veltarex.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, with Robolectric as the host: it starts the activity that the
 * manifest names as launcher, as Android would, prints the surah list, taps the first surah and
 * prints what SuratActivity shows. Not a test: it runs only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the activity that the intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static ListActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Taps the list's row and starts the activity that the tap asked for. */
    static <T extends Activity> T tap(ListActivity list, int position) throws ClassNotFoundException {
        ListView listView = list.getListView();
        listView.performItemClick(listView.getChildAt(position), position, position);
        return start(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void start() throws Exception {
        ListActivity index = launch();
        ListAdapter surahs = index.getListAdapter();
        System.out.println(index.getClass().getSimpleName() + " shows:");
        for (int i = 0; i < surahs.getCount(); i++) {
            System.out.println("  " + surahs.getItem(i));
        }
        SuratActivity surat = tap(index, 0);
        System.out.println("Tapped the first surah; SuratActivity loads " + shadowOf(surat.webview).getLastLoadedUrl()
                + ", its button reads \"" + surat.btnTriggerFontSize.getText() + "\"");
    }
}
