/*
 * Shows a dialog where the player turns game music on or off, picks the piano or the electronic
 * playlist, starts a track by tapping its play icon, and ticks boxes to skip single tracks.
 * Settings are read from and written back to one private SharedPreferences file, and changes are
 * also written into the MusicService held in the music field, which must be set before any
 * listener runs. onCreate first restores the saved state into the views and only then attaches
 * listeners, so the restoring setChecked calls do not fire them. Listeners that call
 * music.setTrack then call setCurrentTrack to colour the playing row green and the others in the
 * theme colour.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.graphics.drawable.DrawableCompat;

public class JukeBox extends AppCompatDialog {

    /**
     * Track views are kept in parallel arrays indexed by track number: seven piano rows and six
     * electronic rows, matching the loop bounds 7 and 6 used below.
     */
    private ImageView[] pianoTracks;
    private ImageView[] electronicTracks;
    private CheckBox[] pianoDisabled;
    private CheckBox[] electronicDisabled;
    private TextView[] pianoTrackNames;
    private TextView[] electronicTrackNames;
    /**
     * Text and icon colour chosen from the saved background; stays 0 (fully transparent) if the
     * stored background is outside 1 to 5.
     */
    private int color;
    /**
     * One listener per track is kept even while a track is skipped, so unticking its box can put
     * the same listener back on the play icon.
     */
    private TrackStarter[] pianoListeners;
    private TrackStarter[] electronicListeners;

    /**
     * Never assigned in this class; the code that opens the dialog must set it before any listener
     * or setCurrentTrack runs, or those calls throw a NullPointerException.
     */
    MusicService music;

    JukeBox(final Context context) {
        super(context);
    }

    /**
     * Resources.getDrawable(int) is deprecated, hence the suppression; builds the whole dialog
     * from preferences and wires every listener, in an order where state is restored before
     * listeners exist.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // the next line.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jukebox);

        // A transparent window background leaves only the scroll view's own drawable visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Context context = getContext();
        // Keys used in this file: background, music, playlist, piano_disabled_N,
        // electronic_disabled_N, all_piano_disabled and all_electronic_disabled.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        ScrollView scrollView = findViewById(R.id.layout);
        Resources res = context.getResources();
        // Background 1 is the default; backgrounds 2 and 5 pair with white text, the others with
        // dark grey.
        switch (sharedPreferences.getInt("background", 1)) {
            case 1:
                scrollView.setBackground(res.getDrawable(R.drawable.dialog_background_1));
                color = android.graphics.Color.DKGRAY;
                break;
            case 2:
                scrollView.setBackground(res.getDrawable(R.drawable.dialog_background_2));
                color = android.graphics.Color.WHITE;
                break;
            case 3:
                scrollView.setBackground(res.getDrawable(R.drawable.dialog_background_3));
                color = android.graphics.Color.DKGRAY;
                break;
            case 4:
                scrollView.setBackground(res.getDrawable(R.drawable.dialog_background_4));
                color = android.graphics.Color.DKGRAY;
                break;
            case 5:
                scrollView.setBackground(res.getDrawable(R.drawable.dialog_background_5));
                color = android.graphics.Color.WHITE;
                break;
        }
        final RadioButton enabled = findViewById(R.id.yes);
        final RadioButton disabled = findViewById(R.id.no);
        final RadioButton piano = findViewById(R.id.piano);
        final RadioButton electronic = findViewById(R.id.electronic);
        pianoTracks = new ImageView[]{
                findViewById(R.id.p_play_track_1),
                findViewById(R.id.p_play_track_2),
                findViewById(R.id.p_play_track_3),
                findViewById(R.id.p_play_track_4),
                findViewById(R.id.p_play_track_5),
                findViewById(R.id.p_play_track_6),
                findViewById(R.id.p_play_track_7)};
        electronicTracks = new ImageView[]{
                findViewById(R.id.e_play_track_1),
                findViewById(R.id.e_play_track_2),
                findViewById(R.id.e_play_track_3),
                findViewById(R.id.e_play_track_4),
                findViewById(R.id.e_play_track_5),
                findViewById(R.id.e_play_track_6)};
        pianoDisabled = new CheckBox[]{
                findViewById(R.id.p_disable_track_1),
                findViewById(R.id.p_disable_track_2),
                findViewById(R.id.p_disable_track_3),
                findViewById(R.id.p_disable_track_4),
                findViewById(R.id.p_disable_track_5),
                findViewById(R.id.p_disable_track_6),
                findViewById(R.id.p_disable_track_7)};
        electronicDisabled = new CheckBox[]{
                findViewById(R.id.e_disable_track_1),
                findViewById(R.id.e_disable_track_2),
                findViewById(R.id.e_disable_track_3),
                findViewById(R.id.e_disable_track_4),
                findViewById(R.id.e_disable_track_5),
                findViewById(R.id.e_disable_track_6)};
        pianoTrackNames = new TextView[]{
                findViewById(R.id.p_name_track_1),
                findViewById(R.id.p_name_track_2),
                findViewById(R.id.p_name_track_3),
                findViewById(R.id.p_name_track_4),
                findViewById(R.id.p_name_track_5),
                findViewById(R.id.p_name_track_6),
                findViewById(R.id.p_name_track_7)};
        electronicTrackNames = new TextView[]{
                findViewById(R.id.e_name_track_1),
                findViewById(R.id.e_name_track_2),
                findViewById(R.id.e_name_track_3),
                findViewById(R.id.e_name_track_4),
                findViewById(R.id.e_name_track_5),
                findViewById(R.id.e_name_track_6)};
        // Music counts as on when the key has never been saved.
        boolean musicOn = sharedPreferences.getBoolean("music", true);
        // Restores skipped tracks: tick the box, strike through the name and remove the tap
        // listener; no listeners are attached yet, so nothing is written back.
        for (int i = 0; i < pianoDisabled.length; i++) {
            if (sharedPreferences.getBoolean("piano_disabled_" + i, false)) {
                pianoDisabled[i].setChecked(true);
                pianoTrackNames[i].setPaintFlags(pianoTrackNames[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                pianoTracks[i].setOnClickListener(null);
            }
        }
        for (int i = 0; i < electronicDisabled.length; i++) {
            if (sharedPreferences.getBoolean("electronic_disabled_" + i, false)) {
                electronicDisabled[i].setChecked(true);
                electronicTrackNames[i].setPaintFlags(electronicTrackNames[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                electronicTracks[i].setOnClickListener(null);
            }
        }

        // The piano playlist is the default when none was saved.
        int playList = sharedPreferences.getInt("playlist", MusicService.PIANO);
        if (musicOn) {
            enabled.setChecked(true);
        } else {
            disabled.setChecked(true);
            piano.setEnabled(false);
            electronic.setEnabled(false);
            // With music off, only the boxes of the saved playlist are greyed out, since only that
            // playlist's table is shown.
            for (CheckBox checkBox : playList == MusicService.PIANO ? pianoDisabled : electronicDisabled) {
                checkBox.setEnabled(false);
            }
        }
        ((RadioGroup) findViewById(R.id.enable_music)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // enable stays false for any checked id other than the yes button, and that value
                // is what gets saved.
                boolean enable = false;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (enabled.getId() == checkedId) {
                    enable = true;
                    // Uses the service's current playlist rather than the saved one, because the
                    // playlist may have been switched while this dialog was open.
                    CheckBox[] disableBoxes = music.currentPlayList == MusicService.PIANO ? pianoDisabled : electronicDisabled;
                    for (CheckBox ch : disableBoxes) {
                        ch.setEnabled(true);
                    }
                    // The all-disabled flag is read from preferences here; if every track of the
                    // playlist is skipped, nothing is started. Otherwise the first unticked box
                    // wins: with boxes 0 and 1 ticked, track becomes 2.
                    if (music.currentPlayList == MusicService.PIANO ? !sharedPreferences.getBoolean("all_piano_disabled", false) : !sharedPreferences.getBoolean("all_electronic_disabled", false)) {
                        int track = 0;
                        for (; track < disableBoxes.length; track++) {
                            if (!disableBoxes[track].isChecked()) {
                                break;
                            }
                        }
                        // no enabled track found: fall back to the first one
                        if (track == disableBoxes.length) {
                            track = 0;
                        }
                        music.setTrack(track, music.currentPlayList);
                    }
                    piano.setEnabled(true);
                    electronic.setEnabled(true);
                    // Tap listeners are restored only for tracks the service does not mark as
                    // disabled; skipped tracks stay without a listener.
                    ImageView[] tracks = music.currentPlayList == MusicService.PIANO ? pianoTracks : electronicTracks;
                    for (int i = 0; i < tracks.length; i++) {
                        if ((music.currentPlayList == MusicService.PIANO && !music.disabledPianoTracks[i]) || (music.currentPlayList == MusicService.ELECTRO && !music.disabledElectronicTracks[i])) {
                            tracks[i].setOnClickListener(music.currentPlayList == MusicService.PIANO ? pianoListeners[i] : electronicListeners[i]);
                        }
                    }
                }
                if (disabled.getId() == checkedId) {
                    // Turning music off resets every row of the current playlist to a play icon in
                    // the theme colour, removes all tap listeners, stops playback and greys out
                    // the playlist choice and skip boxes.
                    ImageView[] tracks = music.currentPlayList == MusicService.PIANO ? pianoTracks : electronicTracks;
                    DrawableCompat.setTint(res.getDrawable(R.drawable.play), color);
                    for (ImageView v : tracks) {
                        v.setImageDrawable(res.getDrawable(R.drawable.play));
                        v.setOnClickListener(null);
                    }
                    TextView[] trackNames = music.currentPlayList == MusicService.PIANO ? pianoTrackNames : electronicTrackNames;
                    for (TextView t : trackNames) {
                        t.setTextColor(color);
                    }
                    music.stop();
                    piano.setEnabled(false);
                    electronic.setEnabled(false);
                    for (CheckBox checkBox : music.currentPlayList == MusicService.PIANO ? pianoDisabled : electronicDisabled) {
                        checkBox.setEnabled(false);
                    }
                }
                // The preference and the service flag are both updated, then the rows are
                // recoloured, which leaves no green row while music is off.
                editor.putBoolean("music", enable);
                editor.apply();
                music.music = enable;
                setCurrentTrack();
            }
        });
        // Only the saved playlist's table is shown; the other table's rows are hidden and
        // disabled.
        if (playList == MusicService.PIANO) {
            piano.setChecked(true);
            TableLayout tl = findViewById(R.id.electronic_playlist);
            for (int i = 0; i < tl.getChildCount(); i++) {
                tl.getChildAt(i).setEnabled(false);
                tl.getChildAt(i).setVisibility(View.GONE);
            }
        } else {
            electronic.setChecked(true);
            TableLayout tl = findViewById(R.id.piano_playlist);
            for (int i = 0; i < tl.getChildCount(); i++) {
                tl.getChildAt(i).setEnabled(false);
                tl.getChildAt(i).setVisibility(View.GONE);
            }
        }

        ((RadioGroup) findViewById(R.id.choose_playlist)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Switching to piano starts the first unskipped piano track, or stops playback if
                // all piano tracks are skipped.
                if (piano.getId() == checkedId) {
                    if (!music.allPianoTrackDisabled) {
                        int track = 0;
                        for (; track < pianoDisabled.length; track++) {
                            if (!pianoDisabled[track].isChecked()) {
                                break;
                            }
                        }
                        // Only reachable if every box is ticked while the service flag says
                        // otherwise.
                        if (track == pianoDisabled.length) {
                            track = 0;
                        }
                        music.setTrack(track, MusicService.PIANO);
                    } else {
                        music.stop();
                    }
                    editor.putInt("playlist", MusicService.PIANO);
                    // The new playlist is stored in preferences and in the service, which
                    // setCurrentTrack reads to pick which rows to colour.
                    music.currentPlayList = MusicService.PIANO;
                    // Re-applies saved skip state to the piano rows; setChecked does nothing for a
                    // box that is already ticked.
                    for (int i = 0; i < pianoDisabled.length; i++) {
                        if (sharedPreferences.getBoolean("piano_disabled_" + i, false)) {
                            pianoDisabled[i].setChecked(true);
                            pianoTrackNames[i].setPaintFlags(pianoTrackNames[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            pianoTracks[i].setOnClickListener(null);
                        }
                    }
                    // Hides the electronic rows and shows the piano rows; both sets of rows are
                    // left disabled.
                    TableLayout tl = findViewById(R.id.electronic_playlist);
                    for (int i = 0; i < tl.getChildCount(); i++) {
                        tl.getChildAt(i).setEnabled(false);
                        tl.getChildAt(i).setVisibility(View.GONE);
                    }
                    tl = findViewById(R.id.piano_playlist);
                    for (int i = 0; i < tl.getChildCount(); i++) {
                        tl.getChildAt(i).setEnabled(false);
                        tl.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                }
                // Mirrors the piano branch for the electronic playlist, with six tracks and the
                // ELECTRO constant.
                if (electronic.getId() == checkedId) {
                    if (!music.allElectronicTrackDisabled) {
                        int track = 0;
                        for (; track < electronicDisabled.length; track++) {
                            if (!electronicDisabled[track].isChecked()) {
                                break;
                            }
                        }
                        if (track == electronicDisabled.length) {
                            track = 0;
                        }
                        music.setTrack(track, MusicService.ELECTRO);
                    } else {
                        music.stop();
                    }
                    editor.putInt("playlist", MusicService.ELECTRO);
                    music.currentPlayList = MusicService.ELECTRO;
                    for (int i = 0; i < electronicDisabled.length; i++) {
                        if (sharedPreferences.getBoolean("electronic_disabled_" + i, false)) {
                            electronicDisabled[i].setChecked(true);
                            electronicTrackNames[i].setPaintFlags(electronicTrackNames[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            electronicTracks[i].setOnClickListener(null);
                        }
                    }
                    TableLayout tl = findViewById(R.id.piano_playlist);
                    for (int i = 0; i < tl.getChildCount(); i++) {
                        tl.getChildAt(i).setEnabled(false);
                        tl.getChildAt(i).setVisibility(View.GONE);
                    }
                    tl = findViewById(R.id.electronic_playlist);
                    for (int i = 0; i < tl.getChildCount(); i++) {
                        tl.getChildAt(i).setEnabled(false);
                        tl.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                }
                // All changes are saved in one apply, which writes asynchronously.
                editor.apply();
                // Recolours rows so the newly started track, if any, shows green.
                setCurrentTrack();
            }
        });
        pianoListeners = new TrackStarter[7];
        for (int i = 0; i < 7; i++) {
            TrackStarter starter = new TrackStarter(MusicService.PIANO, i);
            // A piano track gets a tap listener when music is on and the track is not skipped, or
            // whenever the saved playlist is electronic, whatever its skip state.
            if ((musicOn && !pianoDisabled[i].isChecked()) || playList == MusicService.ELECTRO) {
                pianoTracks[i].setOnClickListener(starter);
            }
            pianoListeners[i] = starter;
        }
        electronicListeners = new TrackStarter[6];
        for (int i = 0; i < 6; i++) {
            TrackStarter starter = new TrackStarter(MusicService.ELECTRO, i);
            // Same rule as for piano: listener when music is on and not skipped, or whenever the
            // saved playlist is piano.
            if ((musicOn && !electronicDisabled[i].isChecked()) || playList == MusicService.PIANO) {
                electronicTracks[i].setOnClickListener(starter);
            }
            electronicListeners[i] = starter;
        }
        for (int index = 0; index < 7; index++) {
            // Copied into a final local so each anonymous listener captures its own track index.
            final int track = index;
            pianoDisabled[track].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (isChecked) {
                        // When every piano track is already flagged skipped, the tick is ignored:
                        // nothing is struck through, saved or sent to the service.
                        if (music.allPianoTrackDisabled) return;
                        pianoTrackNames[track].setPaintFlags(pianoTrackNames[track].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        editor.putBoolean("piano_disabled_" + track, true);
                        music.disabledPianoTracks[track] = true;
                        pianoTracks[track].setOnClickListener(null);
                        boolean stop = true;
                        // stop stays true only if every piano box is ticked, including the one
                        // just ticked.
                        for (CheckBox checkBox : pianoDisabled) {
                            if (!checkBox.isChecked()) {
                                stop = false;
                                break;
                            }
                        }
                        // Skipping the last remaining track stops playback and resets only this
                        // row's icon and name colour, then saves the all-disabled flag.
                        if (stop) {
                            music.allPianoTrackDisabled = true;
                            music.stop();
                            DrawableCompat.setTint(res.getDrawable(R.drawable.play), color);
                            pianoTracks[track].setImageDrawable(res.getDrawable(R.drawable.play));
                            pianoTrackNames[track].setTextColor(color);
                            editor.putBoolean("all_piano_disabled", true);
                        } else if (track == music.getTrack()) {
                            int i = track == 6 ? 0 : track + 1;
                            while (pianoDisabled[i].isChecked()) {
                                if (++i == 7) {
                                    i = 0;
                                }
                            }
                            music.setTrack(i, MusicService.PIANO);
                            setCurrentTrack();
                        }
                    } else {
                        // Unticking clears the strike-through, saves the change and puts back the
                        // stored listener for this track.
                        pianoTrackNames[track].setPaintFlags(pianoTrackNames[track].getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        editor.putBoolean("piano_disabled_" + track, false);
                        music.disabledPianoTracks[track] = false;
                        pianoTracks[track].setOnClickListener(pianoListeners[track]);
                        // If every track had been skipped, this track becomes the only playable
                        // one, so the all-disabled flag is cleared and this track starts at once.
                        if (music.allPianoTrackDisabled) {
                            music.allPianoTrackDisabled = false;
                            editor.putBoolean("all_piano_disabled", false);
                            music.setTrack(track, MusicService.PIANO);
                            setCurrentTrack();
                        }
                    }
                    editor.apply();
                }
            });
        }
        // Same handling as the piano boxes, for six electronic tracks and the keys with the
        // electronic prefix.
        for (int index = 0; index < 6; index++) {
            final int track = index;
            electronicDisabled[track].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (isChecked) {
                        if (music.allElectronicTrackDisabled) return;
                        electronicTrackNames[track].setPaintFlags(electronicTrackNames[track].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        editor.putBoolean("electronic_disabled_" + track, true);
                        music.disabledElectronicTracks[track] = true;
                        electronicTracks[track].setOnClickListener(null);
                        boolean stop = true;
                        for (CheckBox checkBox : electronicDisabled) {
                            if (!checkBox.isChecked()) {
                                stop = false;
                                break;
                            }
                        }
                        if (stop) {
                            music.allElectronicTrackDisabled = true;
                            music.stop();
                            DrawableCompat.setTint(res.getDrawable(R.drawable.play), color);
                            electronicTracks[track].setImageDrawable(res.getDrawable(R.drawable.play));
                            electronicTrackNames[track].setTextColor(color);
                            editor.putBoolean("all_electronic_disabled", true);
                        } else if (track == music.getTrack()) {
                            // Circular search over six tracks: after 5 comes 0. Skipping 3 with 4
                            // and 5 ticked tries 4, 5, then 0 and starts 0 if it is unticked.
                            int i = track == 5 ? 0 : track + 1;
                            while (electronicDisabled[i].isChecked()) {
                                if (++i == 6) {
                                    i = 0;
                                }
                            }
                            music.setTrack(i, MusicService.ELECTRO);
                            setCurrentTrack();
                        }
                    } else {
                        electronicTrackNames[track].setPaintFlags(electronicTrackNames[track].getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        editor.putBoolean("electronic_disabled_" + track, false);
                        music.disabledElectronicTracks[track] = false;
                        electronicTracks[track].setOnClickListener(electronicListeners[track]);
                        if (music.allElectronicTrackDisabled) {
                            music.allElectronicTrackDisabled = false;
                            editor.putBoolean("all_electronic_disabled", false);
                            music.setTrack(track, MusicService.ELECTRO);
                            setCurrentTrack();
                        }
                    }
                    editor.apply();
                }
            });
        }
    }

    /**
     * Recolours the current playlist's rows from the service state: every row gets a play icon and
     * text in the theme colour, then, if music is on and some track is playable, the row at
     * music.getTrack() gets green. That index must fit the current list, 0 to 6 for piano and 0 to
     * 5 for electronic.
     */
    void setCurrentTrack() {
        ImageView[] tracks = music.currentPlayList == MusicService.PIANO ? pianoTracks : electronicTracks;
        boolean allDisabled = music.currentPlayList == MusicService.PIANO ? music.allPianoTrackDisabled : music.allElectronicTrackDisabled;
        Resources res = getContext().getResources();
        // The tint is set on the play drawable taken from resources before the icon is fetched
        // again for each row.
        DrawableCompat.setTint(res.getDrawable(R.drawable.play), color);
        for (ImageView t : tracks) {
            t.setImageDrawable(res.getDrawable(R.drawable.play));
        }
        // The green tint is set only after every row has its plain icon, so it reaches the playing
        // row alone.
        if (music.music && !allDisabled) {
            DrawableCompat.setTint(res.getDrawable(R.drawable.play), android.graphics.Color.GREEN);
            tracks[music.getTrack()].setImageDrawable(res.getDrawable(R.drawable.play));
        }
        TextView[] trackNames = music.currentPlayList == MusicService.PIANO ? pianoTrackNames : electronicTrackNames;
        for (TextView t : trackNames) {
            t.setTextColor(color);
        }
        if (music.music && !allDisabled)
            trackNames[music.getTrack()].setTextColor(android.graphics.Color.GREEN);
    }

    /**
     * Tap listener for one play icon, bound to a playlist constant and a track index when onCreate
     * builds it.
     */
    class TrackStarter implements View.OnClickListener {

        int playList, track;

        TrackStarter(int playList, int track) {
            this.track = track;
            this.playList = playList;
        }

        @Override
        public void onClick(View view) {
            // Any playlist value other than PIANO is passed on as ELECTRO; the recolouring follows
            // so the tapped row turns green.
            music.setTrack(track, playList == MusicService.PIANO ? MusicService.PIANO : MusicService.ELECTRO);
            setCurrentTrack();
        }
    }
}
