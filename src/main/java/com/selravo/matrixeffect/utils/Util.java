/*
 * Holds static state that the drawing code reads, such as the random source, the character set and
 * the decoded wallpaper picture, along with the settings helpers. Every setting lives in the
 * default SharedPreferences and is read and written through typed overloads that commit at once.
 * exportPrefs writes all entries to a Properties file in external storage, each value tagged with
 * its class's simple name, and importPrefs parses that form back. The remaining helpers start
 * share, view and mail intents as new tasks.
 */
package com.selravo.matrixeffect.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.selravo.matrixeffect.R;
import com.selravo.matrixeffect.model.Chars;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * State shared by both renderers, and the settings store with its export file.
 */
public class Util {

    public static final Random RANDOM = new Random();

    /**
     * Mutable: randomChar reads CHARS_CODE on each call, so assigning it changes the next
     * characters drawn.
     */
    public static Chars CHARS_CODE = Chars.MATRIX;
    public static int CODE_LENGTH_MIN = 2;
    public static int CODE_LENGTH_MAX = 25;

    /**
     * Divisors of a line's limit for "multicodes": a follower starts before the head reaches the
     * bottom.
     */
    public static final float[] MULTI_CODES_VALUE = new float[]{1f, 1.5f, 2f, 3f};

    /**
     * Pixel offsets for "overlap".
     */
    public static final int[] OVERLAP_VALUE = new int[]{-8, -4, 0, 4, 8};

    /**
     * Keys whose change rebuilds the grid: those generateColumns reads.
     */
    public static final String[] PREF_PROP = new String[]{"codeLengthMin", "codeLengthMax",
            "codeSize", "codeMinSpeed", "ratioStart", "ratioHStart", "horizontalCol"};

    public static Bitmap WALLPAPER_BITMAP;
    /**
     * Path last decoded; it is null until the first configureWallpaperBitmap call, so that call
     * always decodes or clears.
     */
    private static String wallpaperPath;

    private static final String EXPORT_FILE = "matrixeffect_settings.txt";

    public static String randomChar() {
        String chars = CHARS_CODE.chars();
        // nextInt(length) gives an index from 0 to length - 1; with BINARY each of its two
        // characters comes up half the time.
        return String.valueOf(chars.charAt(RANDOM.nextInt(chars.length())));
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreferenceValue(String key, String defaultValue, Context context) {
        return prefs(context).getString(key, defaultValue);
    }

    public static int getPreferenceValue(String key, int defaultValue, Context context) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static boolean getPreferenceValue(String key, boolean defaultValue, Context context) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void saveInPreferences(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void saveInPreferences(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void saveInPreferences(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int convertToColorInt(String color) {
        return Color.parseColor(color);
    }

    /**
     * The two colours as "#AARRGGBB" strings, which Color.parseColor accepts.
     */
    public static HashMap<String, String> getColorsFromPreferences(Context context) {
        HashMap<String, String> colors = new HashMap<String, String>();
        // %08X prints all eight hex digits of the int, alpha first, so the default Color.GREEN,
        // 0xFF00FF00, becomes "#FF00FF00".
        colors.put("backgroundColor", String.format("#%08X",
                getPreferenceValue("backgroundColor", Color.BLACK, context)));
        colors.put("codeColor", String.format("#%08X",
                getPreferenceValue("codeColor", Color.GREEN, context)));
        return colors;
    }

    /**
     * Called every frame, so the picture is decoded again only when its path changed.
     */
    public static void configureWallpaperBitmap(Context context) {
        String path = getPreferenceValue("wallpaperPath", "", context);
        // Example: the first call with "" compares against null, so it sets the path and clears
        // the bitmap; later calls with "" return here.
        if (path.equals(wallpaperPath)) {
            return;
        }
        wallpaperPath = path;
        // An empty path means no picture; decodeFile also gives null for a file it cannot read or
        // decode.
        WALLPAPER_BITMAP = "".equals(path) ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * Keeps the delay factors no greater than codeMinSpeed: a larger factor is slower.
     */
    public static long[] filterArray(long[] speeds, int codeMinSpeed) {
        long[] filtered = new long[speeds.length];
        int n = 0;
        for (long speed : speeds) {
            if (speed <= codeMinSpeed) {
                filtered[n++] = speed;
            }
        }
        // Example: speeds {1, 2, 3, 5} with codeMinSpeed 3 gives {1, 2, 3}; if none qualify the
        // result is empty.
        return Arrays.copyOf(filtered, n);
    }

    /**
     * Draws uniformly among entries not equal to last, so {1, 1, 3} with last 3 always gives 1.
     * When every entry equals last, any entry is returned; values must not be empty, since
     * nextInt(0) throws.
     */
    public static long randomDifferent(long[] values, long last) {
        List<Long> others = new ArrayList<Long>();
        for (long value : values) {
            if (value != last) {
                others.add(value);
            }
        }
        if (others.isEmpty()) {
            return values[RANDOM.nextInt(values.length)];
        }
        return others.get(RANDOM.nextInt(others.size()));
    }

    public static boolean isInArray(String[] array, String value) {
        return Arrays.asList(array).contains(value);
    }

    private static File exportFile() {
        // Export, removal and sharing all use this one path at the external storage root.
        return new File(Environment.getExternalStorageDirectory(), EXPORT_FILE);
    }

    /**
     * Writes every setting as "key=Type:value".
     */
    public static String exportPrefs(Context context) {
        Properties props = new Properties();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            Object value = entry.getValue();
            // Example: an int 40 is written as "Integer:40", a boolean as "Boolean:true" and a
            // string as "String:Letters".
            props.setProperty(entry.getKey(), value.getClass().getSimpleName() + ":" + value);
        }
        File file = exportFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
            return file.getPath();
        } catch (IOException e) {
            // Any write failure, such as the path being a directory, gives null instead of a path.
            return null;
        }
    }

    /**
     * Nothing is stored unless every line of the file is a setting of a known type.
     */
    public static boolean importPrefs(Context context, File file) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        // All puts go into one editor that is committed only at the end, so an early return leaves
        // the stored settings untouched.
        SharedPreferences.Editor editor = prefs(context).edit();
        try {
            for (String key : props.stringPropertyNames()) {
                // Limit 2 keeps later colons in the value: "String:a:b" splits into "String" and
                // "a:b".
                String[] value = props.getProperty(key).split(":", 2);
                if (value.length < 2) {
                    return false;
                } else if ("Integer".equals(value[0])) {
                    editor.putInt(key, Integer.parseInt(value[1]));
                } else if ("Boolean".equals(value[0])) {
                    // parseBoolean never throws: anything but "true", in any letter case, reads as
                    // false.
                    editor.putBoolean(key, Boolean.parseBoolean(value[1]));
                } else if ("String".equals(value[0])) {
                    editor.putString(key, value[1]);
                } else {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return editor.commit();
    }

    public static boolean removePrefs() {
        // delete returns false when no file exists, so a second call reports false.
        return exportFile().delete();
    }

    public static void sharePrefs(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile()));
        start(context, Intent.createChooser(intent, context.getString(R.string.share_prefs)));
    }

    public static void launchUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void contact(Context context) {
        start(context, new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.contact_email))));
    }

    private static void start(Context context, Intent intent) {
        // Needed because context may be an Application rather than an Activity, and starting an
        // activity from outside one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
