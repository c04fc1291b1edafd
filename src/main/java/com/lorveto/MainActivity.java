/*
 * Shows the ringtone list screen. It builds a RecyclerView adapter from a copy of
 * UIApplication.listOfRingtones, ties a seek bar to the music stream volume, and shows a start
 * interstitial, a banner and native ads once a four second timer ends. When AdHelper reports
 * native ads through nativeListen, setNativeAds starts FillListWithItemsTask at most once; the
 * task rebuilds the row list with ad rows mixed in on a background thread, then swaps in a new
 * adapter on the UI thread. One MediaPlayer and the playing row position and ID live in public
 * static fields, and a content observer keeps the seek bar in step with volume changes made
 * elsewhere.
 */
package com.lorveto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;

import java.io.File;
import java.util.ArrayList;

/**
 * Passed to AdHelper as its ads listener in the timer's onFinish, so nativeListen is the callback
 * for native ads.
 */
public class MainActivity extends Activity implements AdHelper.AdsListener {

    /**
     * Current adapter; it is replaced, not updated, each time the row list changes.
     */
    public static CustomListAdapter cla;
    /**
     * Shared player; init releases any earlier one, and onStop releases it only when the activity
     * is finishing.
     */
    public static MediaPlayer mMediaPlayer;
    /**
     * Rows shown in the list: first a clone of the app-wide ringtone list, later rebuilt with
     * NATIVE_AD rows by the background task.
     */
    ArrayList<RingtoneItem> listOfRingtonesAndLinks = new ArrayList<RingtoneItem>();
    public static boolean isLockedForSettingsPressed = false;
    /**
     * Null until setNativeAds runs.
     */
    ArrayList<NativeAd> listOfNativeAds;
    boolean isInActivity;
    ProgressDialog dialog;
    FillListWithItemsTask fillListWithItemsTask;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    RelativeLayout rlAdViewHolder;
    SeekBar volumeSeekbar = null;
    AudioManager audioManager = null;
    RecyclerView listOfRingtones;

    /**
     * True only when the ad list is non-null and non-empty; the background task reads it.
     */
    boolean nativeAdsAvailable;
    /**
     * Set before the task starts, so repeated nativeListen calls start at most one fill.
     */
    boolean filledWithNativeAds;
    public static final int NOT_PLAYING = -1;
    /**
     * Row of the playing ringtone, or NOT_PLAYING; each init resets it.
     */
    static public int mPlayingPosition;
    static public String currentPlayingRingtoneID;
    boolean fillingListOnCreateStarted;
    CountDownTimer timer;
    SettingsContentObserver settingsContentObserver;

