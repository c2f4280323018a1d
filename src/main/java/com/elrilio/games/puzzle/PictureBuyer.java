/*
 * Shows a borderless, title-less dialog for buying a picture, with confirm and cancel buttons from
 * the buy_picture layout. After layout it narrows the window on wide screens, and it themes the
 * dialog and both buttons from the "background" preference. No click handlers are attached to the
 * buttons here.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDialog;

public class PictureBuyer extends AppCompatDialog
{
    PictureBuyer(Context context)
    {
        // The context is kept by the dialog and later read through getContext for resources and
        // preferences.
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_picture);
        // The window's own background is made transparent so only the layout's themed drawable
        // shows, including its shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        final Context context = getContext();
        final Resources resources = context.getResources();
        // The layout's root must have the id layout; it both holds the themed background and is
        // measured for width.
        final RelativeLayout layout = findViewById(R.id.layout);
        //This code is only necessary for landscape mode
        layout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs through post so the layout has already been measured and getWidth returns a
                // real size rather than 0.
                int width = layout.getWidth();
                // Converts pixels to dp; e.g. 900 px at density 2 gives 450 dp, so the window is
                // set to 400 dp, which is 800 px.
                float widthDp = width / resources.getDisplayMetrics().density;
                //For landscape mode and not too big screen, 400dp width
                if (widthDp > 400 && widthDp < 600)
                    getWindow().setLayout((int) (400*resources.getDisplayMetrics().density), LinearLayout.LayoutParams.WRAP_CONTENT);
                else if (widthDp > 600)
                    //For very big screen, 500dp width
                    getWindow().setLayout((int) (500*resources.getDisplayMetrics().density), LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        });

        Button confirm = findViewById(R.id.confirm);
        Button cancel = findViewById(R.id.cancel);

        // Read from the same preferences file that holds the chosen theme number.
        SharedPreferences preferences = context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        // Defaults to theme 1 when no choice has been saved.
        int background = preferences.getInt("background", 1);

        // Values outside 1 to 5 match no case and leave the layout's and buttons' XML backgrounds
        // in place.
        switch (background)
        {
            case 1:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                confirm.setBackground(resources.getDrawable(R.drawable.button_background_1));
                cancel.setBackground(resources.getDrawable(R.drawable.button_background_1));
                break;
            case 2:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                confirm.setBackground(resources.getDrawable(R.drawable.button_background_2));
                cancel.setBackground(resources.getDrawable(R.drawable.button_background_2));
                break;
            case 3:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                confirm.setBackground(resources.getDrawable(R.drawable.button_background_3));
                cancel.setBackground(resources.getDrawable(R.drawable.button_background_3));
                break;
            case 4:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                confirm.setBackground(resources.getDrawable(R.drawable.button_background_4));
                cancel.setBackground(resources.getDrawable(R.drawable.button_background_4));
                break;
            case 5:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                confirm.setBackground(resources.getDrawable(R.drawable.button_background_5));
                cancel.setBackground(resources.getDrawable(R.drawable.button_background_5));
                break;
        }
    }

}
