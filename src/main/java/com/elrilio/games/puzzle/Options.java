/*
 * Shows a settings dialog for picking one of five visual themes, switching music and sound effects
 * on or off, and freeing storage by deleting stored puzzle images. Every choice is read from and
 * written back to one private SharedPreferences file, so the dialog opens showing the saved state.
 * A theme change restyles both the dialog and the host activity's views, found by id, so the host
 * must contain the views its branch expects. Music changes act on the MusicService in the music
 * field, and sound changes set a static flag on MainMenu.
 */
package com.elrilio.games.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Settings dialog whose listeners, all wired in onCreate, write through to preferences and push
 * the new state onto the host activity right away.
 */
public class Options extends AppCompatDialog {
    /**
     * Host screen, used both to reach the preferences file and to find the views that a theme
     * change restyles.
     */
    Activity activity;
    /**
     * Must be assigned before the user toggles the music group, because that listener reads
     * currentPlayList and calls setTrack or stop on it; a null here would throw at that point.
     */
    MusicService music;

    /**
     * The context is cast to Activity, so passing any other kind of Context throws
     * ClassCastException here.
     */
    Options(Context context) {
        super(context);
        activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature has to be requested before setContentView on the next line; Android
        // rejects window feature requests once content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.options);
        Window window = getWindow();
        // A transparent window background means the dialog frame adds no colour of its own, so
        // only the ScrollView's theme drawable is seen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        // Same file and mode as the rest of the settings, so keys such as "background", "music"
        // and "sound" written here persist between launches.
        final SharedPreferences sharedPreferences =
                activity.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        final RadioButton background1 = findViewById(R.id.background_1);
        final RadioButton background2 = findViewById(R.id.background_2);
        final RadioButton background3 = findViewById(R.id.background_3);
        final RadioButton background4 = findViewById(R.id.background_4);
        final RadioButton background5 = findViewById(R.id.background_5);
        final Resources resources = activity.getResources();
        final ScrollView layout = findViewById(R.id.layout);
        Button clearButton = findViewById(R.id.clear);
        // Restores the saved theme, defaulting to 1 when nothing is stored. It only checks the
        // matching radio button and styles this dialog and its clear button; the host screen is
        // not touched here. A stored value outside 1..5 leaves every button unchecked and the
        // layout's default backgrounds in place.
        switch (sharedPreferences.getInt("background", 1)) {
            case 1:
                background1.setChecked(true);
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                clearButton.setBackground(resources.getDrawable(R.drawable.button_background_1));
                break;
            case 2:
                background2.setChecked(true);
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                clearButton.setBackground(resources.getDrawable(R.drawable.button_background_2));
                break;
            case 3:
                background3.setChecked(true);
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                clearButton.setBackground(resources.getDrawable(R.drawable.button_background_3));
                break;
            case 4:
                background4.setChecked(true);
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                clearButton.setBackground(resources.getDrawable(R.drawable.button_background_4));
                break;
            case 5:
                background5.setChecked(true);
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                clearButton.setBackground(resources.getDrawable(R.drawable.button_background_5));
                break;
        }
        ((RadioGroup) findViewById(R.id.backgrounds)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Called with the id of the newly checked button; the five ifs compare it against each
            // button, and at most one of them matches and picks the theme's dialog, button and
            // screen backgrounds, typeface and two font sizes.
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                Typeface typeface = null;
                int fontSize = 0, bigFontSize = 0;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Full-screen background view of the host activity, replaced along with the
                // dialog's own drawables so the whole screen switches theme together.
                View background = activity.findViewById(R.id.background);
                if (background1.getId() == id) {
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                    background.setBackground(resources.getDrawable(R.drawable.background1));
                    findViewById(R.id.clear).setBackground(resources.getDrawable(R.drawable.button_background_1));
                    typeface = ResourcesCompat.getFont(activity, R.font.mandalika);
                    // getDimension returns pixels as a float; the int cast drops the fraction, and
                    // setTextSize later uses COMPLEX_UNIT_PX so the value is not scaled again.
                    fontSize = (int) resources.getDimension(R.dimen.font_1);
                    bigFontSize = (int) resources.getDimension(R.dimen.font_big_1);
                    editor.putInt("background", 1);
                }
                if (background2.getId() == id) {
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                    background.setBackground(resources.getDrawable(R.drawable.background2));
                    findViewById(R.id.clear).setBackground(resources.getDrawable(R.drawable.button_background_2));
                    typeface = ResourcesCompat.getFont(activity, R.font.toon_town);
                    fontSize = (int) resources.getDimension(R.dimen.font_2);
                    bigFontSize = (int) resources.getDimension(R.dimen.font_big_2);
                    editor.putInt("background", 2);
                }
                if (background3.getId() == id) {
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                    background.setBackground(resources.getDrawable(R.drawable.background3));
                    findViewById(R.id.clear).setBackground(resources.getDrawable(R.drawable.button_background_3));
                    typeface = ResourcesCompat.getFont(activity, R.font.eurofighter);
                    fontSize = (int) resources.getDimension(R.dimen.font_3);
                    bigFontSize = (int) resources.getDimension(R.dimen.font_big_3);
                    editor.putInt("background", 3);
                }
                if (background4.getId() == id) {
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                    background.setBackground(resources.getDrawable(R.drawable.background4));
                    findViewById(R.id.clear).setBackground(resources.getDrawable(R.drawable.button_background_4));
                    typeface = ResourcesCompat.getFont(activity, R.font.edosz);
                    fontSize = (int) resources.getDimension(R.dimen.font_4);
                    bigFontSize = (int) resources.getDimension(R.dimen.font_big_4);
                    editor.putInt("background", 4);
                }
                if (background5.getId() == id) {
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                    background.setBackground(resources.getDrawable(R.drawable.background5));
                    findViewById(R.id.clear).setBackground(resources.getDrawable(R.drawable.button_background_5));
                    fontSize = (int) resources.getDimension(R.dimen.font_5);
                    bigFontSize = (int) resources.getDimension(R.dimen.font_big_5);
                    typeface = ResourcesCompat.getFont(activity, R.font.due);
                    editor.putInt("background", 5);
                }
                // Writes the chosen theme asynchronously; the view changes below do not wait for
                // it.
                editor.apply();
                TextView inProgress = activity.findViewById(R.id.in_progress);
                TextView yourPhotos = activity.findViewById(R.id.your_photos);
                TextView category1 = activity.findViewById(R.id.category_1);
                TextView category2 = activity.findViewById(R.id.category_2);
                TextView category3 = activity.findViewById(R.id.category_3);
                TextView category4 = activity.findViewById(R.id.category_4);
                TextView category5 = activity.findViewById(R.id.category_5);
                TextView category6 = activity.findViewById(R.id.category_6);
                TextView category7 = activity.findViewById(R.id.category_7);
                TextView category8 = activity.findViewById(R.id.category_8);
                TextView randomPuzzle = activity.findViewById(R.id.random_puzzle);
                // Two screen layouts are handled: a host that is not a CategoryMenu gets the
                // eleven menu labels restyled at the normal size, while a CategoryMenu host only
                // has its title restyled at the larger size.
                if (!(activity instanceof CategoryMenu)) {
                    inProgress.setTypeface(typeface);
                    yourPhotos.setTypeface(typeface);
                    category1.setTypeface(typeface);
                    category2.setTypeface(typeface);
                    category3.setTypeface(typeface);
                    category4.setTypeface(typeface);
                    category5.setTypeface(typeface);
                    category6.setTypeface(typeface);
                    category7.setTypeface(typeface);
                    category8.setTypeface(typeface);
                    randomPuzzle.setTypeface(typeface);
                    inProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    yourPhotos.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category5.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category6.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category7.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    category8.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    randomPuzzle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                else {
                    TextView title = activity.findViewById(R.id.title);
                    title.setTypeface(typeface);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigFontSize);
                    // Only a UserPicturesMenu host also has an import_photo button, which gets the
                    // normal font size rather than the title's big one.
                    if (activity instanceof UserPicturesMenu) {
                        TextView button = activity.findViewById(R.id.import_photo);
                        button.setTypeface(typeface);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                }
            }
        });
        final RadioButton musicEnabled = findViewById(R.id.music_yes);
        final RadioButton musicDisabled = findViewById(R.id.music_no);
        final RadioButton soundEnabled = findViewById(R.id.sound_yes);
        final RadioButton soundDisabled = findViewById(R.id.sound_no);
        // Both flags default to true, so a fresh install opens with music and sound checked as on.
        boolean isMusic = sharedPreferences.getBoolean("music", true);
        boolean isSound = sharedPreferences.getBoolean("sound", true);
        if (isMusic)
            musicEnabled.setChecked(true);
        else
            musicDisabled.setChecked(true);
        if (isSound)
            soundEnabled.setChecked(true);
        else
            soundDisabled.setChecked(true);
        RadioGroup radioGroup = findViewById(R.id.music);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Turning music on restarts a track: if the current playlist is PIANO and not all
                // piano tracks are disabled, the piano search below runs, otherwise the electronic
                // search runs unless all electronic tracks are disabled.
                if (musicEnabled.getId() == id) {
                    if (music.currentPlayList == MusicService.PIANO && !sharedPreferences.getBoolean("all_piano_disabled", false)) {
                        // first piano track that is not disabled, or the first one if all are
                        int track;
                        // Stops at the first index whose piano_disabled_ flag is false. Example:
                        // with tracks 0 and 1 disabled and 2 enabled, the loop breaks with track =
                        // 2.
                        for (track=0; track<7; ++track) {
                            if (sharedPreferences.getBoolean("piano_disabled_" + track, false))
                                continue;
                            else
                                break;
                        }
                        // The loop reaching 7 means every one of the seven flags was set, so it
                        // falls back to the first track.
                        if (track == 7)
                            track = 0;
                        music.setTrack(track, music.currentPlayList);
                    }
                    else if (!sharedPreferences.getBoolean("all_electronic_disabled", false)) {
                        // Same search over the six electronic tracks; track reaches 6 only when
                        // all six electronic_disabled_ flags are set, and then falls back to 0.
                        int track;
                        for (track=0; track<6; ++track) {
                            if (sharedPreferences.getBoolean("electronic_disabled_" + track, false))
                                continue;
                            else
                                break;
                        }
                        if (track == 6)
                            track = 0;
                        music.setTrack(track, music.currentPlayList);
                    }
                    // Set even when neither search ran because every track of the chosen kind is
                    // disabled, in which case setTrack is not called.
                    music.music = true;
                    editor.putBoolean("music", true);
                }
                // Turning music off stops playback before clearing the in-memory flag and the
                // saved preference.
                if (musicDisabled.getId() == id) {
                    music.stop();
                    music.music = false;
                    editor.putBoolean("music", false);
                }
                editor.apply();
            }
        });
        radioGroup = findViewById(R.id.sound);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The static MainMenu flag takes effect immediately for code that reads it, while
                // the preference keeps the choice for the next launch.
                if (soundEnabled.getId() == id) {
                    MainMenu.soundEnabled = true;
                    editor.putBoolean("sound", true);
                }
                if (soundDisabled.getId() == id) {
                    MainMenu.soundEnabled = false;
                    editor.putBoolean("sound", false);
                }
                editor.apply();
            }
        });
        Drawable clearIcon = resources.getDrawable(R.drawable.sweep);
        // The sweep icon is sized to 70% of the button's minimum height, e.g. a 100 px minimum
        // gives a 70 x 70 icon.
        int cleanIconDimens = (int) (clearButton.getMinimumHeight() * 0.7);
        clearIcon.setBounds(0, 0, cleanIconDimens, cleanIconDimens);
        // setCompoundDrawables uses the bounds set just above rather than the drawable's intrinsic
        // size, so they must be set first.
        clearButton.setCompoundDrawables(clearIcon, null, null, null);
        // getDimension returns pixels, as the padding setter takes them.
        clearButton.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.clean_button_padding));
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                File filesDir = activity.getFilesDir();
                // Free space is taken in whole MiB (1048576 = 2^20 bytes, integer division) before
                // anything is deleted, to report the amount freed afterwards.
                long beforeFree = filesDir.getFreeSpace() / 1048576;
                String[] categoryNames = {"category1", "category2", "category3", "category4", "category5",
                        "category6", "category7", "category8"};
                boolean successful = false;
                // Each of the eight category files holds a serialized ArrayList of ImageData; a
                // category whose file does not exist is skipped through the FileNotFoundException
                // below.
                for (int i=0; i<8; ++i) {
                    String category = categoryNames[i];
                    File categoryFile = new File(filesDir, category);
                    try {
                        FileInputStream fileIn = new FileInputStream(categoryFile);
                        ObjectInputStream objectIn = new ObjectInputStream(fileIn);
                        // Unchecked cast: the file must contain exactly what the matching
                        // writeObject call stores, or the cast and later use fail and end up in
                        // the catch.
                        ArrayList<ImageData> imageData = (ArrayList<ImageData>) objectIn.readObject();
                        objectIn.close();
                        fileIn.close();
                        boolean changed = false;
                        if (imageData != null) {
                            for (ImageData data : imageData)
                                if (data.status == MainMenu.STORED) {
                                    // Each STORED entry is marked CLOUD_FREE and its local copy
                                    // deleted. The local file name is the URL with every "/"
                                    // turned into "-", e.g. "a/b/c.jpg" becomes "a-b-c.jpg". The
                                    // result of delete is not checked.
                                    data.status = MainMenu.CLOUD_FREE;
                                    File imageFile = new File(filesDir, data.URL.replace("/", "-"));
                                    imageFile.delete();
                                    changed = true;
                                }
                        }
                        // The category file is rewritten only when at least one entry changed, and
                        // successful becomes true if any category was rewritten.
                        if (changed) {
                            FileOutputStream fileOut = new FileOutputStream(categoryFile);
                            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
                            objectOut.writeObject(imageData);
                            objectOut.close();
                            fileOut.close();
                            successful = true;
                        }
                    } catch (Exception e) {
                        // A missing file moves on to the next category; any other failure returns
                        // at once, without a dialog and leaving the remaining categories
                        // unprocessed.
                        if (!(e instanceof FileNotFoundException))
                            return;
                    }
                }
                // No category changed, so the "nothing to free" message is shown.
                if (!successful)
                    new AlertDialog(activity, activity.getString(R.string.free_space_no)).show();
                else {
                    // Difference of the two truncated MiB readings, e.g. 1200 before and 1203
                    // after gives 3. When the result is 0 or negative, the message shows "<1"
                    // instead of the number.
                    long freedMiB = filesDir.getFreeSpace() / 1048576 - beforeFree;
                    String message = activity.getString(R.string.free_space_yes, (freedMiB > 0 ? freedMiB : "<1"));
                    new AlertDialog(activity, message).show();
                }
            }
        });
    }
}
