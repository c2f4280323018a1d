/*
 * Shows a themed dialog where the player picks a puzzle size from nine buttons and sets rotation
 * and orientation radio choices. The radio listeners write canRotate and vertical on this dialog.
 * Each size button forwards its click to the listener given to the constructor, whose owner can
 * then read those two fields. If any step of setup throws, the dialog drops the listener and
 * closes itself.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatDialog;

public class PuzzleLauncher extends AppCompatDialog {
    /**
     * Defaults hold until a radio is checked: canRotate false, vertical true; only the radio
     * listeners change them.
     */
    boolean canRotate;
    boolean vertical = true;
    /**
     * Shared click handler for all nine size buttons; null leaves the buttons without handlers.
     */
    View.OnClickListener listener;

    PuzzleLauncher(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs inside a try that catches every Throwable, so a missing view or resource
        // dismisses the dialog instead of propagating out of onCreate.
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.launcher);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            Context context = getContext();
            Resources resources = context.getResources();
            ScrollView layout = findViewById(R.id.layout);
            Button p24 = findViewById(R.id.p24);
            Button p54 = findViewById(R.id.p54);
            Button p96 = findViewById(R.id.p96);
            Button p150 = findViewById(R.id.p150);
            Button p216 = findViewById(R.id.p216);
            Button p294 = findViewById(R.id.p294);
            Button p384 = findViewById(R.id.p384);
            Button p486 = findViewById(R.id.p486);
            Button p600 = findViewById(R.id.p600);
            // Reads the background theme from the private preferences file elrilio.games.puzzle,
            // default 1.
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "elrilio.games.puzzle", Context.MODE_PRIVATE);
            Drawable drawable = null;
            // Themes 1 to 5 pick a matching dialog and button background. Any other value leaves
            // the layout's own background and leaves drawable null, and setBackground(null) then
            // removes each size button's background.
            switch (sharedPreferences.getInt("background", 1)) {
                case 1:
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                    drawable = resources.getDrawable(R.drawable.button_background_1);
                    break;
                case 2:
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                    drawable = resources.getDrawable(R.drawable.button_background_2);
                    break;
                case 3:
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                    drawable = resources.getDrawable(R.drawable.button_background_3);
                    break;
                case 4:
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                    drawable = resources.getDrawable(R.drawable.button_background_4);
                    break;
                case 5:
                    layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                    drawable = resources.getDrawable(R.drawable.button_background_5);
                    break;
            }
            p24.setBackground(drawable);
            p54.setBackground(drawable);
            p96.setBackground(drawable);
            p150.setBackground(drawable);
            p216.setBackground(drawable);
            p294.setBackground(drawable);
            p384.setBackground(drawable);
            p486.setBackground(drawable);
            p600.setBackground(drawable);
            ((RadioGroup) findViewById(R.id.rotation)).
                    setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Comparing the view's id to checkedId is the same as comparing the id
                            // constant. Neither branch matches when checkedId is -1, as RadioGroup
                            // passes on clearCheck, so the flag keeps its value.
                            if (findViewById(R.id.yes).getId() == checkedId) {
                                canRotate = true;
                            }
                            if (findViewById(R.id.no).getId() == checkedId) {
                                canRotate = false;
                            }
                        }
                    });
            ((RadioGroup) findViewById(R.id.orientation)).
                    setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (findViewById(R.id.vertical).getId() == checkedId) {
                                vertical = true;
                            }
                            if (findViewById(R.id.horizontal).getId() == checkedId) {
                                vertical = false;
                            }
                        }
                    });
            // Listeners are attached only when one was given; the views looked up again by id are
            // the same buttons as p24 through p600.
            if (listener != null) {
                findViewById(R.id.p24).setOnClickListener(listener);
                findViewById(R.id.p54).setOnClickListener(listener);
                findViewById(R.id.p96).setOnClickListener(listener);
                findViewById(R.id.p150).setOnClickListener(listener);
                findViewById(R.id.p216).setOnClickListener(listener);
                findViewById(R.id.p294).setOnClickListener(listener);
                findViewById(R.id.p384).setOnClickListener(listener);
                findViewById(R.id.p486).setOnClickListener(listener);
                findViewById(R.id.p600).setOnClickListener(listener);
            }
        } catch (Throwable throwable) {
            // Clearing listener before dismiss keeps no reference to the caller's handler after a
            // failed setup.
            listener = null;
            dismiss();
        }
    }
}
