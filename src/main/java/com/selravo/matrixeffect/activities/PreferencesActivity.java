/*
 * Builds the settings screen for the falling-code animation. It loads the preference list from
 * XML, keeps each preference's title showing its stored value, and checks that the minimum code
 * length stays below the maximum. It also lets the user pick a background image, import, export,
 * remove or share settings, reset everything to defaults, and see a banner ad. init() looks up
 * every preference and attaches the two shared listeners. displayValues() then reads the stored
 * values and writes them into the titles, so it must run after init(). After an import or a reset,
 * the screen is cleared and rebuilt by calling init() and then displayValues().
 */
package com.selravo.matrixeffect.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.rarepebble.colorpicker.ColorPreference;
import com.selravo.matrixeffect.R;
import com.selravo.matrixeffect.components.SeekBarDialogPreference;
import com.selravo.matrixeffect.services.MatrixWallpaperService;
import com.selravo.matrixeffect.utils.InfosWrapper;
import com.selravo.matrixeffect.utils.Util;
import com.selravo.matrixeffect.views.MatrixView;

import java.io.File;

/**
 * Settings activity built on AdPreferenceActivity. It calls the inherited configureInterstitialAd,
 * manageInterstitialAd and sendScreenView, and supplies getContext and getScreenName in return.
 */
public class PreferencesActivity extends AdPreferenceActivity {

    /**
     * Created only when the layout has a visible banner container; otherwise it stays null, which
     * is why every lifecycle method checks it before use.
     */
    private AdView adView;

    /**
     * Request codes that onActivityResult uses to tell the image picker's result from the
     * settings-file picker's result; they only need to differ from each other.
     */
    private static final int PICK_IMAGE = 156156;
    private static final int PICK_FILE = 815815;

    /**
     * These preference references are filled by installPrefsListener and replaced each time init()
     * rebuilds the screen, so they always point at the preferences currently on screen.
     */
    private ColorPreference backgroundPref;
    private ColorPreference colorPref;
    private Preference importPref;
    private Preference exportPref;
    private Preference removePref;
    private Preference sharePref;
    private Preference aboutPref;
    private Preference contactPref;
    private Preference websitePref;
    private Preference othersPref;
    private Preference ratePref;
    private CheckBoxPreference wallpaperPref;
    private SeekBarDialogPreference refreshRatePref;
    private SeekBarDialogPreference codeSizePref;
    private SeekBarDialogPreference ratioStartPref;
    private SeekBarDialogPreference ratioRegenerationPref;
    private SeekBarDialogPreference ratioHStartPref;
    private SeekBarDialogPreference ratioHRegenerationPref;
    private SeekBarDialogPreference codeLengthMinPref;
    private SeekBarDialogPreference codeLengthMaxPref;
    private CheckBoxPreference touchMatrixPref;
    private CheckBoxPreference showTouchPref;
    private SeekBarDialogPreference codeMinSpeedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home button sends the user up to TestActivity, as handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // init() must run before anything touches the preference fields; onResume's displayValues
        // depends on them.
        init();

        // INTERSTITIAL
        configureInterstitialAd();

