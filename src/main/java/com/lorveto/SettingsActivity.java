/*
 * Lets the user apply one bundled audio asset, named by the launching intent's
 * "ringtoneNameWithExtension" extra, as the default ringtone, notification sound or alarm, or as
 * one contact's custom ringtone; two more rows share the app and open a store search. Every set-as
 * click goes through setRingtoneFromExternalStorage, which passes checkPermissionAndRun (system
 * write-settings first, then external storage), copies the asset into the app's external files
 * directory with doCopy, then updates or inserts a MediaStore audio row and points RingtoneManager
 * or the contact at it. Permission dialogs and settings screens report back through
 * onRequestPermissionsResult and onActivityResult, which re-enter setRingtoneFromExternalStorage
 * with the type saved in currentRingtoneType. The contact picker's result finishes the contact
 * flow in onActivityResult, and AdHelper is told about resume, stop, back presses and finished
 * actions.
 */
package com.lorveto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the last requested action so that permission callbacks and returns from settings
     * screens can resume it; it starts at RINGTONE's value 0.
     */
    int currentRingtoneType = RingtoneType.RINGTONE.getValue();

    /**
     * Asset file name from the launching intent; the set-as flows cut its last four characters to
     * make the MediaStore title, so they need it set, and it stays null when the intent has no
     * extras.
     */
    String ringtoneNameWithExtension;

    /**
     * Each code is used both for a runtime permission request and for the matching settings
     * screen, so onRequestPermissionsResult and onActivityResult can resume the same action for
     * either route.
     */
    static final int REQUEST_WRITE_CONTACTS_CODE = 101;
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    static final int REQUEST_WRITE_SETTINGS_CODE = 103;

    /**
     * Each constant's int is what onClick passes to setRingtoneFromExternalStorage, which compares
     * it against these same values.
     */
    public enum RingtoneType {
        /**
         * RINGTONE to ALARM are the contiguous values 0 to 2, which setRingtoneFromExternalStorage
         * tests as one range; CONTACT at 3 falls outside it and takes the contact-picker path.
         */
        RINGTONE(0), NOTIFICATION(1), ALARM(2), CONTACT(3);

        private final int ringtoneType;

        private RingtoneType(int value) {
            ringtoneType = value;
        }

        public int getValue() {
            return ringtoneType;
        }
    }

    /**
     * Builds the screen: adds the ad banner, fixes the row heights on short screens, reads the
     * asset name, styles the titles and routes the six rows to onClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        AdHelper.getInstance(this).addBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));


        // Only when UIApplication.screenHeight is 800 or less are the six list rows given a fixed
        // height, and that happens after the first layout pass.
        if (UIApplication.screenHeight <= 800) {

            final RelativeLayout rlContent, rlAdViewHolder, rlHeader, rlTitle, rlVolume;
            rlContent = (RelativeLayout) findViewById(R.id.rlContent);
            rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
            rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);
            rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
            rlVolume = (RelativeLayout) findViewById(R.id.rlVolume);


            // The listener is attached to the banner holder's tree and removes itself at the end
            // of its first call, so the heights are set only once.
            ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlHeader.getLayoutParams();
                    // Row height in pixels: 50 when the screen height is 480 or less, 80 for 481
                    // to 800; a screen 720 tall gets 80.
                    int listItemSize = 50;
                    if (UIApplication.screenHeight > 480 && UIApplication.screenHeight <= 800) {
                        listItemSize = 80;
                    }

                    LinearLayout.LayoutParams rlParams = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsRingtone).getLayoutParams();
                    rlParams.height = listItemSize;
                    rlParams = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsContact).getLayoutParams();
                    rlParams.height = listItemSize;
                    rlParams = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsNotification).getLayoutParams();
                    rlParams.height = listItemSize;
                    rlParams = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsAlarm).getLayoutParams();
                    rlParams.height = listItemSize;
                    rlParams = (LinearLayout.LayoutParams) findViewById(R.id.rlShareApp).getLayoutParams();
                    rlParams.height = listItemSize;
                    rlParams = (LinearLayout.LayoutParams) findViewById(R.id.rlMoreApps).getLayoutParams();
                    rlParams.height = listItemSize;


                    ViewTreeObserver obs = rlAdViewHolder.getViewTreeObserver();

                    // removeOnGlobalLayoutListener exists from API 16 on; older versions only have
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }

                }
            });
        }

        // With no extras the name stays null.
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            ringtoneNameWithExtension = intent.getExtras().getString("ringtoneNameWithExtension");
        }

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);

        // Title views in the same order as the row containers below, each set in the custom
        // typeface in italics.
        int[] arrayOfSettingsButtonsTitlesRefs = {R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtSetAsAlarm, R.id.txtShareApp, R.id.txtMoreApps};
        for (int item : arrayOfSettingsButtonsTitlesRefs) {
            ((TextView) findViewById(item)).setTypeface(UIApplication.customTitle, Typeface.ITALIC);
        }

        // All six rows share this activity as click listener, and onClick tells them apart by view
        // id.
        int[] arrayOfSettingsButtonsRefs = {R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps};
        for (int item : arrayOfSettingsButtonsRefs) {
            findViewById(item).setOnClickListener(this);
        }
    }

    /**
     * The four set-as rows pass their RingtoneType value on; share sends a plain-text store page
     * link through a chooser, and more-apps opens a store publisher search, retrying as a web
     * search when no app handles the market scheme.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rlSetAsRingtone:
                setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                break;
            case R.id.rlSetAsContact:
                setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                break;
            case R.id.rlSetAsNotification:
                setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                break;
            case R.id.rlSetAsAlarm:
                setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                break;
            case R.id.rlShareApp:

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                // If starting the chooser throws, a short toast is shown instead.
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.share_txt)));
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rlMoreApps:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    try {
                        //Check if play store is not installed, open url
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannel)));
                        startActivity(intent);
                    } catch (Exception ex1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Entry point for all four set-as actions and for every resume after a permission or settings
     * round-trip. It records the type, does nothing more when checkPermissionAndRun has started a
     * prompt, copies the asset, and then either sets a system default for types 0 to 2 or launches
     * a contact picker whose result arrives in onActivityResult under 73729.
     */
    void setRingtoneFromExternalStorage(int ringtoneType) {

        // Saved before the permission check so each callback can resume with the same type.
        currentRingtoneType = ringtoneType;

        if (checkPermissionAndRun()) {

            try {
                // Runs before the contacts check, so a contact request copies the file even when
                // it then stops to ask for WRITE_CONTACTS. doCopy reports its own open and copy
                // failures with a toast, and then nothing more happens here.
                doCopy(ringtoneNameWithExtension);
            } catch (IOException e) {
                // doCopy has already shown the error toast; returning here skips the MediaStore
                // work for a file that was not written.
                e.printStackTrace();
                return;
            }

            // For CONTACT, WRITE_CONTACTS is asked for before the picker opens; on grant
            // onRequestPermissionsResult calls this method again, and doCopy then skips the copy
            // because the file already exists.
            if ((currentRingtoneType == RingtoneType.CONTACT.getValue()) && ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_WRITE_CONTACTS_CODE);
            } else {

                int localRingtoneType = RingtoneManager.TYPE_RINGTONE;

                String message = "";

                // Drops the last four characters, which fits a three-letter extension: "chime.ogg"
                // gives the title "chime".
                String ringtoneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);

                // Values 0 to 2 are RINGTONE, NOTIFICATION and ALARM; CONTACT's 3 goes to the
                // else-if below.
                if (ringtoneType >= RingtoneType.RINGTONE.getValue() && ringtoneType <= RingtoneType.ALARM.getValue()) {

                    // The same path that doCopy writes to.
                    File ringtoneFile = new File(getExternalFilesDir(null),
                            ringtoneNameWithExtension);

                    // DATA points at the copied file, and TITLE is both the key the updates below
                    // match on and the value the row search compares against.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                    values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

                    if (ringtoneType == RingtoneType.RINGTONE.getValue()) {
                        localRingtoneType = RingtoneManager.TYPE_RINGTONE;
                        message = "'" + ringtoneTitle + "' " + this.getString(R.string.successfully_set_ringtone);
                    } else if (ringtoneType == RingtoneType.NOTIFICATION.getValue()) {
                        localRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        message = "'" + ringtoneTitle + "' " + this.getString(R.string.successfully_set_notification);
                    } else if (ringtoneType == RingtoneType.ALARM.getValue()) {
                        localRingtoneType = RingtoneManager.TYPE_ALARM;
                        message = "'" + ringtoneTitle + "' " + this.getString(R.string.successfully_set_alarm);
                    }

                    // All three flags are set whatever type was chosen, so the same row values are
                    // written for every type.
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);


                    // getContentUriForPath picks the external audio table for paths under external
                    // storage and the internal one otherwise; it is only the first insert target.
                    Uri mUri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

                    ContentResolver mCr = getContentResolver();

                    // Both updates match rows by title, so a row left by an earlier run is
                    // refreshed rather than duplicated; if either update throws, both counts go
                    // back to 0 and the insert branch runs.
                    int resultUpdInternal = 0, resultUpdExternal = 0;
                    try {
                        resultUpdInternal = mCr.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneTitle});
                        resultUpdExternal = mCr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneTitle});

                    } catch (Exception ex) {
                        resultUpdInternal = 0;
                        resultUpdExternal = 0;
                    }

                    // Inserts are tried in turn on mUri, the internal table and the external
                    // table, each only when the one before returned null.
                    if (resultUpdExternal <= 0 && resultUpdInternal <= 0) {

                        //If ringtone was unable to update, insert it
                        Uri mFinalUri = mCr.insert(mUri, values);
                        if (mFinalUri == null)
                            mFinalUri = mCr.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                        if (mFinalUri == null)
                            mFinalUri = mCr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                        if (mFinalUri != null) {

                            try {
                                // Setting a system default needs WRITE_SETTINGS, which
                                // checkPermissionAndRun has confirmed; any throw here ends in the
                                // error toast.
                                RingtoneManager.setActualDefaultRingtoneUri(this, localRingtoneType, mFinalUri);

                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                                // The insert path always names the "onSet" action, while the
                                // update path below picks the name by type.
                                AdHelper.getInstance(this).showInterstitalForActionName("onSet");

                            } catch (Throwable t) {
                                Log.d("RINGTONES", "catch exception");

                                Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        try {

                            // Update path: the row id is found by scanning every row of the chosen
                            // volume for a case-insensitive title match, and the content URI is
                            // built by appending that id to the volume's audio media URI, so id 42
                            // on external storage becomes .../external/audio/media/42.
                            String rowTitle;
                            Cursor sysRingtones = null;
                            Uri parcial = null, uri = null;

                            // The volume whose update matched one or more rows is chosen,
                            // external first.
                            if (resultUpdExternal > 0) {
                                sysRingtones = this.getContentResolver().query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        null, null, null, null);
                                parcial = Uri.parse("content://media/external/audio/media");
                            } else if (resultUpdInternal > 0) {
                                sysRingtones = this
                                        .getContentResolver()
                                        .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                                null, null, null, null);
                                parcial = Uri.parse("content://media/internal/audio/media");
                            }

                            // The scan starts at the first row and stops after the last one or at
                            // the first matching title.
                            sysRingtones.moveToFirst();

                            while (!sysRingtones.isAfterLast()) {

                                rowTitle = sysRingtones.getString(sysRingtones.getColumnIndex(MediaStore.MediaColumns.TITLE));

                                if (ringtoneTitle.compareToIgnoreCase(rowTitle) == 0) {
                                    int cursorId = sysRingtones
                                            .getInt(sysRingtones
                                                    .getColumnIndex(MediaStore.Audio.Media._ID));
                                    uri = Uri.withAppendedPath(parcial, ""
                                            + cursorId);
                                    break;
                                }
                                sysRingtones.moveToNext();
                            }
                            // If no title matched, uri stays null and the error toast below is
                            // shown.
                            sysRingtones.close();
                            if (uri != null) {
                                RingtoneManager.setActualDefaultRingtoneUri(this, localRingtoneType, uri);
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();


                                // Each type names its own action for the interstitial: "onSet",
                                // "onSetNotification" or "onSetAlarm".
                                if (localRingtoneType == RingtoneManager.TYPE_RINGTONE)
                                    AdHelper.getInstance(this).showInterstitalForActionName("onSet");
                                else if (localRingtoneType == RingtoneManager.TYPE_NOTIFICATION)
                                    AdHelper.getInstance(this).showInterstitalForActionName("onSetNotification");
                                else if (localRingtoneType == RingtoneManager.TYPE_ALARM)
                                    AdHelper.getInstance(this).showInterstitalForActionName("onSetAlarm");

                            } else {
                                Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable t) {
                            // Any throw in the lookup or while setting the default ends with the
                            // same generic error toast.
                            Log.d("RINGTONES", "catch exception");

                            Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (ringtoneType == RingtoneType.CONTACT.getValue()) {
                    // Opens the system contact picker; the request code 73729 is matched in
                    // onActivityResult, which finishes the assignment.
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType(ContactsContract.Contacts.CONTENT_TYPE);

                    this.startActivityForResult(i, 73729);
                }
            }
        }
    }

    /**
     * Each request asks for one permission, so only the first result is read, and an empty result
     * array does nothing. A grant resumes the saved action. A denial with rationale offers to ask
     * again; a denial without it, as after "don't ask again", offers the app details screen, whose
     * return reaches onActivityResult under the same code. Declining or cancelling either dialog
     * shows the "onSet" interstitial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {

            if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromExternalStorage(currentRingtoneType);

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, so that case leads to the settings dialog instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_ringtone));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // The same request code lets onActivityResult re-check storage
                                // permission when the user returns from settings.
                                startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.show();
                    }
                }
            }

            // A separate if rather than else-if, but the codes differ, so at most one of the two
            // blocks runs.
            if (requestCode == REQUEST_WRITE_CONTACTS_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromExternalStorage(currentRingtoneType);

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_WRITE_CONTACTS_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_CONTACTS_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                            }
                        });
                        builder.show();
                    }
                }
            }
        }

    }


    /**
     * The three permission codes come back from settings screens and resume the saved action when
     * allowed; 73729 is the contact picker's result, which builds or finds the audio row and
     * writes it to the picked contact.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_CODE:
                // Resumes only if the permission is granted now; coming back without it does
                // nothing.
                if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                break;
            case REQUEST_WRITE_CONTACTS_CODE:
                if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                break;
            case REQUEST_WRITE_SETTINGS_CODE:
                // Goes on with the chosen action once every permission is granted; otherwise the
                // next prompt shows.
                setRingtoneFromExternalStorage(currentRingtoneType);
                break;
            case 73729:
                // A cancelled picker does nothing.
                if (resultCode == Activity.RESULT_OK) {

                    Cursor contactCursor = null;
                    try {

                        // The picked contact's URI; its last path segment is the contact id, put
                        // into RAW_CONTACT_ID below.
                        Uri contactData = data.getData();

                        String ringtoneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);

                        String contactId = contactData.getLastPathSegment();
                        final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
                        final String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

                        // The projection supplies the _ID and DISPLAY_NAME read later; the finally
                        // block closes this cursor on every path.
                        contactCursor = getContentResolver().query(contactData, PROJECTION, null, null, SORT_ORDER);
                        contactCursor.moveToFirst();

                        // The same row values as the default-ringtone flow, with all three type
                        // flags set.
                        File ringtoneFile = new File(getExternalFilesDir(null),
                                ringtoneNameWithExtension);

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);

                        Uri mUri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                        ContentResolver mCr = getContentResolver();

                        // Same update-then-insert logic as the default flow, but here the external
                        // table is updated first.
                        int resultUpdInternal = 0, resultUpdExternal = 0;
                        try {
                            resultUpdExternal = mCr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneTitle});
                            resultUpdInternal = mCr.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneTitle});

                        } catch (Exception ex) {
                            resultUpdInternal = 0;
                            resultUpdExternal = 0;
                        }

                        if (resultUpdExternal <= 0 && resultUpdInternal <= 0) {
                            // Unlike the default flow, only the getContentUriForPath target is
                            // tried here.
                            Uri mFinalUri = mCr.insert(mUri, values);

                            Integer contactAssign = 0;
                            String successfullyAssignMsg;
                            int idContact = contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
                            final String contactRowId = contactCursor.getString(idContact);

                            int nameContact = contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                            final String contactName = contactCursor.getString(nameContact);

                            // The contact row URI is the contacts table URI plus the picked
                            // contact's _ID, and CUSTOM_RINGTONE gets the new audio row's URI as a
                            // string; update returns the changed row count, and a throw leaves it
                            // at 0 so the error toast shows.
                            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
                            contactUri = Uri.withAppendedPath(contactUri, contactRowId);
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                            cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, mFinalUri.toString());
                            try {
                                contactAssign = getContentResolver().update(contactUri, cv, null, null);
                            } catch (Exception e) {

                            }

                            if (contactAssign > 0) {

                                successfullyAssignMsg = this.getString(R.string.successfully_assign_to_1) + " " + ringtoneTitle + " " + this.getString(R.string.successfully_assign_to_2) + " " + contactName;
                                Toast.makeText(this, successfullyAssignMsg, Toast.LENGTH_SHORT).show();

                                // The Handler posts on the main thread; the interstitial waits one
                                // second, so the success toast shows first.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {

                                        AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                                    }
                                }, 1000);
                            } else {
                                Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Update path: finds the audio row by title on the volume whose update
                            // matched, then assigns it to the contact as above.
                            String rowTitle;
                            Cursor sysRingtones = null;
                            Uri parcial = null, uri = null;

                            // Same volume choice as the default-ringtone flow.
                            if (resultUpdExternal > 0) {
                                sysRingtones = this.getContentResolver().query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        null, null, null, null);
                                parcial = Uri.parse("content://media/external/audio/media");
                            } else if (resultUpdInternal > 0) {
                                sysRingtones = this
                                        .getContentResolver()
                                        .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                                null, null, null, null);
                                parcial = Uri.parse("content://media/internal/audio/media");
                            }

                            sysRingtones.moveToFirst();

                            while (!sysRingtones.isAfterLast()) {

                                rowTitle = sysRingtones.getString(sysRingtones.getColumnIndex(MediaStore.MediaColumns.TITLE));

                                if (ringtoneTitle.compareToIgnoreCase(rowTitle) == 0) {
                                    int cursorId = sysRingtones
                                            .getInt(sysRingtones
                                                    .getColumnIndex(MediaStore.Audio.Media._ID));
                                    uri = Uri.withAppendedPath(parcial, ""
                                            + cursorId);
                                    break;
                                }
                                sysRingtones.moveToNext();
                            }
                            sysRingtones.close();


                            // Without a matching row the contact is left as is and the error toast
                            // is shown.
                            if (uri != null) {
                                Integer contactAssign = 0;
                                String successfullyAssignMsg;
                                String contactName = "";
                                // A failure while reading the contact or updating it leaves
                                // contactAssign at 0, which leads to the error toast.
                                try {

                                    int idContact = contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
                                    final String contactRowId = contactCursor.getString(idContact);

                                    int nameContact = contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                                    contactName = contactCursor.getString(nameContact);

                                    Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
                                    contactUri = Uri.withAppendedPath(contactUri, contactRowId);
                                    ContentValues cv = new ContentValues();
                                    cv.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                                    cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                                    contactAssign = getContentResolver().update(contactUri, cv, null, null);
                                } catch (Exception ex) {

                                }
                                if (contactAssign > 0) {
                                    successfullyAssignMsg = this.getString(R.string.successfully_assign_to_1) + " " + ringtoneTitle + " " + this.getString(R.string.successfully_assign_to_2) + " " + contactName;
                                    Toast.makeText(this, successfullyAssignMsg, Toast.LENGTH_SHORT).show();

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {

                                            AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                                        }
                                    }, 1000);
                                } else {
                                    Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception ex) {
                        // Any other exception in the contact flow ends with the contact error
                        // toast; the contact cursor is still closed in finally.
                        Log.d("on onActivityResult: ", ex.toString());
                        Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    } finally {
                        if (contactCursor != null)
                            contactCursor.close();
                    }

                }
                break;
        }
    }

    /**
     * Returns true only when system write-settings and external storage are both granted. Missing
     * write-settings shows its dialog and skips the storage check; missing storage starts the
     * runtime request, whose answer re-enters through onRequestPermissionsResult. So false means a
     * prompt is under way, and the caller stops.
     */
    private boolean checkPermissionAndRun() {

        boolean permissionsGranted = false;

        if (checkSystemWritePermission()) {
            if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
            } else {
                permissionsGranted = true;
            }
        }

        return permissionsGranted;
    }

    /**
     * Below API 23 this always returns true. From API 23 it asks Settings.System.canWrite; when
     * that is false it shows a dialog that opens ACTION_MANAGE_WRITE_SETTINGS for this package
     * with REQUEST_WRITE_SETTINGS_CODE, and the dialog's negative button and cancel show the
     * "onSet" interstitial.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (retVal == false) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AdHelper.getInstance(SettingsActivity.this).showInterstitalForActionName("onSet");
                    }
                });
                builder.show();
            }
        }
        return retVal;
    }

    /**
     * super.onBackPressed is not called, so what happens on back is left to AdHelper's exit
     * interstitial.
     */
    @Override
    public void onBackPressed() {

        AdHelper.getInstance(this).showAppExitInterstitial();
    }

    /**
     * Copies assets/ringtones/<name> into the app's external files directory, only when the target
     * file does not exist yet; an existing file is reused as it is, so repeated calls for the same
     * name copy once.
     */
    private void doCopy(String NombreFichero) throws IOException {

        File nuevoFichero = new File(
                (this.getExternalFilesDir(null)) + File.separator + NombreFichero);

        if ((nuevoFichero == null) || (!nuevoFichero.exists())) {
            AssetManager assetManager = this.getAssets();
            InputStream entrada = null;
            FileOutputStream salida = null;
            try {
                // The asset is read from the "ringtones" folder inside the APK's assets.
                entrada = assetManager.open("ringtones" + File.separator + NombreFichero);
                salida = new FileOutputStream((this.getExternalFilesDir(null)) + File.separator + NombreFichero);
                copyAndClose(entrada, salida);
            } catch (IOException e) {
                // A failed copy leaves no partial file behind, and the caller stops.
                closeQuietly(entrada);
                closeQuietly(salida);
                nuevoFichero.delete();
                Toast.makeText(this, this.getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
                throw e;
            }
        }
    }

    /**
     * Closes a stream that may be null and ignores IOException, so doCopy's catch can call it
     * whether or not the stream was opened.
     */
    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Closes both streams only after copy returns normally; if copy throws, they stay open and
     * doCopy's catch closes them.
     */
    public static void copyAndClose(InputStream input, OutputStream output)
            throws IOException {
        copy(input, output);
        closeQuietly(input);
        closeQuietly(output);
    }

    /**
     * Reads into a 1024-byte buffer until read returns -1, writing only the n bytes each read
     * returned, so a 2500-byte asset goes out as 1024, 1024 and 452 bytes; neither stream is
     * closed here.
     */
    public static void copy(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int n = input.read(buffer);
            if (-1 == n)
                break;
            output.write(buffer, 0, n);
        }
    }

    /**
     * Passes the resume on to AdHelper after the activity's own onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AdHelper.getInstance(this).onResume(true);
    }

    /**
     * AdHelper is stopped before super.onStop runs.
     */
    @Override
    protected void onStop() {
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }
}
