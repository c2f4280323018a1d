/*
 * A dialog that picks a random picture from the ticked categories and hands it to a
 * PuzzleLauncher. onCreate styles the dialog from the stored background setting and reads the user
 * picture list to learn its size. onClick checks coins and ticks, locks the dialog, then calls
 * choosePicture. choosePicture maps one random index onto the ticked lists, redraws to avoid
 * played pictures, and gets the bitmap from a download, a local file or a resource. saveAndLaunch
 * stores the bitmap as a file and opens the launcher, whose buttons start the Puzzle activity.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class RandomPuzzle extends AppCompatDialog implements View.OnClickListener {

	private static final int MAX_FAILED_LOADS = 500;

	/**
	 * Copies of the checkboxes, taken in onClick; choosePicture reads these flags on every redraw,
	 * not the checkboxes themselves.
	 */
	private boolean category1;
	private boolean category2;
	private boolean category3;
	private boolean category4;
	private boolean category5;
	private boolean category6;
	private boolean category7;
	private boolean category8;
	private boolean user;
	/**
	 * Entry count of the stored user picture list, read in onCreate; it sizes the user range in
	 * choosePicture.
	 */
	private int userSize;
	/**
	 * Redraws used so far to skip played pictures; onClick resets it for each start click.
	 */
	private int playedRedraws;
	private int failedLoads;
	/**
	 * Set just before the Puzzle activity starts, so the launcher's dismiss listener keeps the
	 * saved picture file.
	 */
	private boolean starting;
	private PuzzleLauncher launcher;
	/**
	 * Host menu, cast from the constructor context. The launch handler only closes the launcher
	 * when this is null.
	 */
	MainMenu activity;

	View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	RandomPuzzle(Context context) {
		super(context);
		// The context must be a MainMenu, or the cast throws ClassCastException.
		activity = (MainMenu) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.random_puzzle);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		findViewById(R.id.close).setOnClickListener(closeListener);

		Resources resources = activity.getResources();
		ScrollView mainView = findViewById(R.id.layout);
		float density = resources.getDisplayMetrics().density;
		Button startButton = findViewById(R.id.start);
		Drawable coinIcon = resources.getDrawable(R.drawable.coin_2);
		// The coin icon is 40% of the button's minimum height and 1.5 times that wide. For
		// example, a 100 px minimum height gives a 60 x 40 icon.
		int height = (int) (startButton.getMinimumHeight() * 0.4);
		coinIcon.setBounds(0, 0, (int) (height * 1.5), height);
		startButton.setCompoundDrawables(null, null, coinIcon, null);
		// getDimension returns pixels, and dividing by density turns them back into the dp figure,
		// which is then used as pixels. For example, 24dp at density 2 is 48 px, divided by 2
		// gives 24.
		startButton.setPaddingRelative((int) (resources.getDimension(R.dimen.random_button_left) / density), 0,
				(int) (resources.getDimension(R.dimen.random_button_right) / density), 0);
		int background = activity.sharedPreferences.getInt("background", 1);

		// A value outside 1 to 5 leaves the layout's own backgrounds unchanged.
		switch (background) {

		case 1:

			mainView.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
			startButton.setBackground(resources.getDrawable(R.drawable.button_background_1));
			break;

		case 2:

			mainView.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
			startButton.setBackground(resources.getDrawable(R.drawable.button_background_2));
			break;

		case 3:

			mainView.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
			startButton.setBackground(resources.getDrawable(R.drawable.button_background_3));
			break;

		case 4:

			mainView.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
			startButton.setBackground(resources.getDrawable(R.drawable.button_background_4));
			break;

		case 5:

			mainView.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
			startButton.setBackground(resources.getDrawable(R.drawable.button_background_5));
			break;
		}

		startButton.setOnClickListener(this);

		// A missing or unreadable user list, or an empty one, disables the user checkbox; userSize
		// stays 0 unless the list is read.
		try {

			File file = new File(getContext().getFilesDir(), "user_pictures");
			FileInputStream fileIn;
			fileIn = new FileInputStream(file);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			ArrayList<ImageData> dataList = (ArrayList<ImageData>) objectIn.readObject();

			if (dataList.isEmpty()) {

				findViewById(R.id.user).setEnabled(false);
			}

			userSize = dataList.size();

			objectIn.close();
			fileIn.close();
		}
		catch (Exception ignored) {

			findViewById(R.id.user).setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {

		// Needs 2 coins here, but the coins are only taken when a piece count is chosen in the
		// launcher.
		if (MainMenu.coins < 2) {

			NoCoinsDialog noCoinsDialog = new NoCoinsDialog(activity);
			noCoinsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					noCoinsDialog.activity = null;
				}
			});

			noCoinsDialog.show();
			return;
		}

		category1 = ((CheckBox) findViewById(R.id.category_1)).isChecked();
		category2 = ((CheckBox) findViewById(R.id.category_2)).isChecked();
		category3 = ((CheckBox) findViewById(R.id.category_3)).isChecked();
		category4 = ((CheckBox) findViewById(R.id.category_4)).isChecked();
		category5 = ((CheckBox) findViewById(R.id.category_5)).isChecked();
		category6 = ((CheckBox) findViewById(R.id.category_6)).isChecked();
		category7 = ((CheckBox) findViewById(R.id.category_7)).isChecked();
		category8 = ((CheckBox) findViewById(R.id.category_8)).isChecked();
		user = ((CheckBox) findViewById(R.id.user)).isChecked();

		// With nothing ticked there is no range to draw from, so only an alert is shown and the
		// dialog stays usable.
		if (!category1 && !category2 && !category3 && !category4 && !category5 && !category6 && !category7
				&& !category8 && !user) {

			AlertDialog noCategoriesAlert = new AlertDialog(getContext(),
					getContext().getString(R.string.no_categories));
			noCategoriesAlert.show();
			return;
		}

		// Locks the dialog until saveAndLaunch unlocks it: no outside-touch cancel, no close
		// button and no start button. This stops a second draw from starting while one runs.
		setCanceledOnTouchOutside(false);
		findViewById(R.id.close).setOnClickListener(null);
		v.setEnabled(false);
		findViewById(R.id.hourglass).setVisibility(View.VISIBLE);
		findViewById(R.id.wait).setVisibility(View.VISIBLE);
		findViewById(R.id.warning).setVisibility(View.INVISIBLE);
		LinearLayout main = findViewById(R.id.main_panel);

		for (int i = 0; i < main.getChildCount(); i++) {

			View view = main.getChildAt(i);
			view.setAlpha(0.5f);
		}

		playedRedraws = 0;
		failedLoads = 0;
		choosePicture();
	}

	private void choosePicture() {

		int cat1Offset = 0;
		int cat2Offset = 0;
		int cat3Offset = 0;
		int cat4Offset = 0;
		int cat5Offset = 0;
		int cat6Offset = 0;
		int cat7Offset = 0;
		int cat8Offset = 0;
		int userOffset = 0;

		int cat1Limit = -1;
		int cat2Limit = -1;
		int cat3Limit = -1;
		int cat4Limit = -1;
		int cat5Limit = -1;
		int cat6Limit = -1;
		int cat7Limit = -1;
		int cat8Limit = -1;
		int userLimit = -1;

		int totalNumber = 0;
		int randomIndex;

		// Every selected category takes a consecutive range of indices
		if (category1) {

			cat1Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_1_SIZE;
			cat1Limit = totalNumber - 1;
		}

		if (category2) {

			cat2Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_2_SIZE;
			cat2Limit = totalNumber - 1;
		}

		if (category3) {

			cat3Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_3_SIZE;
			cat3Limit = totalNumber - 1;
		}

		if (category4) {

			cat4Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_4_SIZE;
			cat4Limit = totalNumber - 1;
		}

		if (category5) {

			cat5Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_5_SIZE;
			cat5Limit = totalNumber - 1;
		}

		if (category6) {

			cat6Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_6_SIZE;
			cat6Limit = totalNumber - 1;
		}

		if (category7) {

			cat7Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_7_SIZE;
			cat7Limit = totalNumber - 1;
		}

		if (category8) {

			cat8Offset = totalNumber;
			totalNumber += MainMenu.CATEGORY_8_SIZE;
			cat8Limit = totalNumber - 1;
		}

		if (user) {

			userOffset = totalNumber;
			totalNumber += userSize;
			userLimit = totalNumber - 1;
		}

		// Ranges are laid end to end in checkbox order. Example: category 2 (say 30 pictures) and
		// user (5) ticked give 0–29 and 30–34. An index of 32 fails every earlier limit, because
		// unticked limits are -1. It then matches userLimit 34 and becomes 32 − 30 = 2 in the user
		// list.
		randomIndex = new Random().nextInt(totalNumber);

		ArrayList<ImageData> pictureList = null;
		String listFileName;

		// Category 1 needs no subtraction: when ticked, its range always starts at 0.
		if (randomIndex <= cat1Limit) {

			listFileName = "category1";
		}
		else if (randomIndex <= cat2Limit) {

			listFileName = "category2";
			randomIndex -= cat2Offset;
		}
		else if (randomIndex <= cat3Limit) {

			listFileName = "category3";
			randomIndex -= cat3Offset;
		}
		else if (randomIndex <= cat4Limit) {

			listFileName = "category4";
			randomIndex -= cat4Offset;
		}
		else if (randomIndex <= cat5Limit) {

			listFileName = "category5";
			randomIndex -= cat5Offset;
		}
		else if (randomIndex <= cat6Limit) {

			listFileName = "category6";
			randomIndex -= cat6Offset;
		}
		else if (randomIndex <= cat7Limit) {

			listFileName = "category7";
			randomIndex -= cat7Offset;
		}
		else if (randomIndex <= cat8Limit) {

			listFileName = "category8";
			randomIndex -= cat8Offset;
		}
		else if (randomIndex <= userLimit) {

			listFileName = "user_pictures";
			randomIndex -= userOffset;
		}
		else {

			// An index below totalNumber always matches some branch, since the last ticked range
			// ends at totalNumber − 1.
			listFileName = null;
		}

		File file = new File(getContext().getFilesDir(), listFileName);

		// A missing list is built with CategoryMenu.initializeList and then cached to the file;
		// names outside category1–8 use category number -1. A failed write is ignored, since the
		// list is already in memory for this draw.
		if (!file.exists()) {

			pictureList = new ArrayList<>();
			int categoryNumber;

			switch (listFileName) {

			case "category1":

				categoryNumber = MainMenu.CATEGORY_1;
				break;

			case "category2":

				categoryNumber = MainMenu.CATEGORY_2;
				break;

			case "category3":

				categoryNumber = MainMenu.CATEGORY_3;
				break;

			case "category4":

				categoryNumber = MainMenu.CATEGORY_4;
				break;

			case "category5":

				categoryNumber = MainMenu.CATEGORY_5;
				break;

			case "category6":

				categoryNumber = MainMenu.CATEGORY_6;
				break;

			case "category7":

				categoryNumber = MainMenu.CATEGORY_7;
				break;

			case "category8":

				categoryNumber = MainMenu.CATEGORY_8;
				break;

			default:

				categoryNumber = -1;
				break;
			}

			CategoryMenu.initializeList(pictureList, categoryNumber, getContext());

			try {

				FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(pictureList);

				out.close();
				fileOut.close();
			}
			catch (Exception ignored) {
			}
		}
		else {

			try {

				FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream objectIn = new ObjectInputStream(fileIn);
				pictureList = (ArrayList<ImageData>) objectIn.readObject();

				objectIn.close();
				fileIn.close();
			}
			catch (Exception ignored) {

				// An unreadable list is dropped, so the next draw builds and stores it again.
				file.delete();
				choosePicture();
				return;
			}
		}

		// The index assumes the loaded list has as many entries as the size used for its range.
		final ImageData selectedData = pictureList.get(randomIndex);

		// Prefer pictures that have not been played yet, but only for a limited number of tries
		if ((selectedData.bestResult != 0 || selectedData.status == MainMenu.STORED_IN_PROGRESS)
				&& playedRedraws < 10) {

			// playedRedraws is not reset here, so after 10 redraws any picture is accepted.
			playedRedraws++;
			choosePicture();
			return;
		}

		// Status 2 or 3 downloads from URL with Glide. The stored statuses decode a local file.
		// Status 0 maps a built-in name to a drawable resource.
		switch (selectedData.status) {

		case 2:
		case 3:

			// Glide answers asynchronously, and both results come back into the dialog. A loaded
			// bitmap goes on to saveAndLaunch, and a failure starts another draw.
			Glide.with(getContext()).asBitmap().load(selectedData.URL).into(new CustomTarget<Bitmap>() {

				@Override
				public void onResourceReady(Bitmap resource,
						@Nullable Transition<? super Bitmap> transition) {

					saveAndLaunch(resource, selectedData);
				}

				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable) {

					// Each failed download draws again; after MAX_FAILED_LOADS failures in one click
					// the dialog closes.
					failedLoads++;

					if (failedLoads < MAX_FAILED_LOADS) {

						choosePicture();
					}
					else {

						dismiss();
					}
				}

				@Override
				public void onLoadCleared(@Nullable Drawable placeholder) {
				}
			});

			break;

		case MainMenu.STORED:
		case MainMenu.STORED_IN_PROGRESS:

			// The local file name is the URL with every '/' replaced by '-', so "a/b.jpg" is read
			// from "a-b.jpg".
			String fileName = selectedData.URL.replace("/", "-");
			File localFile = new File(getContext().getFilesDir(), fileName);

			try {

				// If the file can't be decoded, decodeFile returns null. compress in saveAndLaunch
				// then throws, and the dialog is unlocked with no launcher shown.
				Bitmap bitmap = BitmapFactory.decodeFile(localFile.getPath());
				saveAndLaunch(bitmap, selectedData);
			}
			catch (OutOfMemoryError e) {

				dismiss();
			}

			break;

		case 0:

			// An unknown built-in name leaves id at 0.
			int id = 0;

			switch (selectedData.URL) {

			case "animal":

				id = R.drawable.animal;
				break;

			case "colors":

				id = R.drawable.colors;
				break;

			case "fantasy":

				id = R.drawable.fantasy;
				break;

			case "nature":

				id = R.drawable.nature;
				break;

			case "people":

				id = R.drawable.people;
				break;

			case "monument":

				id = R.drawable.monument;
				break;

			case "city":

				id = R.drawable.city;
				break;

			case "landscape":

				id = R.drawable.landscape;
				break;
			}

			try {

				Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), id);
				saveAndLaunch(bitmap, selectedData);
			}
			catch (OutOfMemoryError e) {

				dismiss();
			}

			break;
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, then shows a PuzzleLauncher. The steps after the
	 * try unlock the dialog on every path. So if the launcher is closed without a choice, the user
	 * can draw again at once.
	 */
	private void saveAndLaunch(Bitmap bitmap, ImageData imageData) {

		try {

			// The name is the current time in milliseconds. It is also passed as the "URL" extra
			// and used by the dismiss listener to delete the file.
			String pictureFileName = System.currentTimeMillis() + "";
			File file = new File(getContext().getFilesDir(), pictureFileName);
			FileOutputStream fileOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
			fileOut.close();

			View.OnClickListener launchListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// With no host left, nothing is launched or charged; the launcher is just
					// closed.
					if (activity == null) {

						if (launcher != null) {

							launcher.dismiss();
						}

						return;
					}

					// The 2 coins checked in onClick are charged only here, once a piece count is
					// chosen.
					activity.addCoins(-2);
					// Empties the menu background and the launcher layout. It also unbinds the
					// rewarded-ads service and clears its references before the menu is left.
					ViewGroup view = activity.findViewById(R.id.background);
					view.setBackground(null);
					view.removeAllViews();
					view = launcher.findViewById(R.id.layout);
					view.setBackground(null);
					view.removeAllViews();
					activity.unbindService(activity.rewardedAdsConnection);

					if (activity.rewardedAdsService != null) {

						activity.rewardedAdsService.currentWindow = null;
						activity.rewardedAdsService.currentMenu = null;
						activity.rewardedAdsService.rewardedAds = null;
					}

					activity.rewardedAdsService = null;
					activity.rewardedAdsConnection = null;
					activity.rewardedAds = null;
					// Each piece-count button stores its count as a string tag; for example, tag
					// "100" gives 100 pieces. A tag that is not a number throws
					// NumberFormatException.
					int numberOfPieces = Integer.parseInt((String) v.getTag());
					Intent intent = new Intent(activity, Puzzle.class);
					intent.putExtra("vertical", imageData.orientation);
					// "rotated" is the inverse of the launcher's vertical choice.
					intent.putExtra("rotated", !launcher.vertical);
					intent.putExtra("rotation", launcher.canRotate);
					intent.putExtra("number_of_pieces", numberOfPieces);
					intent.putExtra("URL", pictureFileName);
					intent.putExtra("status", MainMenu.RANDOM);
					intent.putExtra("id", imageData.id);
					intent.putExtra("in_progress", false);
					intent.putExtra("category", imageData.category);

					if (imageData.description != null) {

						intent.putExtra("description", imageData.description);
					}

					launcher.listener = null;
					launcher.dismiss();
					launcher = null;
					closeListener = null;
					activity.jukeBox = null;
					activity.adButton = null;
					activity.rewardedAds = null;
					activity.jukeboxListener = null;
					activity.optionsListener = null;
					activity.infoListener = null;
					activity.coinsListener = null;
					activity.adListener = null;
					activity.iconListener = null;
					// The background is read before sharedPreferences is cleared on the next line.
					// It picks the splash layout, and any value other than 1 to 4 gives layout 5.
					int background = activity.sharedPreferences.getInt("background", 1);
					activity.sharedPreferences = null;
					int layoutResourceId;

					switch (background) {

					case 1:

						layoutResourceId = R.layout.splash_layout_1;
						break;

					case 2:

						layoutResourceId = R.layout.splash_layout_2;
						break;

					case 3:

						layoutResourceId = R.layout.splash_layout_3;
						break;

					case 4:

						layoutResourceId = R.layout.splash_layout_4;
						break;

					default:

						layoutResourceId = R.layout.splash_layout_5;
						break;
					}

					// Shows the splash layout in the menu while Puzzle starts. Passing 0, 0 to
					// overridePendingTransition turns off the transition animation before the menu
					// finishes.
					activity.setContentView(layoutResourceId);
					activity.startActivity(intent);
					// Marks the launch, so the launcher's dismiss listener skips deleting the
					// picture file.
					starting = true;
					dismiss();
					activity.overridePendingTransition(0, 0);
					activity.finish();
				}
			};

			launcher = new PuzzleLauncher(getContext(), launchListener);
			launcher.show();

			launcher.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// Runs when the launcher closes without a launch. It deletes the unused
					// picture file and drops the launcher references.
					if (starting) {

						return;
					}

					File file = new File(getContext().getFilesDir(), pictureFileName);
					file.delete();
					launcher.setOnDismissListener(null);
					launcher.listener = null;
					launcher = null;
				}
			});
		}
		catch (Exception e) {
		}
		catch (OutOfMemoryError e) {

			dismiss();
		}

		// Undoes the lock set in onClick and shows the warning again.
		findViewById(R.id.start).setEnabled(true);
		findViewById(R.id.hourglass).setVisibility(View.GONE);
		findViewById(R.id.wait).setVisibility(View.GONE);
		findViewById(R.id.warning).setVisibility(View.VISIBLE);
		LinearLayout main = findViewById(R.id.main_panel);

		for (int i = 0; i < main.getChildCount(); i++) {

			View view = main.getChildAt(i);
			view.setAlpha(1.0f);
		}

		setCanceledOnTouchOutside(true);
		findViewById(R.id.close).setOnClickListener(closeListener);
	}
}
