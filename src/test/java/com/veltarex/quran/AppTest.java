/*
 * Robolectric tests that drive the app as a user would, through Start's launch, tap and start
 * helpers. Each test opens the launcher or a surah and checks the result by reading the WebView
 * shadow's last loaded URL, the latest popup, the next started intent or public fields of the
 * activities. The last three tests pin down footnote lookup, font-size stepping and the default
 * text size with worked values.
 */
package com.veltarex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Robolectric's WebView does not search: this records what it was asked to find. */
    @Implements(WebView.class)
    public static class FindRecordingWebView extends ShadowWebView {
        /**
         * Static, so a test can read the last searched text without reaching the shadow instance;
         * it keeps only the most recent call.
         */
        static String found;

        @Implementation
        protected void findAllAsync(String find) {
            found = find;
        }
    }

    /**
     * Row 0 is the lowest shipped id after sorting, which the asset check shows is s1.
     */
    private SuratActivity openFirstSurah() throws Exception {
        return Start.tap(Start.launch(), 0);
    }

    private String lastUrl(SuratActivity surat) {
        return shadowOf(surat.webview).getLastLoadedUrl();
    }

    /**
     * The client must report the link as handled, so the WebView does not load it; the note text
     * is then read from the text view of the most recent popup.
     */
    private String footnote(SuratActivity surat, String url) {
        WebViewClient client = shadowOf(surat.webview).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(surat.webview, url));
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Returns the style string that the button click leaves behind, so callers can check the exact
     * CSS.
     */
    private String tapFontSize(SuratActivity surat) {
        surat.btnTriggerFontSize.performClick();
        return surat.CssSyle;
    }

    @Test
    public void launcherListsShippedSurahsAndOpensTheTappedOne() throws Exception {
        ListActivity index = Start.launch();
        // Two pages ship, and titles are built from the surah format string, so row 1 reads "Сура
        // 2".
        assertEquals(2, index.getListAdapter().getCount());
        assertEquals("Сура 2", index.getListAdapter().getItem(1));
        Activity started = Start.tap(index, 1);
        assertEquals(SuratActivity.class, started.getClass());
        // The id arrives as the string "2", not as an integer extra.
        assertEquals("2", started.getIntent().getStringExtra("id"));
    }

    @Test
    public void surahLoadsItsPageAndNotes() throws Exception {
        SuratActivity surat = openFirstSurah();
        assertEquals("file:///android_asset/s1.html", lastUrl(surat));
        // The notes text for surah 1 starts with its first marker.
        assertTrue(surat.suratNotes.startsWith("footnote1:"));
    }

    @Test
    public void footnoteLinkShowsItsOwnTextInAPopupAndKeepsThePage() throws Exception {
        SuratActivity surat = openFirstSurah();
        assertEquals("Образец сноски 2 к суре 1.", footnote(surat, "http://note2/"));
        // The URL is unchanged, so handling the link did not navigate away from the surah.
        assertEquals("file:///android_asset/s1.html", lastUrl(surat));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A touch on the popup's content view must dismiss it.
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void fontButtonInjectsAllFourRulesOnePxLarger() throws Exception {
        SuratActivity surat = openFirstSurah();
        tapFontSize(surat);
        String script = lastUrl(surat);
        assertTrue(script.startsWith("javascript:"));
        for (String rule : new String[]{"h4", ".text-ch", ".text-ar", ".meta"}) {
            // From the page's starting style, one tap must give 21px in all four selectors.
            assertTrue(rule, script.contains(rule + " {font-size:21px;}"));
        }
    }

    @Test
    @Config(shadows = FindRecordingWebView.class)
    public void typingSearchesThePage() throws Exception {
        SuratActivity surat = openFirstSurah();
        surat.txtSearch.setText("перевод");
        // Setting the text triggers findAllAsync with exactly the typed string.
        assertEquals("перевод", FindRecordingWebView.found);
    }

    @Test
    public void drawerOpensNotesAndShareAndHomeButtonOpensIt() throws Exception {
        SuratActivity surat = openFirstSurah();
        DrawerLayout drawer = surat.findViewById(R.id.activity_surat);
        assertTrue(surat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Idling the looper lets the drawer's open animation run, and computeScroll applies the
        // scroller's position, so isDrawerVisible can see the open drawer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.START));

        NavigationView nv = surat.findViewById(R.id.nv);
        nv.getMenu().performIdentifierAction(R.id.about, 0);
        // The About item's intent is started through a full lifecycle, so its rendered text can be
        // checked.
        NotesActivity about = Start.start(shadowOf(surat).getNextStartedActivity());
        assertTrue(about.tvNote.getText().toString().contains("Коран на чеченском языке"));
        nv.getMenu().performIdentifierAction(R.id.description, 0);
        // The description item passes the author text from the launcher's static field as the
        // "note" extra.
        assertEquals(cIndexActivity.author_string, shadowOf(surat).getNextStartedActivity().getStringExtra("note"));
        nv.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(surat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser; the inner intent's text must carry the package
        // name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.veltarex.quran"));
    }

    @Test
    public void textSizeSettingFromTheListMenuSetsThePageFont() throws Exception {
        ListActivity index = Start.launch();
        Menu menu = new RoboMenu(index);
        assertTrue(index.onCreateOptionsMenu(menu));
        // Item 0 is the only item the launcher adds, and it opens the settings.
        assertTrue(index.onOptionsItemSelected(menu.getItem(0)));
        PrefActivity prefs = Start.start(shadowOf(index).getNextStartedActivity());
        ((ListPreference) prefs.findPreference("TextSize")).setValue("3");
        // TextSize "3" gives a default font size of 20, while having no setting gives 16.
        assertEquals(20, Start.<SuratActivity>tap(index, 0).webview.getSettings().getDefaultFontSize());
    }

    @Test
    public void notesShowOnlyTheKnownImages() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)
                .putExtra("note", "<p>a<img src=\"s17_img_1.png\">b<img src=\"other.png\"></p>");
        NotesActivity notes = Start.start(intent);
        Spanned text = (Spanned) notes.tvNote.getText();
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        // The known image gets a real drawable with a positive width.
        assertEquals("s17_img_1.png", images[0].getSource());
        assertTrue(images[0].getDrawable().getIntrinsicWidth() > 0);
        // For an image the getter does not know, Html shows the system's "unknown image" mark.
        Drawable unknown = Resources.getSystem().getDrawable(
                com.android.internal.R.drawable.unknown_image, null);
        // getDrawable can return a new instance each time, so matching constant states shows that
        // both come from the same resource.
        assertSame(unknown.getConstantState(), images[1].getDrawable().getConstantState());
    }

    @Test
    public void rotationKeepsThePage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuratActivity.class).putExtra("id", "2");
        ActivityController<SuratActivity> controller = Robolectric.buildActivity(SuratActivity.class, intent).setup();
        // recreate destroys and rebuilds the activity, as a rotation does; the rebuilt one must
        // show s2 again.
        controller.recreate();
        assertEquals("file:///android_asset/s2.html", lastUrl(controller.get()));
    }

    @Test
    public void toastExpanderShowsTheToastAgain() throws Exception {
        Toast toast = Toast.makeText(RuntimeEnvironment.getApplication(), "x", Toast.LENGTH_LONG);
        new ToastExpander().showFor(toast, 1800);
        // The second show comes after 1750 ms; wait at most 5 s for it.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
            // Polls in 50 ms steps, up to 100 times, instead of one fixed wait.
            Thread.sleep(50);
        }
        assertEquals(2, ShadowToast.shownToastCount());
        // The toast's duration is now LENGTH_SHORT, the value it keeps after the second show.
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }

    // The rules that the reader rests on.

    @Test
    public void footnoteIsCutAtTheNextAndNotFoundInsideALongerNumber() throws Exception {
        SuratActivity surat = openFirstSurah();
        // The marker footnote1 must not match inside footnote12, and each note's text ends where
        // the next marker begins.
        surat.suratNotes = "footnote12:twelve.footnote1:one.footnote2:two.";
        assertEquals("one.", footnote(surat, "http://note1/"));
        assertEquals("twelve.", footnote(surat, "http://note12/"));
    }

    @Test
    public void fontSizeReadsDefaultsAndWraps() throws Exception {
        SuratActivity surat = openFirstSurah();
        surat.CssSyle = ".meta {font-size:20px;}";
        // A .meta size of 20px steps to 17px.
        assertEquals(".meta {font-size:17px;}", tapFontSize(surat));
        surat.CssSyle = "h4 {color:red;}";
        // A rule with no size reads as its default and steps to 19px.
        assertEquals("h4 {font-size:19px;}", tapFontSize(surat));
        surat.CssSyle = "h4 {font-size:48px;}";
        // 48px, above the range, wraps to 16px.
        assertEquals("h4 {font-size:16px;}", tapFontSize(surat));
    }

    @Test
    public void missingTextSizeKeepsTheDefaultFont() throws Exception {
        // Precondition: a fresh install has no TextSize setting, so the default font applies.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("TextSize"));
        assertEquals(16, openFirstSurah().webview.getSettings().getDefaultFontSize());
    }
}
