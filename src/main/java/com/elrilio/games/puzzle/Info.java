/*
 * Shows an information dialog with a close button and five toggleable text sections. It uses no
 * title bar and a transparent window, and draws its background from a theme number kept in shared
 * preferences. That number picks a matching background for the scroll view and one shared
 * background for all five section buttons. Each button shows or hides its own text view. Three of
 * the sections have tappable links.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

public class Info extends AppCompatDialog {
    /**
     * Package-private, so only code in this package can create the dialog.
     */
    Info (Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because requesting a window feature after content
        // has been added throws at runtime.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.info);
        // With the window background transparent, the dialog's visible look comes from the scroll
        // view background set below.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Info.this.dismiss(); }});

        Context context = getContext();
        // Reads the theme number stored under "background" in the private preference file, using 1
        // when nothing is stored.
        SharedPreferences pref =
                context.getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
        Resources res = context.getResources();

        ScrollView layout = findViewById(R.id.layout);

        Button faqButton = findViewById(R.id.faq_button);
        Button privacyButton = findViewById(R.id.privacy_button);
        Button termsButton = findViewById(R.id.terms_button);
        Button creditsButton = findViewById(R.id.credits_button);
        Button contactsButton = findViewById(R.id.contacts_button);

        Drawable faqBackground;

        // Only 1 to 5 have drawables. A stored 3, for example, gives dialog_background_3 to the
        // scroll view and faq_background_3 to the buttons. Any other value leaves the scroll view
        // with whatever background the layout defines, and sets faqBackground to null.
        switch (pref.getInt("background", 1)) {
            case 1 :
                layout.setBackground(res.getDrawable(R.drawable.dialog_background_1));
                faqBackground = res.getDrawable(R.drawable.faq_background_1);
                break;
            case 2 :
                layout.setBackground(res.getDrawable(R.drawable.dialog_background_2));
                faqBackground = res.getDrawable(R.drawable.faq_background_2);
                break;
            case 3 :
                layout.setBackground(res.getDrawable(R.drawable.dialog_background_3));
                faqBackground = res.getDrawable(R.drawable.faq_background_3);
                break;
            case 4 :
                layout.setBackground(res.getDrawable(R.drawable.dialog_background_4));
                faqBackground = res.getDrawable(R.drawable.faq_background_4);
                break;
            case 5 :
                layout.setBackground(res.getDrawable(R.drawable.dialog_background_5));
                faqBackground = res.getDrawable(R.drawable.faq_background_5);
                break;
            default : faqBackground = null; }

        // The same Drawable object goes to all five buttons. In the default case they all get a
        // null background, which removes any background they had.
        faqButton.setBackground(faqBackground);
        privacyButton.setBackground(faqBackground);
        termsButton.setBackground(faqBackground);
        creditsButton.setBackground(faqBackground);
        contactsButton.setBackground(faqBackground);

        // Each of the five listeners repeats one rule. GONE becomes VISIBLE, and anything else,
        // including INVISIBLE, becomes GONE, so a second tap hides the section again. The text
        // view is looked up on every click rather than stored.
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = findViewById(R.id.faq);
                text.setVisibility(
                        text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = findViewById(R.id.privacy);
                text.setVisibility(
                        text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = findViewById(R.id.terms);
                text.setVisibility(
                        text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = findViewById(R.id.credits);
                text.setVisibility(
                        text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = findViewById(R.id.contacts);
                text.setVisibility(
                        text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });


        // LinkMovementMethod makes links inside these texts react to taps and lets the text scroll
        // with them. Only credits, privacy and terms get it here, while the faq and contacts texts
        // keep their default movement.
        TextView credits = findViewById(R.id.credits);
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        TextView privacy = findViewById(R.id.privacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        TextView terms = findViewById(R.id.terms);
        terms.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
