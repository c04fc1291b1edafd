/*
 * Drives MainActivity under Robolectric on a tall h1200dp screen with twelve ringtone assets. The
 * tests lean on static state, namely MainActivity's player fields and UIApplication's list and
 * counter, plus SharedPreferences and the main looper's fake clock. Each clip reports a one-second
 * duration, so playback ends as soon as the clock is moved past it. The helpers start the activity
 * with posted work flushed and look up laid-out rows by adapter position.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 1000 ms of duration and no preparation delay, so any asset can
        // play and completes after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(MainActivity activity, int position, int id) {
        return row(activity, position).findViewById(id);
    }

    @Test
    public void startShowsTitleListVolumeAndHidesLoadingAfterFourSeconds() {
        MainActivity activity = start();

        TextView title = activity.findViewById(R.id.txtTitle);
        assertEquals("RINGTONES", title.getText().toString());
        assertEquals(UIApplication.customTitle, title.getTypeface());
        // Twelve rows before any native ads are inserted.
        assertEquals(12, ((RecyclerView) activity.findViewById(R.id.rintoneList)).getAdapter().getItemCount());
        assertNotNull(activity.findViewById(R.id.seekBar));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());

        // The loading view is hidden only once four seconds of looper time have passed.
        shadowOf(getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void tutorialToastShowsOnTheFirstTwoStartsOnly() {
        // The three starts share preferences; the toast count proves only the first two show the
        // tutorial.
        for (int i = 0; i < 3; i++) {
            start();
        }
        assertEquals(app.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void listHoldsEveryRingtoneInOrderWithTheBonusOnesLocked() throws Exception {
        String[] files = app.getAssets().list("ringtones");
        assertEquals(files.length, UIApplication.listOfRingtones.size());
        RingtoneItem first = UIApplication.listOfRingtones.get(0);
        assertEquals("01 Morning Bell.ogg", first.resource);
        assertEquals("1 Morning Bell", first.title);
        assertEquals("Ringtones", first.info);
        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(8).state);
        assertEquals(RingtoneItem.State.LOCKED, UIApplication.listOfRingtones.get(9).state);

        // commit writes at once; running onCreate again rebuilds the list from the stored count,
        // so 12 - 3 + 1 = 10 leaves index 9 unlocked.
        app.getSharedPreferences("izzy_ringtones", 0).edit().putInt("brojac", 1).commit();
        app.onCreate();
        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(9).state);
        assertEquals(RingtoneItem.State.LOCKED, UIApplication.listOfRingtones.get(10).state);
    }
    @Test
    public void previewPlaysStopsSwitchesAndShowsStoppedAtTheEnd() {
        MainActivity activity = start();

        row(activity, 0, R.id.imgPlay).performClick();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(0, MainActivity.mPlayingPosition);
        assertEquals("01 Morning Bell.ogg", MainActivity.currentPlayingRingtoneID);

        // A second tap on the playing row stops it rather than restarting it.
        row(activity, 0, R.id.imgPlay).performClick();
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);

        row(activity, 0, R.id.imgPlay).performClick();
        // Starting row 0 and then tapping row 1 switches the preview over.
        row(activity, 1, R.id.imgPlay).performClick();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(1, MainActivity.mPlayingPosition);
        assertEquals("02 Soft Chime.ogg", MainActivity.currentPlayingRingtoneID);

        // Two seconds exceed the one-second clip, so the completion listener has stopped playback
        // and redrawn row 1 with the play icon.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertEquals(android.R.drawable.ic_media_play,
                shadowOf(((android.widget.ImageView) row(activity, 1, R.id.imgPlay)).getDrawable()).getCreatedFromResId());

        row(activity, 0, R.id.imgPlay).performClick();
        MediaPlayer earlierPlayer = MainActivity.mMediaPlayer;
        // A new MainActivity must release the player left playing; END is the state release leads
        // to.
        start();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlierPlayer).getState());
    }

    @Test
    public void settingsControlOpensSettingsOnceUntilTheListResumes() {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(getMainLooper()).idle();

        row(activity, 2, R.id.imgSettings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("03 Digital Beep.ogg", started.getStringExtra("ringtoneNameWithExtension"));

        row(activity, 2, R.id.imgSettings).performClick();
        // The flag set by the first tap blocks the second, so nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Resuming clears the flag, as the following tap proves.
        controller.pause().resume();
        row(activity, 2, R.id.imgSettings).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void volumeBarSetsTheMusicVolumeAndFollowsChangesMadeElsewhere() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Moving the bar sets the music stream volume.
        seekBar.setProgress(4);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The activity watches the volume setting, and this change notice is what moves the bar;
        // idle delivers the observer callback.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(getMainLooper()).idle();
        assertEquals(7, seekBar.getProgress());

        controller.pause().stop().destroy();
        // After destroy, no observer is left on Settings.System's URI.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void adsFillTheBannerAndPutANativeAdAfterEveryFifthRingtoneAndTheRestAtTheEnd() {
        MainActivity activity = start();
        // Ads arrive after the four-second start; the second idle runs any work posted at that
        // moment.
        shadowOf(getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();

        RelativeLayout banner = activity.findViewById(R.id.rlAdViewHolder);
        assertEquals("Ad", ((AdView) banner.getChildAt(0)).getText().toString());

        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.rintoneList)).getAdapter();
        int ad = RingtoneItem.State.NATIVE_AD.getValue();
        // Twelve ringtones plus three ads. An ad follows each group of five ringtones (positions 5
        // and 11), and the last one goes at the end (position 14). Rows 12 and 13 hold the last
        // two ringtones.
        assertEquals(15, adapter.getItemCount());
        assertEquals(ad, adapter.getItemViewType(5));
        assertEquals(ad, adapter.getItemViewType(11));
        assertEquals(ad, adapter.getItemViewType(14));
        assertEquals(RingtoneItem.State.UNLOCKED.getValue(), adapter.getItemViewType(6));
        assertEquals("Install", ((TextView) row(activity, 5, R.id.btnAdCallToAction)).getText().toString());
    }

    @Test
    public void backClosesTheList() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bonusRingtonesUnlockOneAnAlarmUntilAllAreUnlocked() throws Exception {
        MainActivity activity = start();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The first start schedules the alarm. It is captured and cancelled, and the assertion
        // after the second start proves no new alarm is set.
        PendingIntent alarm = shadowOf(alarmManager).getNextScheduledAlarm().operation;
        alarmManager.cancel(alarm);
        activity = start();
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        // Re-registered so the final cancel by AlarmService can be observed.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, AlarmManager.INTERVAL_DAY, alarm);

        // A locked row answers a tap with the toast and starts no playback.
        row(activity, 9).performClick();
        assertEquals(app.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.mMediaPlayer.isPlaying());

        // send delivers the broadcast to AlarmService and idle runs onReceive, which unlocks index
        // 9 and stores brojac 1.
        alarm.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, app.getSharedPreferences("izzy_ringtones", 0).getInt("brojac", 0));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.unlocked, "10 Bonus Sweep"),
                shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText().toString());
        row(activity, 9, R.id.imgPlay).performClick();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        // One receipt unlocks one ringtone only.
        assertEquals(RingtoneItem.State.LOCKED, UIApplication.listOfRingtones.get(10).state);

        alarm.send();
        // Two more receipts bring brojac to 3, which unlocks index 11 and cancels the alarm.
        alarm.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(RingtoneItem.State.UNLOCKED, UIApplication.listOfRingtones.get(11).state);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