        // The banner is built only if the inflated layout has the container and it is not GONE, so
        // a layout without it simply shows no banner.
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adView);
        if (adLayout != null && adLayout.getVisibility() != View.GONE) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.SMART_BANNER);

            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void init() {
        // Preferences are inflated first, then the layout, then the listeners, because
        // installPrefsListener looks up preferences that exist only after the XML is loaded. When
        // called again after setPreferenceScreen(null), this starts from a fresh screen, so
        // nothing is added twice.
        addPreferencesFromResource(R.xml.prefs);
        setContentView(R.layout.prefs);
        installPrefsListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Titles are refreshed on every resume, so values changed while the activity was hidden
        // show up here.
        displayValues();
        // ADVIEW
        if (adView != null) {
            adView.resume();
        }
        // The banner resumes before the interstitial and screen-view calls from the base class.
        manageInterstitialAd();
        sendScreenView(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Reads each stored value with the same defaults that resetDefaultPrefs writes, adds a unit
     * and puts it into the title through updateEntry. For example, an unset codeSize gives 40 and
     * a title of the form "label : 40 px". The "chars" preference gets its change listener here
     * rather than in installPrefsListener.
     */
    private void displayValues() {
        Preference charsPref = findPreference("chars");
        charsPref.setOnPreferenceChangeListener(prefChangeListener);
        String charsValue = Util.getPreferenceValue("chars", "Matrix",
                getApplicationContext());
        updateEntry(charsPref, R.string.title_char, charsValue);

        String filePath = Util.getPreferenceValue("wallpaperPath", "",
                getApplicationContext());
        // Shows the saved image path under the checkbox; with no saved path the default empty
        // string clears the summary.
        wallpaperPref.setSummary(filePath);

        int codeSize = Util.getPreferenceValue("codeSize", 40,
                getApplicationContext());
        updateEntry(codeSizePref, R.string.code_size, codeSize + " px");

        int refreshRate = Util.getPreferenceValue("refreshRate", 12,
                getApplicationContext());
        updateEntry(refreshRatePref, R.string.refresh_rate, refreshRate
                + " ms");
        int ratioStart = Util.getPreferenceValue("ratioStart", 40,
                getApplicationContext());
        updateEntry(ratioStartPref, R.string.ratio_start, ratioStart + " %");
        int ratioRegeneration = Util.getPreferenceValue("ratioRegeneration",
                58, getApplicationContext());
        updateEntry(ratioRegenerationPref, R.string.ratio_regeneration,
                ratioRegeneration + " %");
        int ratioHStart = Util.getPreferenceValue("ratioHStart", 20,
                getApplicationContext());
        updateEntry(ratioHStartPref, R.string.ratio_h_start, ratioHStart + " %");
        int ratioHRegeneration = Util.getPreferenceValue("ratioHRegeneration",
                35, getApplicationContext());
        updateEntry(ratioHRegenerationPref, R.string.ratio_h_regeneration,
                ratioHRegeneration + " %");
        int codeLengthMin = Util.getPreferenceValue("codeLengthMin", 2,
                getApplicationContext());
        updateEntry(codeLengthMinPref, R.string.code_length_min,
                codeLengthMin + "");
        int codeLengthMax = Util.getPreferenceValue("codeLengthMax", 25,
                getApplicationContext());
        updateEntry(codeLengthMaxPref, R.string.code_length_max,
                codeLengthMax + "");
        int codeMinSpeed = Util.getPreferenceValue("codeMinSpeed", 11,
                getApplicationContext());
        updateEntry(codeMinSpeedPref, R.string.code_min_speed,
                codeMinSpeed + "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.prefs_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes up to TestActivity, starting a new task stack when the system says one is
        // needed. Reset restores all defaults, and every item, handled or not, is reported as
        // consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, TestActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.from(this).addNextIntent(upIntent)
                            .startActivities();
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            case R.id.reset:
                resetDefaultPrefs();
                break;
        }

        return true;
    }

    /**
     * The casts assume the XML declares each key with the matching preference type; a mismatch
     * throws ClassCastException. Only "rate" and "others" are null-checked because only they may
     * be missing from the XML. showTouch and touchMatrix get no listener; they are kept only so
     * resetDefaultPrefs can re-check them.
     */
    private void installPrefsListener() {
        backgroundPref = (ColorPreference) findPreference("backgroundColor");
        backgroundPref.setOnPreferenceChangeListener(prefChangeListener);

        colorPref = (ColorPreference) findPreference("codeColor");
        colorPref.setOnPreferenceChangeListener(prefChangeListener);

        wallpaperPref = (CheckBoxPreference) findPreference("wallpaperImg");
        wallpaperPref.setOnPreferenceChangeListener(prefChangeListener);

        refreshRatePref = (SeekBarDialogPreference) findPreference("refreshRate");
        refreshRatePref.setOnPreferenceChangeListener(prefChangeListener);

        codeSizePref = (SeekBarDialogPreference) findPreference("codeSize");
        codeSizePref.setOnPreferenceChangeListener(prefChangeListener);

        ratioStartPref = (SeekBarDialogPreference) findPreference("ratioStart");
        ratioStartPref.setOnPreferenceChangeListener(prefChangeListener);

        ratioRegenerationPref = (SeekBarDialogPreference) findPreference("ratioRegeneration");
        ratioRegenerationPref.setOnPreferenceChangeListener(prefChangeListener);

        ratioHStartPref = (SeekBarDialogPreference) findPreference("ratioHStart");
        ratioHStartPref.setOnPreferenceChangeListener(prefChangeListener);

        ratioHRegenerationPref = (SeekBarDialogPreference) findPreference("ratioHRegeneration");
        ratioHRegenerationPref.setOnPreferenceChangeListener(prefChangeListener);

        codeLengthMinPref = (SeekBarDialogPreference) findPreference("codeLengthMin");
        codeLengthMinPref.setOnPreferenceChangeListener(prefChangeListener);

        codeLengthMaxPref = (SeekBarDialogPreference) findPreference("codeLengthMax");
        codeLengthMaxPref.setOnPreferenceChangeListener(prefChangeListener);

        showTouchPref = (CheckBoxPreference) findPreference("showTouch");
        touchMatrixPref = (CheckBoxPreference) findPreference("touchMatrix");

        codeMinSpeedPref = (SeekBarDialogPreference) findPreference("codeMinSpeed");
        codeMinSpeedPref.setOnPreferenceChangeListener(prefChangeListener);

        importPref = findPreference("import");
        importPref.setOnPreferenceClickListener(prefClickListener);

        exportPref = findPreference("export");
        exportPref.setOnPreferenceClickListener(prefClickListener);

        removePref = findPreference("remove");
        removePref.setOnPreferenceClickListener(prefClickListener);

        sharePref = findPreference("share");
        sharePref.setOnPreferenceClickListener(prefClickListener);

        aboutPref = findPreference("about");
        aboutPref.setOnPreferenceClickListener(prefClickListener);

        // Absent from some preference XML, so the listener is attached only when it exists.
        ratePref = findPreference("rate");
        if (ratePref != null)
            ratePref.setOnPreferenceClickListener(prefClickListener);

        othersPref = findPreference("others");
        if (othersPref != null)
            othersPref.setOnPreferenceClickListener(prefClickListener);

        websitePref = findPreference("website");
        websitePref.setOnPreferenceClickListener(prefClickListener);

        contactPref = findPreference("contact");
        contactPref.setOnPreferenceClickListener(prefClickListener);
    }

    /**
     * Dispatches clicks on the action preferences by key; unknown keys do nothing, and every click
     * is reported as handled.
     */
    private OnPreferenceClickListener prefClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            if ("import".equals(key)) {
                // Any file type is accepted; the chosen file comes back to onActivityResult under
                // PICK_FILE and is handed to Util.importPrefs there.
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), PICK_FILE);
            } else if ("export".equals(key)) {
                // exportPrefs returns the written path or null. On success, the "#path#" marker in
                // the message is replaced by that path; on null, the failure text is shown.
                String exportPath = Util.exportPrefs(getApplicationContext());
                Toast.makeText(
                        getApplicationContext(),
                        exportPath != null ? getString(R.string.export_ok).replace("#path#", exportPath) : getString(R.string.export_ko),
                        Toast.LENGTH_LONG).show();
            } else if ("remove".equals(key)) {
                boolean ok = Util.removePrefs();
                Toast.makeText(getApplicationContext(),
                        ok ? getString(R.string.remove_ok) : getString(R.string.remove_ko),
                        Toast.LENGTH_SHORT).show();
            } else if ("share".equals(key)) {
                Util.sharePrefs(getApplicationContext());
            } else if ("about".equals(key)) {
                showAbout();
            } else if ("others".equals(key)) {
                InfosWrapper.otherApps(getApplicationContext());
            } else if ("website".equals(key)) {
                Util.launchUrl(getApplicationContext(),
                        getString(R.string.website_url));
            } else if ("rate".equals(key)) {
                InfosWrapper.rate(getApplicationContext());
            } else if ("contact".equals(key)) {
                Util.contact(getApplicationContext());
            }

            return true;
        }
    };

    /**
     * Returning false tells the framework not to store the new value; only an invalid code-length
     * pair does that, and every other key is accepted.
     */
    private OnPreferenceChangeListener prefChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            // Colour changes are accepted as they are, because their titles carry no value text.
            if ("backgroundColor".equals(key) || "codeColor".equals(key)) {
            } else if ("chars".equals(key)) {
                updateEntry(preference, R.string.title_char,
                        (String) newValue);
            } else if ("wallpaperImg".equals(key)) {
                Boolean selected = (Boolean) newValue;

                // Only checking the box opens the picker, after raising the REFRESH_BITMAP flags
                // on the view and the wallpaper service. Unchecking just stores false and keeps
                // the old path.
                if (selected) {
                    MatrixView.REFRESH_BITMAP = true;
                    MatrixWallpaperService.REFRESH_BITMAP = true;

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
                }

            } else if ("codeSize".equals(key)) {
                updateEntry(preference, R.string.code_size, newValue + " px");
            } else if ("refreshRate".equals(key)) {
                updateEntry(preference, R.string.refresh_rate, newValue
                        + " ms");
            } else if ("ratioRegeneration".equals(key)) {
                updateEntry(preference, R.string.ratio_regeneration, newValue
                        + " %");
            } else if ("ratioStart".equals(key)) {
                updateEntry(preference, R.string.ratio_start, newValue + " %");
            } else if ("ratioHRegeneration".equals(key)) {
                updateEntry(preference, R.string.ratio_h_regeneration,
                        newValue + " %");
            } else if ("ratioHStart".equals(key)) {
                updateEntry(preference, R.string.ratio_h_start, newValue
                        + " %");
            } else if ("codeLengthMin".equals(key)) {
                // The new minimum is compared with the stored maximum, whose default is 25. With a
                // maximum of 25, a new minimum of 25 is rejected with a toast and the old value
                // and title stay; 24 is accepted. The cast assumes the seek-bar preference
                // delivers an Integer.
                int codeLengthMax = Util.getPreferenceValue("codeLengthMax",
                        25, getApplicationContext());
                int codeLengthMin = ((Integer) newValue).intValue();
                if (codeLengthMin >= codeLengthMax) {
                    Toast.makeText(PreferencesActivity.this,
                            "Code length min must be inf to max",
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    updateEntry(preference, R.string.code_length_min, String.valueOf(newValue));
                }
            } else if ("codeLengthMax".equals(key)) {
                // Mirror of the minimum check. With a stored minimum of 2, a new maximum of 2 is
                // rejected and 3 is accepted, so the range always keeps min < max.
                int codeLengthMin = Util.getPreferenceValue("codeLengthMin", 2,
                        getApplicationContext());
                int codeLengthMax = ((Integer) newValue).intValue();
                if (codeLengthMin >= codeLengthMax) {
                    Toast.makeText(PreferencesActivity.this,
                            "Code length min must be inf to max",
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    updateEntry(preference, R.string.code_length_max, String.valueOf(newValue));
                }
            } else if ("codeMinSpeed".equals(key)) {
                updateEntry(preference, R.string.code_min_speed, String.valueOf(newValue));
            }
            return true;
        }
    };

    /**
     * Builds titles as "label : value". A null or empty value leaves the previous title in place
     * instead of showing a bare label.
     */
    private void updateEntry(Preference pref, int labelId, String value) {
        CharSequence label = getString(labelId);
        if (value != null && !"".equals(value)) {
            pref.setTitle(label + " : " + value);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Handles a successful image pick. A file: URI already holds the path; any other URI is
        // resolved through the MediaStore DATA column.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            Uri selectedImage = imageReturnedIntent.getData();

            String filePath;

            if (selectedImage != null && selectedImage.toString().contains("file:")) {

                filePath = selectedImage.getPath();

            } else {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // No cursor, no row or no DATA column leaves the path null.
                filePath = null;
                // The cursor is closed in finally, so it is released even if reading the row
                // throws.
                if (cursor != null) {
                    try {
                        // Move to first row
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (columnIndex >= 0) {
                                filePath = cursor.getString(columnIndex);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            // The path is saved and shown only when one was found. Otherwise the checkbox stays
            // checked while the stored path and summary keep their earlier value.
            if (filePath != null) {
                Util.saveInPreferences(getApplicationContext(), "wallpaperPath", filePath);
                wallpaperPref.setSummary(filePath);
            }
        }

        // A cancelled image pick unchecks the box, so it is not left checked with no image chosen.
        if (resultCode == RESULT_CANCELED && requestCode == PICK_IMAGE) {
            wallpaperPref.setChecked(false);
        }

        if (resultCode == RESULT_OK && requestCode == PICK_FILE) {
            Uri uri = imageReturnedIntent.getData();

            // Get the File path from the Uri
            File file = FileUtils.getFile(uri);
            if (file != null) {
                boolean ok = Util.importPrefs(getApplicationContext(), file);
                if (ok) {
                    // After a successful import, the screen is rebuilt from scratch so every
                    // preference widget and title shows the imported values, not the ones loaded
                    // earlier.
                    setPreferenceScreen(null);
                    init();
                    displayValues();
                }
                Toast.makeText(this, ok ? getString(R.string.import_ok) : getString(R.string.import_ko), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes each default directly to storage, using the same values displayValues falls back to,
     * then rebuilds the screen so the preference widgets read them back.
     */
    private void resetDefaultPrefs() {
        Context context = getApplicationContext();

        // back & font color
        Util.saveInPreferences(context, "backgroundColor", Util.convertToColorInt("#000000"));
        // Colours are stored as ints converted from the hex strings.
        Util.saveInPreferences(context, "codeColor", Util.convertToColorInt("#00FF00"));

        Util.saveInPreferences(context, "chars", "Matrix");

        // The flag is stored and the live checkbox is also unchecked, so the widget agrees with
        // storage before the rebuild.
        Util.saveInPreferences(context, "wallpaperImg", false);
        wallpaperPref.setChecked(false);
        // An empty path matches the default displayValues reads, which clears the summary.
        Util.saveInPreferences(context, "wallpaperPath", "");

        // refresh rate
        Util.saveInPreferences(context, "refreshRate", 12);

        // code size
        Util.saveInPreferences(context, "codeSize", 40);

        // code lengths
        Util.saveInPreferences(context, "codeLengthMin", 2);
        Util.saveInPreferences(context, "codeLengthMax", 25);

        // code ratios
        Util.saveInPreferences(context, "ratioStart", 40);
        Util.saveInPreferences(context, "ratioRegeneration", 58);

        // horizontal
        Util.saveInPreferences(context, "ratioHStart", 20);
        Util.saveInPreferences(context, "ratioHRegeneration", 35);

        // Both touch options default to on, set in storage and on their checkboxes.
        Util.saveInPreferences(context, "touchMatrix", true);
        touchMatrixPref.setChecked(true);
        Util.saveInPreferences(context, "showTouch", true);
        showTouchPref.setChecked(true);

        Util.saveInPreferences(context, "codeMinSpeed", 11);

        // Clearing the screen before init() keeps the XML from being added on top of the existing
        // preferences; displayValues then rewrites the titles from the new stored values.
        setPreferenceScreen(null);
        init();
        displayValues();

        Toast.makeText(this, getResources().getString(R.string.default_resetted),
                Toast.LENGTH_SHORT).show();
    }

    private void showAbout() {
        // Plain informational dialog with a single OK button and no callback.
        new MaterialDialog.Builder(this)
                .title(R.string.about_title)
                .content(R.string.about_msg)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Lets the base class use this activity as its Context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getScreenName() {
        // Fixed name this screen returns to the base class when it asks for one.
        return "Prefs4";
    }
}
