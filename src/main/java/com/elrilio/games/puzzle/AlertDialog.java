/*
 * Shows a one-message dialog with a close button, styled with the same stored background choice as
 * the other dialogs, and narrows the window on wide screens once the layout has been measured.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

public class AlertDialog extends AppCompatDialog {

    private String message;

    /**
     * With this constructor the message stays null.
     */
    AlertDialog(@NonNull Context context) {
        super(context);
    }

    AlertDialog(@NonNull Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) findViewById(R.id.message)).setText(message);

        final Context context = getContext();
        final Resources resources = context.getResources();
        final RelativeLayout layout = findViewById(R.id.layout);

        // The width is only known after layout, so the resize runs in a posted task.
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Width in dp decides the window size. Example: 1080 px at density 2.625 is about
                // 411 dp, so the window is set to 400 × 2.625 = 1050 px wide. Exactly 400 or 600
                // dp, or less than 400, leaves the size unchanged.
                float dp = layout.getWidth() / resources.getDisplayMetrics().density;
                if (dp > 400 && dp < 600) {
                    getWindow().setLayout((int) (400 * resources.getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
                } else if (dp > 600) {
                    getWindow().setLayout((int) (500 * resources.getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });

        // Reads the background choice from this named preferences file, since a plain Context has
        // no activity preferences field.
        SharedPreferences sharedPreferences = context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        int background_option = sharedPreferences.getInt("background", 1);
        // Values 1 to 5 pick a dialog background; any other value keeps the layout's own.
        switch (background_option) {
            case 1:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                break;
            case 2:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                break;
            case 3:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                break;
            case 4:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                break;
            case 5:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                break;
        }

        // The close button only dismisses the dialog.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
