/*
 * Binds one RecyclerView row per RingtoneItem and picks layout and behaviour from the item's
 * state. Native ad rows take their text from nativeAds, locked rows only answer with a toast, and
 * unlocked rows get play and settings controls. Playback state lives in MainActivity's static
 * fields: the shared MediaPlayer, the playing position and the playing resource. startPlaying and
 * stopPlaying keep these in step and refresh the affected row so its icon follows.
 */
package com.lorveto;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The ringtone list: ringtone rows that play a preview and open the ringtone's settings, locked
 * bonus rows, and native ad rows.
 */
public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<RingtoneItem> items;
    private final ArrayList<NativeAd> nativeAds;

    /**
     * recyclerView is not kept, and both lists are held by reference, so later changes to them
     * show on the next bind.
     */
    public CustomListAdapter(Context context, RecyclerView recyclerView, ArrayList<RingtoneItem> items, ArrayList<NativeAd> nativeAds) {
        this.context = context;
        this.items = items;
        this.nativeAds = nativeAds;
    }

    /**
     * One holder serves both layouts. In the ad layout the ringtone title lookup returns null, so
     * title and callToAction come from the ad ids, and info, play and settings stay null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, info;
        ImageView play, settings;
        Button callToAction;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtRingtoneTitle);
            info = (TextView) view.findViewById(R.id.txtRingtoneInfo);
            play = (ImageView) view.findViewById(R.id.imgPlay);
            settings = (ImageView) view.findViewById(R.id.imgSettings);
            if (title == null) {
                title = (TextView) view.findViewById(R.id.txtAdTitle);
                callToAction = (Button) view.findViewById(R.id.btnAdCallToAction);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The state's numeric value is the view type, which lets onCreateViewHolder tell ad rows
        // from ringtone rows. Locked and unlocked rows share the ringtone layout.
        return items.get(position).state.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == RingtoneItem.State.NATIVE_AD.getValue() ? R.layout.row_native_ad : R.layout.row_ringtone;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RingtoneItem item = items.get(position);

        if (item.state == RingtoneItem.State.NATIVE_AD) {
            // nativeAdIndexInOriginalList indexes nativeAds, so that list must reach this index
            // whenever an ad row exists.
            NativeAd nativeAd = nativeAds.get(item.nativeAdIndexInOriginalList);
            holder.title.setText(nativeAd.getAdTitle());
            holder.callToAction.setText(nativeAd.getAdCallToAction());
            return;
        }

        holder.title.setText(item.title);
        holder.title.setTypeface(UIApplication.customTitle);
        holder.info.setText(item.info);

        if (item.state == RingtoneItem.State.LOCKED) {
            // A locked row shows a lock instead of play and hides settings. Taps land on the whole
            // row and only show the toast.
            holder.play.setImageResource(android.R.drawable.ic_lock_lock);
            holder.settings.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, context.getString(R.string.locked), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // Only the row MainActivity records as playing shows pause; every other row shows play.
        holder.play.setImageResource(MainActivity.mPlayingPosition == position
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than bind time, since the row may have moved since it
                // was bound.
                int position = holder.getAdapterPosition();
                // Decided before stopPlaying clears the position. If row 0 plays and row 1 is
                // tapped, wasPlaying is false, so row 0 stops and row 1 starts. Tapping row 0
                // itself only stops it.
                boolean wasPlaying = MainActivity.mPlayingPosition == position;
                stopPlaying();
                if (!wasPlaying) {
                    startPlaying(position, item);
                }
            }
        });

        holder.settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked until MainActivity resumes, so a second tap opens no second screen.
                if (!MainActivity.isLockedForSettingsPressed) {
                    MainActivity.isLockedForSettingsPressed = true;
                    // Stops any preview before leaving the list.
                    stopPlaying();
                    Intent intent = new Intent(context, SettingsActivity.class);
                    // The value is the asset file name with its extension, as in "01 Morning
                    // Bell.ogg".
                    intent.putExtra("ringtoneNameWithExtension", item.resource);
                    context.startActivity(intent);
                }
            }
        });
    }

    private void startPlaying(int position, RingtoneItem item) {
        try {
            AssetFileDescriptor afd = context.getAssets().openFd("ringtones/" + item.resource);
            // reset returns the shared player to idle so setDataSource is allowed whatever it was
            // doing before.
            MainActivity.mMediaPlayer.reset();
            MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            MainActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the clip the same stop path runs, so the row goes back to the
                    // play icon.
                    stopPlaying();
                }
            });
            MainActivity.mMediaPlayer.prepare();
            MainActivity.mMediaPlayer.start();
            // Recorded only after prepare and start succeed. An IOException is only printed and
            // leaves the fields as they were.
            MainActivity.mPlayingPosition = position;
            MainActivity.currentPlayingRingtoneID = item.resource;
            notifyItemChanged(position);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopPlaying() {
        // Does nothing when nothing plays, so callers may call it without checking first.
        if (MainActivity.mPlayingPosition != MainActivity.NOT_PLAYING) {
            int position = MainActivity.mPlayingPosition;
            // Cleared before notifyItemChanged so the rebound row draws the play icon.
            MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
            MainActivity.currentPlayingRingtoneID = null;
            MainActivity.mMediaPlayer.reset();
            notifyItemChanged(position);
        }
    }
}
