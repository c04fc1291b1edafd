/*
 * Builds the process-wide state once at start: the screen height, the title typeface, the unlocked
 * count from preferences, and the ringtone list. The list comes from the files under
 * assets/ringtones, sorted by name, and every row starts locked or unlocked according to the
 * stored count.
 */
package com.lorveto;

import android.app.Application;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class UIApplication extends Application {

    public static ArrayList<RingtoneItem> listOfRingtones;
    public static Typeface customTitle;
    public static int screenHeight;
    /**
     * How many bonus ringtones are unlocked so far, kept under "brojac" in "izzy_ringtones".
     */
    public static int brojac;
    /**
     * The last MELODIES_COUNT ringtones of the list are bonus ones, unlocked one by one by
     * AlarmService.
     */
    public static final int MELODIES_COUNT = 3;
    public static final int NATIVE_ADS_ROWS_SKIPPER = 5;

    @Override
    public void onCreate() {
        super.onCreate();

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        customTitle = Typeface.createFromAsset(getAssets(), "fonts/title.ttf");
        brojac = getSharedPreferences("izzy_ringtones", MODE_PRIVATE).getInt("brojac", 0);

        listOfRingtones = new ArrayList<RingtoneItem>();
        try {
            String[] files = getAssets().list("ringtones");
            // Sorting fixes the order, so the bonus ringtones are the last names. AlarmService
            // counts from the end of the list and relies on this order.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                // With 12 files and brojac 1, the limit is 12 - 3 + 1 = 10, so index 9 is unlocked
                // and 10 and 11 stay locked; brojac 3 unlocks all.
                boolean locked = i >= files.length - MELODIES_COUNT + brojac;
                // The title is the file name up to its last dot, the info is the app name, and the
                // full file name stays as the resource.
                listOfRingtones.add(new RingtoneItem(files[i].substring(0, files[i].lastIndexOf('.')),
                        getString(R.string.app_name), files[i],
                        locked ? RingtoneItem.State.LOCKED : RingtoneItem.State.UNLOCKED));
            }
        } catch (IOException e) {
            // On failure the list keeps whatever rows were added before it.
            e.printStackTrace();
        }
    }
}
