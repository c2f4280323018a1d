/*
 * Shows a title-less dialog with a close button and an ads button that opens an AdsWindow. The
 * constructor casts its context to MainMenu, so the dialog must be created from that activity.
 * After the content is laid out, the window is narrowed on wide screens, and the saved
 * "background" choice picks the matching drawables. Dismissing the AdsWindow clears its references
 * and listeners, resets MainMenu's ad state and also closes this dialog.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;

public class NoCoinsDialog extends AppCompatDialog{
	MainMenu activity;

	NoCoinsDialog(Context context) {
		super(context);
		activity=(MainMenu)context;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_coins);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final Context context = getContext(); 
        final Resources resources = context.getResources();
		final RelativeLayout layout=findViewById(R.id.layout);
        // Posting waits for layout so getWidth is measured. A layout wider than 400dp and narrower
        // than 600dp caps the window at 400dp, and a layout wider than 600dp caps it at 500dp;
        // exactly 600dp or at most 400dp keeps the layout size. Example: 480dp at density 2 gives
        // an 800px window.
        layout.post(new Runnable() {
        	 @Override
             public void run() { 
 				float dp = layout.getWidth()/resources.getDisplayMetrics().density;
 				if(dp>400&&dp<600){
 					int width = (int)(400*resources.getDisplayMetrics().density);
 					getWindow().setLayout(width,RelativeLayout.LayoutParams.WRAP_CONTENT);
 				}else if(dp>600){
 					int width = (int)(500*resources.getDisplayMetrics().density);
 					getWindow().setLayout(width,RelativeLayout.LayoutParams.WRAP_CONTENT);
 				}
        	 }        	 
        });
		final Button button=findViewById(R.id.ads);
        SharedPreferences pref=context.getSharedPreferences("elrilio.games.puzzle",Context.MODE_PRIVATE);
		int background=pref.getInt("background",1);
		// Values 1 to 5 pick matching dialog and button drawables; any other value leaves the
		// layout's own backgrounds.
		switch (background) {
		case 1:
			layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
			button.setBackground(resources.getDrawable(R.drawable.button_background_1));
			break;
		case 2:
			layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
			button.setBackground(resources.getDrawable(R.drawable.button_background_2));
			break;
		case 3:
			layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
			button.setBackground(resources.getDrawable(R.drawable.button_background_3));
			break;
		case 4:
			layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
			button.setBackground(resources.getDrawable(R.drawable.button_background_4));
			break;
		case 5:
			layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
			button.setBackground(resources.getDrawable(R.drawable.button_background_5));
			break;
		}
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
        Drawable adsIcon=resources.getDrawable(R.drawable.ads_simple);
        // The icon is 70% of the button's minimum height, e.g. 100px gives 70px. setBounds is
        // needed because setCompoundDrawables draws with the bounds already set.
        int iconSize=(int)(button.getMinimumHeight()*.7);
        adsIcon.setBounds(0,0,iconSize,iconSize);
		button.setCompoundDrawables(adsIcon,null,null,null);
		// getDimension returns pixels, as the padding setters take them.
		int drawablePadding=(int)resources.getDimension(R.dimen.video_button_padding);
		button.setCompoundDrawablePadding(drawablePadding);
		int paddingStart=(int)resources.getDimension(R.dimen.video_button_left);
		int paddingEnd=(int)resources.getDimension(R.dimen.video_button_right);
		// Relative padding lets start and end follow the layout direction; vertical padding is
		// zero.
		button.setPaddingRelative(paddingStart,0,paddingEnd,0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AdsWindow dialog=new AdsWindow(activity);
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// Clearing these fields and click listeners drops the closed window's
						// references to the activity and its callbacks.
						dialog.activity=null;
						dialog.closeListener=null;
						dialog.countdown=null;
						dialog.video1.setOnClickListener(null);
						dialog.video2.setOnClickListener(null);
						dialog.video3.setOnClickListener(null);
						dialog.video4.setOnClickListener(null);
						if(activity.rewardedAdsService!=null) {
							activity.rewardedAdsService.currentWindow=null;
						}
						activity.isAdShowing=false;
						// Closing the ads window also closes this dialog.
						dismiss();
					}
				});
			}
		});
	}

}
