/*
 * Drives the settings screen under Robolectric the way a user would. Rows are clicked through the
 * list view, dialogs are worked through their widgets and buttons, and start-for-result requests
 * are answered with chosen data. Each test then checks the stored preferences, titles and toasts.
 * A fresh activity is built before each test, and the shadow named in @Config applies to every
 * test, making shouldUpRecreateTask answer true. The helpers go in order: click opens something,
 * then pick, receive or started consumes what it opened.
 */
package com.selravo.matrixeffect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selravo.matrixeffect.R;
import com.selravo.matrixeffect.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreferencesActivityTest.ShadowPickerTaskActivity.class)
public class PreferencesActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built the same way as Util.exportFile, so tests can check and tamper with the exported file
     * directly.
     */
    private final File exported = new File(Environment.getExternalStorageDirectory(), "matrixeffect_settings.txt");
    private PreferencesActivity activity;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so the preference list is
        // filled before each test.
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private Preference pref(String key) {
        return activity.findPreference(key);
    }

    private void click(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so they are matched by
            // identity to find the row index.
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, i);
                // Runs what the click posted, such as showing a dialog or a toast, before the test
                // looks for it.
                idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /**
     * Depth-first and in child order, so the found views come out in layout order; pick relies on
     * that to match values to bars.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Moves the seek bars of the open dialog, then presses OK. */
    private void pick(int... progress) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> bars = find(dialog.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
        for (int i = 0; i < progress.length; i++) bars.get(i).setProgress(progress[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private Intent started() {
        // Each call removes the intent it returns, so consecutive calls see consecutive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void receive(int resultCode, Uri data) {
        // The result is routed by the pending request's intent, which this takes from the queue of
        // starts for result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(data));
        idleMainLooper();
    }

    @Test
    public void showsEverySettingWithItsValueAndABanner() {
        assertEquals("Code size : 40 px", pref("codeSize").getTitle());
        assertEquals("Refresh rate : 12 ms", pref("refreshRate").getTitle());
        assertEquals("Columns regeneration : 58 %", pref("ratioRegeneration").getTitle());
        assertEquals("Code length max : 25", pref("codeLengthMax").getTitle());
        assertEquals("Characters : Matrix", pref("chars").getTitle());
        RelativeLayout banner = activity.findViewById(R.id.adView);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(1, find(activity.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).size());
    }

    @Test
    public void seekBarValuesAreStoredAndALengthMinNotBelowMaxIsRefused() {
        click("codeSize");
        // Progress is the wanted value minus the setting's minimum, here 10: progress 40 should
        // store 50.
        pick(50 - 10);
        assertEquals(50, Util.getPreferenceValue("codeSize", 0, app));
        assertEquals("Code size : 50 px", pref("codeSize").getTitle());

        click("codeLengthMin");
        // Progress 24 on a minimum of 1 asks for 25, equal to the max of 25, so the value must be
        // refused with a toast and stay 2.
        pick(25 - 1);
        assertEquals("Code length min must be inf to max", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Util.getPreferenceValue("codeLengthMin", 0, app));
        assertEquals("Code length min : 2", pref("codeLengthMin").getTitle());

        click("codeLengthMax");
        // With min at 2 the max may drop to 3: progress 1 plus the minimum 2.
        pick(3 - 2);
        assertEquals(3, Util.getPreferenceValue("codeLengthMax", 0, app));
    }

    @Test
    public void coloursCharSetAndCheckboxesAreStored() {
        click("codeColor");
        // The bars are taken in layout order as red, green and blue; with full alpha, 255, 0 and
        // 128 give #FFFF0080.
        pick(255, 0, 128);
        assertEquals("#FFFF0080", Util.getColorsFromPreferences(app).get("codeColor"));
        click("backgroundColor");
        pick(0, 0, 255);
        assertEquals("#FF0000FF", Util.getColorsFromPreferences(app).get("backgroundColor"));

        click("chars");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleMainLooper();
        assertEquals("Binary", Util.getPreferenceValue("chars", "", app));
        assertEquals("Characters : Binary", pref("chars").getTitle());

        click("overlap");
        click("multicodes");
        // Each click flips a checkbox; reading with the opposite of the expected value as default
        // makes a missing key fail.
        assertFalse(Util.getPreferenceValue("overlap", true, app));
        assertTrue(Util.getPreferenceValue("multicodes", false, app));
    }

    @Test
    public void aPickedPictureIsStoredAndACancelUnticks() throws Exception {
        CheckBoxPreference picture = (CheckBoxPreference) pref("wallpaperImg");
        click("wallpaperImg");
        assertTrue(picture.isChecked());
        // The path of a file URI is expected to be stored as is and shown as the summary.
        receive(Activity.RESULT_OK, Uri.parse("file:///sdcard/pic.png"));
        assertEquals("/sdcard/pic.png", Util.getPreferenceValue("wallpaperPath", "", app));
        assertEquals("/sdcard/pic.png", picture.getSummary());

        // a provider that gives no row keeps the previous picture
        click("wallpaperImg");
        // The first click unticks the box; this second one ticks it again and must start a new
        // pick.
        click("wallpaperImg");
        receive(Activity.RESULT_OK, Uri.parse("content://media/external/images/media/1"));
        assertEquals("/sdcard/pic.png", Util.getPreferenceValue("wallpaperPath", "", app));

        click("wallpaperImg");
        click("wallpaperImg");
        // Cancelling the pick is expected to untick the box and store false.
        receive(Activity.RESULT_CANCELED, null);
        assertFalse(picture.isChecked());
        assertFalse(Util.getPreferenceValue("wallpaperImg", true, app));
    }

    @Test
    public void exportWritesTheFileOrSaysItFailed() {
        click("export");
        assertEquals("Settings exported to " + exported.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(exported.isFile());

        exported.delete();
        // A directory at the export path makes opening it for writing fail, so exportPrefs returns
        // null and the failure toast must show.
        exported.mkdir();
        click("export");
        assertEquals("Settings could not be exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importRestoresEveryTypeAndRebuildsTheScreen() throws Exception {
        Util.saveInPreferences(app, "codeSize", 60);
        Util.saveInPreferences(app, "chars", "Letters");
        Util.saveInPreferences(app, "overlap", false);
        // The file now holds 60, Letters and false; the next three lines change every value so the
        // import has something to restore.
        click("export");
        Util.saveInPreferences(app, "codeSize", 30);
        Util.saveInPreferences(app, "chars", "Binary");
        Util.saveInPreferences(app, "overlap", true);

        click("import");
        receive(Activity.RESULT_OK, Uri.fromFile(exported));
        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast());
        assertEquals(60, Util.getPreferenceValue("codeSize", 0, app));
        assertEquals("Letters", Util.getPreferenceValue("chars", "", app));
        assertFalse(Util.getPreferenceValue("overlap", true, app));
        assertEquals("Code size : 60 px", pref("codeSize").getTitle());
        // Checking the title and checkbox shows the screen was rebuilt from the imported values,
        // not only the store.
        assertFalse(((CheckBoxPreference) pref("overlap")).isChecked());

        // a content URI holding a local path, and a file that is no settings file
        File bad = new File(app.getFilesDir(), "bad.txt");
        try (FileWriter out = new FileWriter(bad)) {
            out.write("not a settings file\n");
        }
        click("import");
        // The file's single line loads as key "not" with value "a settings file"; having no type
        // tag, it makes Util.importPrefs refuse the file, so codeSize must stay 60.
        receive(Activity.RESULT_OK, Uri.parse("content://files" + bad.getPath()));
        assertEquals("Settings could not be imported", ShadowToast.getTextOfLatestToast());
        assertEquals(60, Util.getPreferenceValue("codeSize", 0, app));
    }

    @Test
    public void removeDeletesTheExportedFileOnce() {
        click("export");
        click("remove");
        assertEquals("Exported settings removed", ShadowToast.getTextOfLatestToast());
        assertFalse(exported.exists());
        // The file is gone after the first removal, so delete now returns false and a different
        // toast shows.
        click("remove");
        assertEquals("No exported settings to remove", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheExportedFile() {
        click("export");
        click("share");
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(exported), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aboutOpensADialog() {
        click("about");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        List<TextView> texts = find(about.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>());
        // contentEquals compares text even when getText returns a spanned CharSequence rather than
        // a String.
        assertTrue(texts.stream().anyMatch(t -> "About".contentEquals(t.getText())));
    }

    @Test
    public void websiteContactRateAndOthersOpenTheirPages() {
        click("website");
        // started consumes one intent per click, so each assertion sees the page its click opened.
        assertEquals("http://www.selravo.com", started().getDataString());
        click("contact");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@selravo.com", mail.getDataString());
        click("rate");
        assertEquals("market://details?id=com.selravo.matrixeffect", started().getDataString());
        click("others");
        assertEquals("market://search?q=pub:Selravo", started().getDataString());
    }

    @Test
    public void resetRestoresTheDefaults() {
        Util.saveInPreferences(app, "codeSize", 60);
        Util.saveInPreferences(app, "codeColor", Util.convertToColorInt("#FF0000"));
        Util.saveInPreferences(app, "touchMatrix", false);
        // The reset menu item is expected to restore the defaults: code size 40, green code colour
        // and touchMatrix ticked.
        shadowOf(activity).clickMenuItem(R.id.reset);
        assertEquals(40, Util.getPreferenceValue("codeSize", 0, app));
        assertEquals("#FF00FF00", Util.getColorsFromPreferences(app).get("codeColor"));
        assertTrue(Util.getPreferenceValue("touchMatrix", false, app));
        assertEquals("Code size : 40 px", pref("codeSize").getTitle());
        assertEquals("Settings reset to default", ShadowToast.getTextOfLatestToast());
    }

    /** The host's answer when the settings were opened from the wallpaper picker's task. */
    @Implements(Activity.class)
    public static class ShadowPickerTaskActivity extends ShadowActivity {
        @Implementation
        protected boolean shouldUpRecreateTask(Intent targetIntent) {
            // Answers true for any target intent, as if up navigation had to build a new task.
            return true;
        }
    }

    @Test
    public void upGoesToThePreview() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = started();
        assertNotNull(up);
        // Up is expected to start the preview activity and finish the settings screen.
        assertEquals(TestActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
