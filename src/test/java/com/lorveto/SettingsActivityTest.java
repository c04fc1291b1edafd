/*
 * Opens SettingsActivity the way a user does, from the settings control of the first ringtone row.
 * FakeProvider is registered under the media and contacts authorities, so writes made through the
 * resolver can be read back. Each test grants or denies permissions and the write-settings app-op
 * through Robolectric shadows. Results from system screens are fed back with receiveResult, which
 * checks that the interrupted action picks up again without another tap.
 */
package com.lorveto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Two separate instances, each with its own database: one answers media URIs, the other
        // contacts URIs.
        Robolectric.buildContentProvider(FakeProvider.class).create("media");
        Robolectric.buildContentProvider(FakeProvider.class).create(ContactsContract.AUTHORITY);
    }

    /** Opens the settings screen of the first ringtone from its row, as a user would. */
    private SettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rintoneList);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSettings).performClick();
        // Started from the intent MainActivity sent, so it carries the first ringtone's file name
        // exactly as a real tap would.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private String column(Uri uri, String column) {
        // Reads the first row the URI yields. With no rows, moveToFirst fails and getString
        // throws.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void setRowsRegisterTheRingtoneAndMakeItTheDefaultOfTheirType() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        // Setting the ringtone copies the asset into the app's external files directory.
        assertTrue(new File(activity.getExternalFilesDir(null), "01 Morning Bell.ogg").exists());
        String ringtone = Settings.System.getString(resolver, Settings.System.RINGTONE);
        // The setting holds a media row URI; reading title and artist back proves the row was
        // inserted with those values.
        assertEquals("01 Morning Bell", column(Uri.parse(ringtone), "title"));
        assertEquals("Ringtones", column(Uri.parse(ringtone), "artist"));
        assertEquals("'01 Morning Bell' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.rlSetAsNotification).performClick();
        // The notification and alarm settings point at the same media row as the ringtone.
        assertEquals(ringtone, Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals("'01 Morning Bell' " + app.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.rlSetAsAlarm).performClick();
        assertEquals(ringtone, Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        assertEquals("'01 Morning Bell' " + app.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void contactRowOpensThePickerAndGivesThePickedContactTheRingtone() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
        ContentValues ana = new ContentValues();
        ana.put(ContactsContract.Contacts.DISPLAY_NAME, "Ana");
        Uri contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, ana);
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlSetAsContact).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for result with this request code; the permission test below
        // expects the same code once its grants come through.
        assertEquals(73729, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        // Handing back the contact URI as the pick result makes the activity write CUSTOM_RINGTONE
        // on that contact.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
        Uri ringtone = Uri.parse(column(contact, ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals("01 Morning Bell", column(ringtone, "title"));
        assertEquals(app.getString(R.string.successfully_assign_to_1) + " 01 Morning Bell "
                + app.getString(R.string.successfully_assign_to_2) + " Ana", ShadowToast.getTextOfLatestToast());

        // Id 99 has no row, so the assignment fails and the error toast shows.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "99")));
        assertEquals(app.getString(R.string.error_setting_ringtone_to_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreenAndTheActionGoesOnOnReturn() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the op to MODE_ERRORED makes write-settings access count as missing, so tapping
        // a set row shows the explanation dialog instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(dialog).getMessage().toString());
        // The positive button leads to the system write-settings screen; idle runs work posted by
        // the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult system = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning with the op allowed and storage granted completes the pending set-as-ringtone
        // action.
        shadowOf(activity).receiveResult(system.intent, Activity.RESULT_OK, null);
        assertEquals("'01 Morning Bell' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedPermissionShowsTheDialogAndTheAppSettingsReturnGoesOn() {
        // No permissions are granted, so the contact row first asks for storage.
        SettingsActivity activity = open();
        activity.findViewById(R.id.rlSetAsContact).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied storage request brings up the dialog with the storage explanation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_storage_ringtone_settings), shadowOf(dialog).getMessage().toString());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted, the flow goes on to request WRITE_CONTACTS.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE,
                new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        // Clears earlier starts so the next one read is the one the dialog button makes.
        shadowOf(activity).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());

        grant(Manifest.permission.WRITE_CONTACTS);
        // Returning from app details with contacts granted opens the contact picker.
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null);
        assertEquals(73729, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void shareOpensAChooserWithTheStoreLinkAndMoreAppsFallsBackToTheWebPage() {
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlShareApp).performClick();
        // Share wraps an inner intent in a chooser; the store link travels as the inner intent's
        // EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lorveto",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Lorveto"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent no activity resolves throws
        // ActivityNotFoundException. The registered browser makes the web search intent the one
        // that can start.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bannerShowsAndBackReturnsToTheList() {
        SettingsActivity activity = open();
        RelativeLayout banner = activity.findViewById(R.id.rlAdViewHolder);
        assertEquals("Ad", ((AdView) banner.getChildAt(0)).getText().toString());
        // Back finishes the settings screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsAre50PxHighOnScreensUpTo480Px() {
        // Under Robolectric's default screen the rows come out 50 px high.
        assertEquals(50, open().findViewById(R.id.rlSetAsRingtone).getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void rowsAre80PxHighOnScreensUpTo800Px() {
        SettingsActivity activity = open();
        assertEquals(80, activity.findViewById(R.id.rlMoreApps).getLayoutParams().height);
    }
}
