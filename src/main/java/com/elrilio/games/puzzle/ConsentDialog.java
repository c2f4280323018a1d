/*
 * Shows a consent dialog with accept and refuse buttons and records the choice in a public flag.
 * Both buttons dismiss the dialog; only accept sets the flag.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

public class ConsentDialog extends AppCompatDialog {

    /**
     * Stays false unless accept was tapped, so refusing or dismissing any other way leaves it
     * false.
     */
    boolean isConsentGiven;

    ConsentDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.consent);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Resources resources = getContext().getResources();

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isConsentGiven = true;
                dismiss();
            }
        });

        final Button refuse = findViewById(R.id.refuse);
        // The line count is only known after layout, so the check runs in a posted task.
        refuse.post(new Runnable() {
            @Override
            public void run() {
                // If the refuse label wraps onto more than one line, the button is given a fixed
                // height of 50 dp, converted to pixels with the screen density, so the wrapped
                // text fits.
                if (refuse.getLineCount() > 1) {
                    refuse.getLayoutParams().height = (int) (50 * resources.getDisplayMetrics().density);
                    refuse.requestLayout();
                }
            }
        });
        // Refusing only dismisses the dialog and leaves the flag false.
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.consent)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