    /**
     * A null active network counts as offline, so the result is true only for a present network
     * that reports connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = mgr.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void nativeListen() {
        setNativeAds();
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal and the fullscreen flag come before setContentView, since
        // requestWindowFeature must be called before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hardware volume keys then change the music stream, the same stream the seek bar
        // controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_main);

        // The start interstitial begins loading now, while showing it, the banner and native ad
        // loading wait for the timer.
        AdHelper.getInstance(this).loadStartInterstitial();
        // Fires onFinish once after 4000 ms; onTick is left empty.
        timer = new CountDownTimer(4000, 4000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                AdHelper.getInstance(MainActivity.this).showStartInterstitial();
                AdHelper.getInstance(MainActivity.this).addBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
                AdHelper.getInstance(MainActivity.this).initializeNativeAds(getResources().getInteger(R.integer.nativeNo), MainActivity.this
                );
                // The loading view is hidden only after the ad calls above have been made.
                findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            }
        };
        timer.start();

        init();

    }

    /**
     * Sets up preferences, the player, first-run work, the list and the volume bar, then registers
     * the observer that onDestroy unregisters.
     */
    void init() {


        settings = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
        editor = settings.edit();


        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Each init releases the player of an earlier screen and starts with a new one and no
        // playing row.
        mMediaPlayer = new MediaPlayer();
        mPlayingPosition = NOT_PLAYING;


        // PrviPut stays true until the first run stores false below.
        boolean prviPut = settings.getBoolean("PrviPut", true);
        int versionCode = 5;

        // The alarm starts on the first run, or on a later run when the stored versionCode is
        // below 5 and UIApplication.brojac is at most MELODIES_COUNT - 1; for example a stored 1
        // with brojac 0 starts the alarm and stores 5, so the next run skips it.
        if (prviPut || (!prviPut && settings.getInt("versionCode", 1) < versionCode &&
                UIApplication.brojac <= UIApplication.MELODIES_COUNT - 1)) {

            AlarmService alarm = new AlarmService(this);
            alarm.startAlarm();
            editor.putInt("versionCode", versionCode);
            editor.putBoolean("PrviPut", false);
            editor.apply();

        }

        // The toast shows on the first two launches: counters 0 and 1 pass and are stored as 1 and
        // 2, and 2 stops it.
        int tutorialCounter = settings.getInt("tutorialCounter", 0);
        if (tutorialCounter < 2) {
            editor.putInt("tutorialCounter", tutorialCounter + 1).apply();
            Toast toast = Toast.makeText(this, getString(R.string.txt_tutorial), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }


        rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);


        final TextView txtAppTitle = (TextView) findViewById(R.id.txtTitle);
        txtAppTitle.setText(getString(R.string.app_name).toUpperCase());
        txtAppTitle.setTypeface(UIApplication.customTitle);

        listOfRingtones = (RecyclerView) findViewById(R.id.rintoneList);


        // Cloned so that clearing and refilling this list in the task leaves the app-wide list
        // intact.
        listOfRingtonesAndLinks = (ArrayList<RingtoneItem>) UIApplication.listOfRingtones.clone();

        // The ad list is still unset here unless setNativeAds has already run. Ad rows are added
        // later by FillListWithItemsTask, which refills the field, so the adapter gets a copy.
        cla = new CustomListAdapter(MainActivity
                .this, listOfRingtones, (ArrayList<RingtoneItem>) listOfRingtonesAndLinks.clone(), listOfNativeAds);


        listOfRingtones.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listOfRingtones.setAdapter(cla);
        listOfRingtones.setHasFixedSize(true);

        // Any exception while setting up the seek bar is printed and skipped, so the rest of init
        // still runs.
        try {
            volumeSeekbar = (SeekBar) findViewById(R.id.seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar's range equals the stream's maximum volume, so each progress step is one
            // volume index.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flags 0 change the volume without showing the system volume UI or playing a
                    // sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        settingsContentObserver = new SettingsContentObserver(this.getApplicationContext(), new Handler());
        // Listens to all system settings, descendants included, so volume changes from keys or
        // other apps move the bar.
        this.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsContentObserver);


    }


    /**
     * Runs each time AdHelper reports ads; the list is filled only the first time a non-empty ad
     * list is seen.
     */
    public void setNativeAds() {
        listOfNativeAds = AdHelper.getInstance(this).getNativeAds();

        nativeAdsAvailable = listOfNativeAds != null && listOfNativeAds.size() > 0;

        if (nativeAdsAvailable && !filledWithNativeAds) {
            fillListOfItems();
        }
    }


    private void fillListOfItems() {
        // Set before launching, so a second call while the task runs does not start another.
        filledWithNativeAds = true;
        fillListWithItemsTask = new FillListWithItemsTask();
        // From Honeycomb on, execute runs tasks one after another on a single thread, so the
        // thread pool executor is used to run this task in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            fillListWithItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            fillListWithItemsTask.execute();

    }


    /**
     * onPreExecute shows a blocking dialog, doInBackground rebuilds listOfRingtonesAndLinks, and
     * onPostExecute installs a new adapter over cloned lists.
     */
    class FillListWithItemsTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            if (dialog == null) {
                dialog = new ProgressDialog(MainActivity.this);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.progress_loading));

            }

            // The dialog is shown only while the activity is in front and not finishing, since
            // showing a dialog for a window that is gone can fail.
            if (!isFinishing() && isInActivity && dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (nativeAdsAvailable) {

                listOfRingtonesAndLinks.clear();

                int adsCount = 0;
                int ringtoneItemsCount = 0;

                // Number of full blocks; for example 23 ringtones with a skipper of 5 give 4
                // blocks, so 20 ringtones are mixed with up to 4 ads and the last 3 are appended
                // after the loop.
                int count = UIApplication.listOfRingtones.size() / UIApplication.NATIVE_ADS_ROWS_SKIPPER;

                // Insert one native ad after every NATIVE_ADS_ROWS_SKIPPER ringtones, while ads remain
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < UIApplication.NATIVE_ADS_ROWS_SKIPPER; j++) {
                        listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(ringtoneItemsCount++));
                    }
                    if (adsCount < listOfNativeAds.size()) {
                        // Ad rows carry only their index into listOfNativeAds, which the adapter
                        // receives alongside.
                        RingtoneItem tempItem = new RingtoneItem(adsCount, RingtoneItem.State.NATIVE_AD);
                        adsCount++;
                        listOfRingtonesAndLinks.add(tempItem);
                    }
                }

                // Appends the ringtones left over after the last full block; ringtoneItemsCount
                // equals i on each pass.
                for (int i = ringtoneItemsCount; i < UIApplication.listOfRingtones.size(); i++) {
                    listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(ringtoneItemsCount++));
                }

                // If this string resource is "yes" in any case, every ad not yet used is appended
                // at the end of the list.
                boolean fillWithAll = getString(R.string.fillWithAllNativeAds).equalsIgnoreCase("yes");
                if (fillWithAll) {
                    for (int i = adsCount; i < listOfNativeAds.size(); i++) {
                        RingtoneItem tempItem = new RingtoneItem(adsCount, RingtoneItem.State.NATIVE_AD);
                        adsCount++;
                        listOfRingtonesAndLinks.add(tempItem);
                    }
                }
            }

            // Always returns 1, so onPostExecute always rebuilds the adapter.
            return 1;
        }


        @Override
        protected void onPostExecute(Integer done) {
            // onPreExecute created the dialog, so it is non-null here even if it was never shown.
            if (dialog.isShowing())
                dialog.dismiss();

            if (done == 1) {
                // Both lists are cloned, so the adapter does not see later changes to the
                // activity's fields.
                cla = new CustomListAdapter(MainActivity
                        .this, listOfRingtones, (ArrayList<RingtoneItem>) listOfRingtonesAndLinks.clone(),
                        (ArrayList<NativeAd>) listOfNativeAds.clone());

                listOfRingtones.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                listOfRingtones.setAdapter(cla);
                listOfRingtones.setHasFixedSize(true);
            }
        }
    }


    /**
     * Refreshes the seek bar from the music stream volume on every change under system settings.
     */
    public class SettingsContentObserver extends ContentObserver {
        private AudioManager audioManager;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returns false, so the observer is not told about changes it made itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    public void onPause() {
        super.onPause();

    }

    public void onResume() {
        super.onResume();
        // isInActivity tells FillListWithItemsTask whether it may show its dialog.
        isInActivity = true;
        isLockedForSettingsPressed = false;
        AdHelper.getInstance(MainActivity.this).onResume(false);
    }

    public void onStop() {
        isInActivity = false;
        // The shared player is stopped and released only when the activity is finishing; a plain
        // stop, such as going to the background, keeps it.
        if (isFinishing()) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        AdHelper.getInstance(MainActivity.this).onStop();


        super.onStop();
    }

    public void onBackPressed() {
        // super is not called, so Back shows AdHelper's exit interstitial instead of closing the
        // activity here.
        AdHelper.getInstance(MainActivity.this).showAppExitInterstitial();
    }

    public void onDestroy() {
        // Cancels a pending timer so the ad calls in onFinish do not run after destruction.
        timer.cancel();
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
        super.onDestroy();
    }

    private static boolean checkFsWritable() {
        // Make sure the DCIM folder on external storage exists and is writable.
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(directoryName);
        // Returns false when the folder is missing and cannot be created, and otherwise whether it
        // is writable.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs())
                return false;
        }
        return directory.canWrite();
    }

}
