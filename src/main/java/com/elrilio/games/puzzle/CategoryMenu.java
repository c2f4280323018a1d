/*
 * Shows one picture category as a scrolling list and lets the player download a bought picture,
 * buy one with a coin, resume or delete a saved game, or open the launcher that starts a puzzle.
 * onCreate sets the title for the category code and calls loadList. loadList reads the category's
 * serialized ImageData list from app storage, or builds it with initializeList and saves it. Taps
 * reach ClickListener, which routes to confirm, the buyer dialog, the launcher or Puzzle.
 * isDialogShowing and isLoading block repeated taps and downloads. Before leaving, the screen
 * nulls its listeners, adapter and ad service links, shows a splash or loading layout, and
 * finishes.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Relies on members inherited from MainMenu: coins and addCoins, sharedPreferences, the
 * rewarded-ad service, connection and ads, the jukebox, ad button and menu listeners, and the
 * category constants. This class reads them, and sets many of them to null before it leaves the
 * screen for Puzzle.
 */
public class CategoryMenu extends MainMenu{
    // the code of the category
    // current values are
    // 0 -> it is the root menu
    // 1 -> cities picture
    // 2 -> landscapes pictures
    // 3 -> monuments pictures
    // 4 -> nature pictures
    // 5 -> animals pictures
    // 6 -> fantasy pictures
    // 7 -> people pictures
    // 8 -> colors pictures
    // 100 -> pictures in progress
    // 200 -> user pictures
    int categoryNumber = 0;

    // the picture selected by the user
    ImageData selectedPicture;

    // the coin icon of the picture the user is buying
    AppCompatImageView selectedPictureMoney;

    // the position of the selected picture in the list
    int selectedPicturePosition;

    // the picture adapter
    PictureAdapter adapter;

    // the puzzle launcher dialog
    PuzzleLauncher launcher;

    // the dialog displayed to allow the user to buy a picture
    PictureBuyer dialog;

    // true if a dialog is being shown
    boolean isDialogShowing;

    // true if it is downloading a picture
    private boolean isLoading;

    /**
     * onCreate reads categoryNumber as it stands when it runs. The field starts at 0, so unless it
     * has been given another value first, the case 0 branch below sends the user straight back to
     * the root menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first. The title and list lookups below assume it has
        // installed a layout that contains R.id.title, R.id.pictures and R.id.background.
        super.onCreate(savedInstanceState);
        TextView title = findViewById(R.id.title);
        // Each category code picks its own title string. The user code has no case here, so its
        // title text stays as the layout set it, and that code still goes on to loadList. Any
        // other code without a case does the same.
        switch (categoryNumber)
        {
            // Java forbids duplicate case labels. Because case 0 and all eight category constants
            // sit in one switch, the eight category codes, the in-progress code and 0 are all
            // distinct values.
            case CATEGORY_1:
            {
                // getText returns the resource as a CharSequence, so any styling markup in the
                // string resource is kept in the title, unlike getString.
                title.setText(getText(R.string.category_1));
                break;
            }
            case CATEGORY_2:
            {
                title.setText(getText(R.string.category_2));
                break;
            }
            case CATEGORY_3:
            {
                title.setText(getText(R.string.category_3));
                break;
            }
            case CATEGORY_4:
            {
                title.setText(getText(R.string.category_4));
                break;
            }
            case CATEGORY_5:
            {
                title.setText(getText(R.string.category_5));
                break;
            }
            case CATEGORY_6:
            {
                title.setText(getText(R.string.category_6));
                break;
            }
            case CATEGORY_7:
            {
                title.setText(getText(R.string.category_7));
                break;
            }
            case CATEGORY_8:
            {
                title.setText(getText(R.string.category_8));
                break;
            }
            // The in-progress screen lists saved games from every category. Its title comes from
            // its own string, and onCreate later gives it the delete listener.
            case IN_PROGRESS:
            {
                title.setText(getText(R.string.in_progress));
                break;
            }
            // Code 0 shows no list. close dims the title view, fills in the loading layout and
            // starts the root menu. The return below then skips loadList and the delete-listener
            // step, so no list file is read or created for code 0.
            case 0:
            {
                close(title);
                return;
            }
        }
        // Runs on every creation of this screen but code 0's, so the list for the current code is
        // read, or built and saved, each time.
        loadList();
        // Only the in-progress list gets a delete listener in this code. loadList has just
        // assigned or reused an adapter, so adapter is not null here unless loadList threw.
        if(categoryNumber == IN_PROGRESS)
            adapter.deletePictureListener = new DeletePictureListener();
    }

    // it shows to the user the list of available,
    // downloaded and currently in progress pictures
    void loadList()
    {
        // fileName stays null for any code not listed below. Each listed code maps to its own file
        // in the app's private files directory; for example, the user code reads and writes
        // 'user_pictures'.
        String fileName = null;
        // confirm and deleteImage reopen the same files: 'category' followed by the code,
        // 'user_pictures' and 'puzzle_in_progress'. Renaming a file here means renaming it there
        // too, or their read fails and is swallowed by their catch blocks. Duplicate labels are
        // not allowed, so the user code differs from the other nine.
        switch (categoryNumber)
        {
            // the picture in progress file name
            case IN_PROGRESS: {
                fileName = "puzzle_in_progress";
                break;
            }

            // the user picture file name
            case USER: {
                fileName = "user_pictures";
                break;
            }

            // the city picture file name
            case CATEGORY_1: {
                fileName = "category1";
                break;
            }

            // the landscape picture file name
            case CATEGORY_2: {
                fileName = "category2";
                break;
            }

            // the monument picture file name
            case CATEGORY_3: {
                fileName = "category3";
                break;
            }

            // the nature picture file name
            case CATEGORY_4: {
                fileName = "category4";
                break;
            }

            // the animals picture file name
            case CATEGORY_5: {
                fileName = "category5";
                break;
            }

            // the fantasy picture file name
            case CATEGORY_6: {
                fileName = "category6";
                break;
            }

            // the people picture file name
            case CATEGORY_7: {
                fileName = "category7";
                break;
            }

            // the colors picture file name
            case CATEGORY_8: {
                fileName = "category8";
                break;
            }
        }
        // getFilesDir is the app's internal storage. These lists persist across launches and are
        // private to the app.
        File file = new File(getFilesDir(), fileName);
        ArrayList<ImageData> list = null;
        // The file holds one Java-serialized ArrayList of ImageData. A stored object that is not
        // an ArrayList throws ClassCastException on the cast below and lands in the catch. The
        // element type is not checked at that point because the generic cast is unchecked.
        try {
            FileInputStream fileInput = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInput);
            list = (ArrayList<ImageData>)objectInputStream.readObject();
            objectInputStream.close();
            fileInput.close();
        }
        catch (Exception e)
        {
            // Any read failure lands here, such as no file on first use, a corrupt file, or a
            // serialized form that ImageData can no longer read. The list is then rebuilt from the
            // built-in catalogue. For the user and in-progress codes initializeList adds nothing,
            // so those lists start and are saved empty.
            list = new ArrayList<>();

            // it initializes the list
            initializeList(list, categoryNumber, this);
            // The rebuilt list is written back so that the next loadList, confirm and deleteImage
            // find a file. A write failure is ignored, and the freshly built list is still shown
            // for this session.
            try
            {
                FileOutputStream fileOutput = new FileOutputStream(file);
                ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
                objectOutput.writeObject(list);
                objectOutput.close();
                fileOutput.close();
            }
            catch (Exception ignored) {}
        }
        // Items are laid out in a vertical LinearLayoutManager. A new manager is installed on
        // every call, including the refresh that deleteImage triggers.
        final RecyclerView listView = findViewById(R.id.pictures);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The first call creates the adapter and gives it the category code and the click
        // listener. Later calls hand the new list to the existing adapter through initialize, so
        // the click listener and the delete listener set in onCreate stay attached.
        if(adapter == null)
        {
            // it sets the adapter
            adapter = new PictureAdapter(list);
            adapter.setCategory(categoryNumber);

            // it sets the listener
            adapter.listener = new ClickListener();
        }
        else {
            adapter.initialize(list);
        }
        // setAdapter runs on both paths. It attaches the adapter after each call, whether the
        // adapter was just created or reused.
        listView.setAdapter(adapter);
    }

    // It adds, for every category, the predefined pictures details in the list
    static void initializeList(ArrayList<ImageData> list, int category, Context context)
    {
        // Static and handed a Context only to look up string resources, so it needs no
        // CategoryMenu instance. It appends to the list it is given and clears nothing; loadList
        // always passes a fresh empty list.
        String prefix;
        Resources resources = context.getResources();
        // Codes with no case, among them the user and in-progress codes, leave the list as it came
        // in. That is how those two lists start out empty.
        switch (category)
        {
            // Every category block follows one pattern. A prefix is set for the download address.
            // A counter starts at 0 and is passed as the first argument and advanced once per
            // entry, so an entry's first argument equals its index in the list as built; for
            // example, the entry ending in '050' gets 49. The fourth argument is one fixed literal
            // per block, here 1.
            case CATEGORY_1: // it is the City category
            {
                // Entries append a three-digit number to this prefix, from '002' up to '109'.
                // Together with the short-named first entry, that gives 109 entries with counters
                // 0 to 108.
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/cities/1200x800_";

                // counter is declared inside the case's own braces. Each block gets a fresh
                // variable starting at 0, and the same name can be reused in every case without a
                // clash.
                int counter = 0;
                // The first entry of each block passes a short bare name instead of a prefixed
                // address, and 0 as its third argument where every later entry passes 3. This one
                // also gives its description as an inline literal.
                list.add(new ImageData(counter++, "city",0,1,false,0,"Pittsburgh, Pennsylvania"));
                list.add(new ImageData(counter++, prefix + "002", 3, 1, false, 0, "Chicago"));
                // Resource strings are looked up when the list is built. The saved file keeps the
                // text in the language active at first build, and later language changes do not
                // reach a list already on disk, because loadList then reads the file and never
                // calls this method.
                list.add(new ImageData(counter++, prefix + "003", 3, 1, false, 0, resources.getString(R.string.cities003)));
                list.add(new ImageData(counter++, prefix + "004", 3, 1, false, 0, resources.getString(R.string.cities004)));
                // Literal descriptions such as this one are the same in every language, while
                // resource descriptions are localized. The block mixes both forms freely.
                list.add(new ImageData(counter++, prefix + "005", 3, 1, false, 0, "Doha, Qatar"));
                list.add(new ImageData(counter++, prefix + "006", 3, 1, false, 0, resources.getString(R.string.cities006)));
                list.add(new ImageData(counter++, prefix + "007", 3, 1, false, 0, "Melbourne, Australia"));
                list.add(new ImageData(counter++, prefix + "008", 3, 1, false, 0, resources.getString(R.string.cities008)));
                list.add(new ImageData(counter++, prefix + "009", 3, 1, false, 0, resources.getString(R.string.cities009)));
                // Several entries in this block share the same description text. Nothing here
                // requires descriptions to be unique; entries still differ by counter and address.
                list.add(new ImageData(counter++, prefix + "010", 3, 1, false, 0, "Dubai"));
                list.add(new ImageData(counter++, prefix + "011", 3, 1, false, 0, resources.getString(R.string.cities011)));
                list.add(new ImageData(counter++, prefix + "012", 3, 1, false, 0, resources.getString(R.string.cities012)));
                list.add(new ImageData(counter++, prefix + "013", 3, 1, false, 0, resources.getString(R.string.cities013)));
                list.add(new ImageData(counter++, prefix + "014", 3, 1, false, 0, resources.getString(R.string.cities014)));
                list.add(new ImageData(counter++, prefix + "015", 3, 1, false, 0, resources.getString(R.string.cities015)));
                list.add(new ImageData(counter++, prefix + "016", 3, 1, false, 0, resources.getString(R.string.cities016)));
                list.add(new ImageData(counter++, prefix + "017", 3, 1, false, 0, resources.getString(R.string.cities017)));
                list.add(new ImageData(counter++, prefix + "018", 3, 1, false, 0, resources.getString(R.string.cities018)));
                list.add(new ImageData(counter++, prefix + "019", 3, 1, false, 0, resources.getString(R.string.cities019)));
                list.add(new ImageData(counter++, prefix + "020", 3, 1, false, 0, resources.getString(R.string.cities020)));
                list.add(new ImageData(counter++, prefix + "021", 3, 1, false, 0, resources.getString(R.string.cities021)));
                list.add(new ImageData(counter++, prefix + "022", 3, 1, false, 0, "Dubai"));
                list.add(new ImageData(counter++, prefix + "023", 3, 1, false, 0, "Brisbane, Australia"));
                list.add(new ImageData(counter++, prefix + "024", 3, 1, false, 0, resources.getString(R.string.cities024)));
                list.add(new ImageData(counter++, prefix + "025", 3, 1, false, 0, resources.getString(R.string.cities025)));
                list.add(new ImageData(counter++, prefix + "026", 3, 1, false, 0, "Melbourne, Australia"));
                list.add(new ImageData(counter++, prefix + "027", 3, 1, false, 0, resources.getString(R.string.cities027)));
                list.add(new ImageData(counter++, prefix + "028", 3, 1, false, 0, resources.getString(R.string.cities028)));
                list.add(new ImageData(counter++, prefix + "029", 3, 1, false, 0, resources.getString(R.string.cities029)));
                list.add(new ImageData(counter++, prefix + "030", 3, 1, false, 0, resources.getString(R.string.cities030)));
                list.add(new ImageData(counter++, prefix + "031", 3, 1, false, 0, "Chicago"));
                list.add(new ImageData(counter++, prefix + "032", 3, 1, false, 0, resources.getString(R.string.cities032)));
                list.add(new ImageData(counter++, prefix + "033", 3, 1, false, 0, resources.getString(R.string.cities033)));
                list.add(new ImageData(counter++, prefix + "034", 3, 1, false, 0, "Pittsburgh, Pennsylvania"));
                list.add(new ImageData(counter++, prefix + "035", 3, 1, false, 0, resources.getString(R.string.cities035)));
                list.add(new ImageData(counter++, prefix + "036", 3, 1, false, 0, resources.getString(R.string.cities036)));
                list.add(new ImageData(counter++, prefix + "037", 3, 1, false, 0, resources.getString(R.string.cities037)));
                list.add(new ImageData(counter++, prefix + "038", 3, 1, false, 0, resources.getString(R.string.cities038)));
                list.add(new ImageData(counter++, prefix + "039", 3, 1, false, 0, resources.getString(R.string.cities039)));
                list.add(new ImageData(counter++, prefix + "040", 3, 1, false, 0, "Pittsburgh, Pennsylvania"));
                list.add(new ImageData(counter++, prefix + "041", 3, 1, false, 0, "Dubai"));
                list.add(new ImageData(counter++, prefix + "042", 3, 1, false, 0, resources.getString(R.string.cities042)));
                list.add(new ImageData(counter++, prefix + "043", 3, 1, false, 0, resources.getString(R.string.cities043)));
                list.add(new ImageData(counter++, prefix + "044", 3, 1, false, 0, resources.getString(R.string.cities044)));
                list.add(new ImageData(counter++, prefix + "045", 3, 1, false, 0, resources.getString(R.string.cities045)));
                list.add(new ImageData(counter++, prefix + "046", 3, 1, false, 0, "Dubai"));
                list.add(new ImageData(counter++, prefix + "047", 3, 1, false, 0, resources.getString(R.string.cities047)));
                list.add(new ImageData(counter++, prefix + "048", 3, 1, false, 0, resources.getString(R.string.cities048)));
                list.add(new ImageData(counter++, prefix + "049", 3, 1, false, 0, resources.getString(R.string.cities049)));
                list.add(new ImageData(counter++, prefix + "050", 3, 1, false, 0, resources.getString(R.string.cities050)));
                // Non-ASCII characters in literals are stored in the serialized list like any
                // other Java string. They reach the Puzzle intent unchanged through the
                // 'description' extra.
                list.add(new ImageData(counter++, prefix + "051", 3, 1, false, 0, "Hội An, Vietnam"));
                list.add(new ImageData(counter++, prefix + "052", 3, 1, false, 0, resources.getString(R.string.cities052)));
                list.add(new ImageData(counter++, prefix + "053", 3, 1, false, 0, resources.getString(R.string.cities053)));
                list.add(new ImageData(counter++, prefix + "054", 3, 1, false, 0, resources.getString(R.string.cities054)));
                list.add(new ImageData(counter++, prefix + "055", 3, 1, false, 0, "Dubai"));
                list.add(new ImageData(counter++, prefix + "056", 3, 1, false, 0, resources.getString(R.string.cities056)));
                list.add(new ImageData(counter++, prefix + "057", 3, 1, false, 0, resources.getString(R.string.cities057)));
                list.add(new ImageData(counter++, prefix + "058", 3, 1, false, 0, resources.getString(R.string.cities058)));
                list.add(new ImageData(counter++, prefix + "059", 3, 1, false, 0, resources.getString(R.string.cities059)));
                list.add(new ImageData(counter++, prefix + "060", 3, 1, false, 0, resources.getString(R.string.cities060)));
                list.add(new ImageData(counter++, prefix + "061", 3, 1, false, 0, "Seattle"));
                list.add(new ImageData(counter++, prefix + "062", 3, 1, false, 0, "Amsterdam"));
                list.add(new ImageData(counter++, prefix + "063", 3, 1, false, 0, resources.getString(R.string.cities063)));
                list.add(new ImageData(counter++, prefix + "064", 3, 1, false, 0, resources.getString(R.string.cities064)));
                list.add(new ImageData(counter++, prefix + "065", 3, 1, false, 0, resources.getString(R.string.cities065)));
                list.add(new ImageData(counter++, prefix + "066", 3, 1, false, 0, "Miami Beach"));
                list.add(new ImageData(counter++, prefix + "067", 3, 1, false, 0, resources.getString(R.string.cities067)));
                list.add(new ImageData(counter++, prefix + "068", 3, 1, false, 0, resources.getString(R.string.cities068)));
                list.add(new ImageData(counter++, prefix + "069", 3, 1, false, 0, resources.getString(R.string.cities069)));
                list.add(new ImageData(counter++, prefix + "070", 3, 1, false, 0, resources.getString(R.string.cities070)));
                list.add(new ImageData(counter++, prefix + "071", 3, 1, false, 0, resources.getString(R.string.cities071)));
                // Literal and resource descriptions alternate with no rule in the code. Which form
                // an entry uses only decides whether its text is translated.
                list.add(new ImageData(counter++, prefix + "072", 3, 1, false, 0, "Gran Vía, Madrid"));
                list.add(new ImageData(counter++, prefix + "073", 3, 1, false, 0, "Montreal, Canada"));
                list.add(new ImageData(counter++, prefix + "074", 3, 1, false, 0, "Miami"));
                list.add(new ImageData(counter++, prefix + "075", 3, 1, false, 0, resources.getString(R.string.cities075)));
                list.add(new ImageData(counter++, prefix + "076", 3, 1, false, 0, resources.getString(R.string.cities076)));
                list.add(new ImageData(counter++, prefix + "077", 3, 1, false, 0, resources.getString(R.string.cities077)));
                list.add(new ImageData(counter++, prefix + "078", 3, 1, false, 0, resources.getString(R.string.cities078)));
                list.add(new ImageData(counter++, prefix + "079", 3, 1, false, 0, resources.getString(R.string.cities079)));
                list.add(new ImageData(counter++, prefix + "080", 3, 1, false, 0, resources.getString(R.string.cities080)));
                list.add(new ImageData(counter++, prefix + "081", 3, 1, false, 0, resources.getString(R.string.cities081)));
                list.add(new ImageData(counter++, prefix + "082", 3, 1, false, 0, resources.getString(R.string.cities082)));
                list.add(new ImageData(counter++, prefix + "083", 3, 1, false, 0, "Chicago"));
                list.add(new ImageData(counter++, prefix + "084", 3, 1, false, 0, "Dubai"));
                list.add(new ImageData(counter++, prefix + "085", 3, 1, false, 0, resources.getString(R.string.cities085)));
                list.add(new ImageData(counter++, prefix + "086", 3, 1, false, 0, resources.getString(R.string.cities086)));
                list.add(new ImageData(counter++, prefix + "087", 3, 1, false, 0, resources.getString(R.string.cities087)));
                list.add(new ImageData(counter++, prefix + "088", 3, 1, false, 0, resources.getString(R.string.cities088)));
                list.add(new ImageData(counter++, prefix + "089", 3, 1, false, 0, resources.getString(R.string.cities089)));
                list.add(new ImageData(counter++, prefix + "090", 3, 1, false, 0, resources.getString(R.string.cities090)));
                list.add(new ImageData(counter++, prefix + "091", 3, 1, false, 0, resources.getString(R.string.cities091)));
                list.add(new ImageData(counter++, prefix + "092", 3, 1, false, 0, "Shanghai"));
                list.add(new ImageData(counter++, prefix + "093", 3, 1, false, 0, "Miami Beach"));
                list.add(new ImageData(counter++, prefix + "094", 3, 1, false, 0, resources.getString(R.string.cities094)));
                list.add(new ImageData(counter++, prefix + "095", 3, 1, false, 0, resources.getString(R.string.cities095)));
                list.add(new ImageData(counter++, prefix + "096", 3, 1, false, 0, resources.getString(R.string.cities096)));
                list.add(new ImageData(counter++, prefix + "097", 3, 1, false, 0, resources.getString(R.string.cities097)));
                list.add(new ImageData(counter++, prefix + "098", 3, 1, false, 0, resources.getString(R.string.cities098)));
                list.add(new ImageData(counter++, prefix + "099", 3, 1, false, 0, resources.getString(R.string.cities099)));
                // The three-digit suffix keeps the same width past 99, so '100' follows '099', and
                // the counter keeps rising by one (99 here).
                list.add(new ImageData(counter++, prefix + "100", 3, 1, false, 0, resources.getString(R.string.cities100)));
                list.add(new ImageData(counter++, prefix + "101", 3, 1, false, 0, resources.getString(R.string.cities101)));
                list.add(new ImageData(counter++, prefix + "102", 3, 1, false, 0, resources.getString(R.string.cities102)));
                list.add(new ImageData(counter++, prefix + "103", 3, 1, false, 0, resources.getString(R.string.cities103)));
                list.add(new ImageData(counter++, prefix + "104", 3, 1, false, 0, "Salvador de Bahia"));
                list.add(new ImageData(counter++, prefix + "105", 3, 1, false, 0, resources.getString(R.string.cities105)));
                list.add(new ImageData(counter++, prefix + "106", 3, 1, false, 0, resources.getString(R.string.cities106)));
                list.add(new ImageData(counter++, prefix + "107", 3, 1, false, 0, "Detroit"));
                list.add(new ImageData(counter++, prefix + "108", 3, 1, false, 0, resources.getString(R.string.cities108)));
                // The last entry of each block passes counter without incrementing it. The value
                // is still one more than the previous entry's, 108 here, so the sequence has no
                // gap; the variable is simply not used again.
                list.add(new ImageData(counter, prefix + "109", 3, 1, false, 0, resources.getString(R.string.cities109)));
                break;
            }
            // Landscape block. The fourth argument is 2, addresses run '002' to '124', and there
            // are 124 entries with counters 0 to 123.
            case CATEGORY_2: // Landscape category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/landscapes/1200x800_";

                 int counter = 0;
                // Unlike the city block, this first entry's description comes from a string
                // resource. It still uses the bare short name and 0 in place of the prefixed
                // address and 3.
                list.add(new ImageData(counter++, "landscape",0,2,false,0, resources.getString(R.string.landscapes001)));
                list.add(new ImageData(counter++, prefix + "002", 3, 2, false, 0, resources.getString(R.string.landscapes002)));
                list.add(new ImageData(counter++, prefix + "003", 3, 2, false, 0, resources.getString(R.string.landscapes003)));
                list.add(new ImageData(counter++, prefix + "004", 3, 2, false, 0, resources.getString(R.string.landscapes004)));
                list.add(new ImageData(counter++, prefix + "005", 3, 2, false, 0, resources.getString(R.string.landscapes005)));
                list.add(new ImageData(counter++, prefix + "006", 3, 2, false, 0, resources.getString(R.string.landscapes006)));
                list.add(new ImageData(counter++, prefix + "007", 3, 2, false, 0, resources.getString(R.string.landscapes007)));
                list.add(new ImageData(counter++, prefix + "008", 3, 2, false, 0, resources.getString(R.string.landscapes008)));
                list.add(new ImageData(counter++, prefix + "009", 3, 2, false, 0, resources.getString(R.string.landscapes009)));
                list.add(new ImageData(counter++, prefix + "010", 3, 2, false, 0, resources.getString(R.string.landscapes010)));
                list.add(new ImageData(counter++, prefix + "011", 3, 2, false, 0, resources.getString(R.string.landscapes011)));
                list.add(new ImageData(counter++, prefix + "012", 3, 2, false, 0, resources.getString(R.string.landscapes012)));
                list.add(new ImageData(counter++, prefix + "013", 3, 2, false, 0, resources.getString(R.string.landscapes013)));
                // This entry uses the six-argument constructor and passes no description, unlike
                // its neighbours. The two constructor forms are mixed within this block.
                list.add(new ImageData(counter++, prefix + "014", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "015", 3, 2, false, 0, resources.getString(R.string.landscapes015)));
                list.add(new ImageData(counter++, prefix + "016", 3, 2, false, 0, resources.getString(R.string.landscapes016)));
                list.add(new ImageData(counter++, prefix + "017", 3, 2, false, 0, resources.getString(R.string.landscapes017)));
                list.add(new ImageData(counter++, prefix + "018", 3, 2, false, 0, resources.getString(R.string.landscapes018)));
                list.add(new ImageData(counter++, prefix + "019", 3, 2, false, 0, resources.getString(R.string.landscapes019)));
                list.add(new ImageData(counter++, prefix + "020", 3, 2, false, 0, resources.getString(R.string.landscapes020)));
                // A literal description among resource ones. Literal and resource descriptions are
                // only told apart by whether the text is translated.
                list.add(new ImageData(counter++, prefix + "021", 3, 2, false, 0, "Big Hunting Creek, Maryland"));
                list.add(new ImageData(counter++, prefix + "022", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "023", 3, 2, false, 0, resources.getString(R.string.landscapes023)));
                list.add(new ImageData(counter++, prefix + "024", 3, 2, false, 0, "Canada"));
                list.add(new ImageData(counter++, prefix + "025", 3, 2, false, 0, "Monte Fitz Roy, Patagonia"));
                list.add(new ImageData(counter++, prefix + "026", 3, 2, false, 0, resources.getString(R.string.landscapes026)));
                list.add(new ImageData(counter++, prefix + "027", 3, 2, false, 0, resources.getString(R.string.landscapes027)));
                list.add(new ImageData(counter++, prefix + "028", 3, 2, false, 0, resources.getString(R.string.landscapes028)));
                list.add(new ImageData(counter++, prefix + "029", 3, 2, false, 0, resources.getString(R.string.landscapes029)));
                list.add(new ImageData(counter++, prefix + "030", 3, 2, false, 0, resources.getString(R.string.landscapes030)));
                list.add(new ImageData(counter++, prefix + "031", 3, 2, false, 0, resources.getString(R.string.landscapes031)));
                list.add(new ImageData(counter++, prefix + "032", 3, 2, false, 0, resources.getString(R.string.landscapes032)));
                list.add(new ImageData(counter++, prefix + "033", 3, 2, false, 0, "Caño Cristales, Colombia"));
                list.add(new ImageData(counter++, prefix + "034", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "035", 3, 2, false, 0, resources.getString(R.string.landscapes035)));
                list.add(new ImageData(counter++, prefix + "036", 3, 2, false, 0, resources.getString(R.string.landscapes036)));
                list.add(new ImageData(counter++, prefix + "037", 3, 2, false, 0, "Machu Picchu, Peru"));
                list.add(new ImageData(counter++, prefix + "038", 3, 2, false, 0, resources.getString(R.string.landscapes038)));
                list.add(new ImageData(counter++, prefix + "039", 3, 2, false, 0, resources.getString(R.string.landscapes039)));
                list.add(new ImageData(counter++, prefix + "040", 3, 2, false, 0, resources.getString(R.string.landscapes040)));
                list.add(new ImageData(counter++, prefix + "041", 3, 2, false, 0, resources.getString(R.string.landscapes041)));
                list.add(new ImageData(counter++, prefix + "042", 3, 2, false, 0, resources.getString(R.string.landscapes042)));
                list.add(new ImageData(counter++, prefix + "043", 3, 2, false, 0, resources.getString(R.string.landscapes043)));
                list.add(new ImageData(counter++, prefix + "044", 3, 2, false, 0, resources.getString(R.string.landscapes044)));
                list.add(new ImageData(counter++, prefix + "045", 3, 2, false, 0, resources.getString(R.string.landscapes045)));
                list.add(new ImageData(counter++, prefix + "046", 3, 2, false, 0, resources.getString(R.string.landscapes046)));
                list.add(new ImageData(counter++, prefix + "047", 3, 2, false, 0, resources.getString(R.string.landscapes047)));
                list.add(new ImageData(counter++, prefix + "048", 3, 2, false, 0, resources.getString(R.string.landscapes048)));
                // Another six-argument entry with no description. Such gaps in this block are not
                // tied to any pattern in the numbering.
                list.add(new ImageData(counter++, prefix + "049", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "050", 3, 2, false, 0, resources.getString(R.string.landscapes050)));
                list.add(new ImageData(counter++, prefix + "051", 3, 2, false, 0, resources.getString(R.string.landscapes051)));
                list.add(new ImageData(counter++, prefix + "052", 3, 2, false, 0, resources.getString(R.string.landscapes052)));
                list.add(new ImageData(counter++, prefix + "053", 3, 2, false, 0, resources.getString(R.string.landscapes053)));
                list.add(new ImageData(counter++, prefix + "054", 3, 2, false, 0, resources.getString(R.string.landscapes054)));
                list.add(new ImageData(counter++, prefix + "055", 3, 2, false, 0, resources.getString(R.string.landscapes055)));
                list.add(new ImageData(counter++, prefix + "056", 3, 2, false, 0, resources.getString(R.string.landscapes056)));
                list.add(new ImageData(counter++, prefix + "057", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "058", 3, 2, false, 0, resources.getString(R.string.landscapes058)));
                list.add(new ImageData(counter++, prefix + "059", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "060", 3, 2, false, 0, resources.getString(R.string.landscapes060)));
                list.add(new ImageData(counter++, prefix + "061", 3, 2, false, 0, resources.getString(R.string.landscapes061)));
                list.add(new ImageData(counter++, prefix + "062", 3, 2, false, 0, resources.getString(R.string.landscapes062)));
                list.add(new ImageData(counter++, prefix + "063", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "064", 3, 2, false, 0, resources.getString(R.string.landscapes064)));
                list.add(new ImageData(counter++, prefix + "065", 3, 2, false, 0, resources.getString(R.string.landscapes065)));
                list.add(new ImageData(counter++, prefix + "066", 3, 2, false, 0, resources.getString(R.string.landscapes066)));
                list.add(new ImageData(counter++, prefix + "067", 3, 2, false, 0, resources.getString(R.string.landscapes067)));
                list.add(new ImageData(counter++, prefix + "068", 3, 2, false, 0, resources.getString(R.string.landscapes068)));
                list.add(new ImageData(counter++, prefix + "069", 3, 2, false, 0, resources.getString(R.string.landscapes069)));
                list.add(new ImageData(counter++, prefix + "070", 3, 2, false, 0, resources.getString(R.string.landscapes070)));
                list.add(new ImageData(counter++, prefix + "071", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "072", 3, 2, false, 0, resources.getString(R.string.landscapes072)));
                list.add(new ImageData(counter++, prefix + "073", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "074", 3, 2, false, 0, resources.getString(R.string.landscapes074)));
                list.add(new ImageData(counter++, prefix + "075", 3, 2, false, 0, resources.getString(R.string.landscapes075)));
                list.add(new ImageData(counter++, prefix + "076", 3, 2, false, 0, resources.getString(R.string.landscapes076)));
                list.add(new ImageData(counter++, prefix + "077", 3, 2, false, 0, resources.getString(R.string.landscapes077)));
                list.add(new ImageData(counter++, prefix + "078", 3, 2, false, 0, resources.getString(R.string.landscapes078)));
                list.add(new ImageData(counter++, prefix + "079", 3, 2, false, 0, resources.getString(R.string.landscapes079)));
                list.add(new ImageData(counter++, prefix + "080", 3, 2, false, 0, resources.getString(R.string.landscapes080)));
                list.add(new ImageData(counter++, prefix + "081", 3, 2, false, 0, resources.getString(R.string.landscapes081)));
                list.add(new ImageData(counter++, prefix + "082", 3, 2, false, 0, resources.getString(R.string.landscapes082)));
                list.add(new ImageData(counter++, prefix + "083", 3, 2, false, 0, resources.getString(R.string.landscapes083)));
                list.add(new ImageData(counter++, prefix + "084", 3, 2, false, 0, resources.getString(R.string.landscapes084)));
                list.add(new ImageData(counter++, prefix + "085", 3, 2, false, 0, resources.getString(R.string.landscapes085)));
                list.add(new ImageData(counter++, prefix + "086", 3, 2, false, 0, resources.getString(R.string.landscapes086)));
                // The counter advances on the six-argument and seven-argument forms alike. The
                // numbering holds whichever constructor an entry uses.
                list.add(new ImageData(counter++, prefix + "087", 3, 2, false, 0, "Laguna Colorada, Bolivia"));
                list.add(new ImageData(counter++, prefix + "088", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "089", 3, 2, false, 0, "Hallstatt, Austria"));
                list.add(new ImageData(counter++, prefix + "090", 3, 2, false, 0, resources.getString(R.string.landscapes090)));
                list.add(new ImageData(counter++, prefix + "091", 3, 2, false, 0, resources.getString(R.string.landscapes091)));
                list.add(new ImageData(counter++, prefix + "092", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "093", 3, 2, false, 0, resources.getString(R.string.landscapes093)));
                list.add(new ImageData(counter++, prefix + "094", 3, 2, false, 0, resources.getString(R.string.landscapes094)));
                list.add(new ImageData(counter++, prefix + "095", 3, 2, false, 0, resources.getString(R.string.landscapes095)));
                list.add(new ImageData(counter++, prefix + "096", 3, 2, false, 0, resources.getString(R.string.landscapes096)));
                list.add(new ImageData(counter++, prefix + "097", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "098", 3, 2, false, 0, resources.getString(R.string.landscapes098)));
                list.add(new ImageData(counter++, prefix + "099", 3, 2, false, 0, resources.getString(R.string.landscapes099)));
                list.add(new ImageData(counter++, prefix + "100", 3, 2, false, 0, resources.getString(R.string.landscapes100)));
                list.add(new ImageData(counter++, prefix + "101", 3, 2, false, 0, resources.getString(R.string.landscapes101)));
                list.add(new ImageData(counter++, prefix + "102", 3, 2, false, 0, resources.getString(R.string.landscapes102)));
                list.add(new ImageData(counter++, prefix + "103", 3, 2, false, 0, resources.getString(R.string.landscapes103)));
                list.add(new ImageData(counter++, prefix + "104", 3, 2, false, 0, resources.getString(R.string.landscapes104)));
                list.add(new ImageData(counter++, prefix + "105", 3, 2, false, 0, resources.getString(R.string.landscapes105)));
                list.add(new ImageData(counter++, prefix + "106", 3, 2, false, 0, resources.getString(R.string.landscapes106)));
                list.add(new ImageData(counter++, prefix + "107", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "108", 3, 2, false, 0, resources.getString(R.string.landscapes108)));
                list.add(new ImageData(counter++, prefix + "109", 3, 2, false, 0, resources.getString(R.string.landscapes109)));
                list.add(new ImageData(counter++, prefix + "110", 3, 2, false, 0, resources.getString(R.string.landscapes110)));
                list.add(new ImageData(counter++, prefix + "111", 3, 2, false, 0, resources.getString(R.string.landscapes111)));
                list.add(new ImageData(counter++, prefix + "112", 3, 2, false, 0, resources.getString(R.string.landscapes112)));
                list.add(new ImageData(counter++, prefix + "113", 3, 2, false, 0, resources.getString(R.string.landscapes113)));
                list.add(new ImageData(counter++, prefix + "114", 3, 2, false, 0, resources.getString(R.string.landscapes114)));
                list.add(new ImageData(counter++, prefix + "115", 3, 2, false, 0));
                list.add(new ImageData(counter++, prefix + "116", 3, 2, false, 0, resources.getString(R.string.landscapes116)));
                list.add(new ImageData(counter++, prefix + "117", 3, 2, false, 0, resources.getString(R.string.landscapes117)));
                list.add(new ImageData(counter++, prefix + "118", 3, 2, false, 0, resources.getString(R.string.landscapes118)));
                list.add(new ImageData(counter++, prefix + "119", 3, 2, false, 0, resources.getString(R.string.landscapes119)));
                list.add(new ImageData(counter++, prefix + "120", 3, 2, false, 0, resources.getString(R.string.landscapes120)));
                list.add(new ImageData(counter++, prefix + "121", 3, 2, false, 0, resources.getString(R.string.landscapes121)));
                list.add(new ImageData(counter++, prefix + "122", 3, 2, false, 0, resources.getString(R.string.landscapes122)));
                list.add(new ImageData(counter++, prefix + "123", 3, 2, false, 0, resources.getString(R.string.landscapes123)));
                // Closing entry with counter 123, passed without incrementing, as in every block.
                list.add(new ImageData(counter, prefix + "124", 3, 2, false, 0, resources.getString(R.string.landscapes124)));
                break;
            }
            // Monuments block. The fourth argument is 3, addresses run '002' to '159', and there
            // are 159 entries with counters 0 to 158. Every entry here passes a description.
            case CATEGORY_3: // Monuments category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/monuments/1200x800_";

                 int counter = 0;
                // The short first name and the 0 third argument follow the same first-entry rule
                // as the other blocks.
                list.add(new ImageData(counter++, "monument",0,3,false,0, resources.getString(R.string.monuments001)));
                list.add(new ImageData(counter++, prefix + "002", 3, 3, false, 0, resources.getString(R.string.monuments002)));
                // One of a few literal descriptions in a block that otherwise reads resources.
                list.add(new ImageData(counter++, prefix + "003", 3, 3, false, 0, "Taj Mahal, Agra, India"));
                list.add(new ImageData(counter++, prefix + "004", 3, 3, false, 0, resources.getString(R.string.monuments004)));
                list.add(new ImageData(counter++, prefix + "005", 3, 3, false, 0, resources.getString(R.string.monuments005)));
                list.add(new ImageData(counter++, prefix + "006", 3, 3, false, 0, resources.getString(R.string.monuments006)));
                list.add(new ImageData(counter++, prefix + "007", 3, 3, false, 0, resources.getString(R.string.monuments007)));
                list.add(new ImageData(counter++, prefix + "008", 3, 3, false, 0, resources.getString(R.string.monuments008)));
                list.add(new ImageData(counter++, prefix + "009", 3, 3, false, 0, resources.getString(R.string.monuments009)));
                list.add(new ImageData(counter++, prefix + "010", 3, 3, false, 0, resources.getString(R.string.monuments010)));
                list.add(new ImageData(counter++, prefix + "011", 3, 3, false, 0, resources.getString(R.string.monuments011)));
                list.add(new ImageData(counter++, prefix + "012", 3, 3, false, 0, resources.getString(R.string.monuments012)));
                list.add(new ImageData(counter++, prefix + "013", 3, 3, false, 0, resources.getString(R.string.monuments013)));
                list.add(new ImageData(counter++, prefix + "014", 3, 3, false, 0, resources.getString(R.string.monuments014)));
                list.add(new ImageData(counter++, prefix + "015", 3, 3, false, 0, resources.getString(R.string.monuments015)));
                list.add(new ImageData(counter++, prefix + "016", 3, 3, false, 0, resources.getString(R.string.monuments016)));
                list.add(new ImageData(counter++, prefix + "017", 3, 3, false, 0, resources.getString(R.string.monuments017)));
                list.add(new ImageData(counter++, prefix + "018", 3, 3, false, 0, resources.getString(R.string.monuments018)));
                list.add(new ImageData(counter++, prefix + "019", 3, 3, false, 0, resources.getString(R.string.monuments019)));
                list.add(new ImageData(counter++, prefix + "020", 3, 3, false, 0, resources.getString(R.string.monuments020)));
                list.add(new ImageData(counter++, prefix + "021", 3, 3, false, 0, resources.getString(R.string.monuments021)));
                list.add(new ImageData(counter++, prefix + "022", 3, 3, false, 0, resources.getString(R.string.monuments022)));
                list.add(new ImageData(counter++, prefix + "023", 3, 3, false, 0, resources.getString(R.string.monuments023)));
                list.add(new ImageData(counter++, prefix + "024", 3, 3, false, 0, resources.getString(R.string.monuments024)));
                list.add(new ImageData(counter++, prefix + "025", 3, 3, false, 0, resources.getString(R.string.monuments025)));
                list.add(new ImageData(counter++, prefix + "026", 3, 3, false, 0, resources.getString(R.string.monuments026)));
                list.add(new ImageData(counter++, prefix + "027", 3, 3, false, 0, resources.getString(R.string.monuments027)));
                list.add(new ImageData(counter++, prefix + "028", 3, 3, false, 0, resources.getString(R.string.monuments028)));
                list.add(new ImageData(counter++, prefix + "029", 3, 3, false, 0, resources.getString(R.string.monuments029)));
                list.add(new ImageData(counter++, prefix + "030", 3, 3, false, 0, resources.getString(R.string.monuments030)));
                list.add(new ImageData(counter++, prefix + "031", 3, 3, false, 0, resources.getString(R.string.monuments031)));
                list.add(new ImageData(counter++, prefix + "032", 3, 3, false, 0, resources.getString(R.string.monuments032)));
                list.add(new ImageData(counter++, prefix + "033", 3, 3, false, 0, resources.getString(R.string.monuments033)));
                list.add(new ImageData(counter++, prefix + "034", 3, 3, false, 0, resources.getString(R.string.monuments034)));
                list.add(new ImageData(counter++, prefix + "035", 3, 3, false, 0, resources.getString(R.string.monuments035)));
                list.add(new ImageData(counter++, prefix + "036", 3, 3, false, 0, "Port of Liverpool Building"));
                list.add(new ImageData(counter++, prefix + "037", 3, 3, false, 0, resources.getString(R.string.monuments037)));
                list.add(new ImageData(counter++, prefix + "038", 3, 3, false, 0, resources.getString(R.string.monuments038)));
                list.add(new ImageData(counter++, prefix + "039", 3, 3, false, 0, resources.getString(R.string.monuments039)));
                list.add(new ImageData(counter++, prefix + "040", 3, 3, false, 0, resources.getString(R.string.monuments040)));
                list.add(new ImageData(counter++, prefix + "041", 3, 3, false, 0, resources.getString(R.string.monuments041)));
                list.add(new ImageData(counter++, prefix + "042", 3, 3, false, 0, resources.getString(R.string.monuments042)));
                list.add(new ImageData(counter++, prefix + "043", 3, 3, false, 0, resources.getString(R.string.monuments043)));
                list.add(new ImageData(counter++, prefix + "044", 3, 3, false, 0, resources.getString(R.string.monuments044)));
                list.add(new ImageData(counter++, prefix + "045", 3, 3, false, 0, resources.getString(R.string.monuments045)));
                list.add(new ImageData(counter++, prefix + "046", 3, 3, false, 0, resources.getString(R.string.monuments046)));
                list.add(new ImageData(counter++, prefix + "047", 3, 3, false, 0, resources.getString(R.string.monuments047)));
                list.add(new ImageData(counter++, prefix + "048", 3, 3, false, 0, resources.getString(R.string.monuments048)));
                list.add(new ImageData(counter++, prefix + "049", 3, 3, false, 0, resources.getString(R.string.monuments049)));
                list.add(new ImageData(counter++, prefix + "050", 3, 3, false, 0, resources.getString(R.string.monuments050)));
                list.add(new ImageData(counter++, prefix + "051", 3, 3, false, 0, resources.getString(R.string.monuments051)));
                list.add(new ImageData(counter++, prefix + "052", 3, 3, false, 0, resources.getString(R.string.monuments052)));
                // This text also appears in the landscape block. Each category list is saved in
                // its own file, so repeated descriptions across blocks never meet in one list.
                list.add(new ImageData(counter++, prefix + "053", 3, 3, false, 0, "Machu Picchu, Peru"));
                list.add(new ImageData(counter++, prefix + "054", 3, 3, false, 0, resources.getString(R.string.monuments054)));
                list.add(new ImageData(counter++, prefix + "055", 3, 3, false, 0, resources.getString(R.string.monuments055)));
                list.add(new ImageData(counter++, prefix + "056", 3, 3, false, 0, resources.getString(R.string.monuments056)));
                list.add(new ImageData(counter++, prefix + "057", 3, 3, false, 0, resources.getString(R.string.monuments057)));
                list.add(new ImageData(counter++, prefix + "058", 3, 3, false, 0, resources.getString(R.string.monuments058)));
                list.add(new ImageData(counter++, prefix + "059", 3, 3, false, 0, resources.getString(R.string.monuments059)));
                list.add(new ImageData(counter++, prefix + "060", 3, 3, false, 0, resources.getString(R.string.monuments060)));
                list.add(new ImageData(counter++, prefix + "061", 3, 3, false, 0, resources.getString(R.string.monuments061)));
                list.add(new ImageData(counter++, prefix + "062", 3, 3, false, 0, resources.getString(R.string.monuments062)));
                list.add(new ImageData(counter++, prefix + "063", 3, 3, false, 0, resources.getString(R.string.monuments063)));
                list.add(new ImageData(counter++, prefix + "064", 3, 3, false, 0, resources.getString(R.string.monuments064)));
                list.add(new ImageData(counter++, prefix + "065", 3, 3, false, 0, resources.getString(R.string.monuments065)));
                list.add(new ImageData(counter++, prefix + "066", 3, 3, false, 0, resources.getString(R.string.monuments066)));
                list.add(new ImageData(counter++, prefix + "067", 3, 3, false, 0, resources.getString(R.string.monuments067)));
                list.add(new ImageData(counter++, prefix + "068", 3, 3, false, 0, resources.getString(R.string.monuments068)));
                list.add(new ImageData(counter++, prefix + "069", 3, 3, false, 0, resources.getString(R.string.monuments069)));
                list.add(new ImageData(counter++, prefix + "070", 3, 3, false, 0, resources.getString(R.string.monuments070)));
                list.add(new ImageData(counter++, prefix + "071", 3, 3, false, 0, resources.getString(R.string.monuments071)));
                list.add(new ImageData(counter++, prefix + "072", 3, 3, false, 0, resources.getString(R.string.monuments072)));
                list.add(new ImageData(counter++, prefix + "073", 3, 3, false, 0, resources.getString(R.string.monuments073)));
                list.add(new ImageData(counter++, prefix + "074", 3, 3, false, 0, resources.getString(R.string.monuments074)));
                list.add(new ImageData(counter++, prefix + "075", 3, 3, false, 0, resources.getString(R.string.monuments075)));
                list.add(new ImageData(counter++, prefix + "076", 3, 3, false, 0, resources.getString(R.string.monuments076)));
                list.add(new ImageData(counter++, prefix + "077", 3, 3, false, 0, resources.getString(R.string.monuments077)));
                list.add(new ImageData(counter++, prefix + "078", 3, 3, false, 0, resources.getString(R.string.monuments078)));
                list.add(new ImageData(counter++, prefix + "079", 3, 3, false, 0, resources.getString(R.string.monuments079)));
                list.add(new ImageData(counter++, prefix + "080", 3, 3, false, 0, resources.getString(R.string.monuments080)));
                list.add(new ImageData(counter++, prefix + "081", 3, 3, false, 0, resources.getString(R.string.monuments081)));
                list.add(new ImageData(counter++, prefix + "082", 3, 3, false, 0, resources.getString(R.string.monuments082)));
                list.add(new ImageData(counter++, prefix + "083", 3, 3, false, 0, resources.getString(R.string.monuments083)));
                list.add(new ImageData(counter++, prefix + "084", 3, 3, false, 0, resources.getString(R.string.monuments084)));
                list.add(new ImageData(counter++, prefix + "085", 3, 3, false, 0, resources.getString(R.string.monuments085)));
                list.add(new ImageData(counter++, prefix + "086", 3, 3, false, 0, resources.getString(R.string.monuments086)));
                list.add(new ImageData(counter++, prefix + "087", 3, 3, false, 0, resources.getString(R.string.monuments087)));
                list.add(new ImageData(counter++, prefix + "088", 3, 3, false, 0, resources.getString(R.string.monuments088)));
                list.add(new ImageData(counter++, prefix + "089", 3, 3, false, 0, resources.getString(R.string.monuments089)));
                list.add(new ImageData(counter++, prefix + "090", 3, 3, false, 0, resources.getString(R.string.monuments090)));
                list.add(new ImageData(counter++, prefix + "091", 3, 3, false, 0, resources.getString(R.string.monuments091)));
                list.add(new ImageData(counter++, prefix + "092", 3, 3, false, 0, resources.getString(R.string.monuments092)));
                list.add(new ImageData(counter++, prefix + "093", 3, 3, false, 0, resources.getString(R.string.monuments093)));
                list.add(new ImageData(counter++, prefix + "094", 3, 3, false, 0, resources.getString(R.string.monuments094)));
                list.add(new ImageData(counter++, prefix + "095", 3, 3, false, 0, resources.getString(R.string.monuments095)));
                list.add(new ImageData(counter++, prefix + "096", 3, 3, false, 0, resources.getString(R.string.monuments096)));
                list.add(new ImageData(counter++, prefix + "097", 3, 3, false, 0, resources.getString(R.string.monuments097)));
                list.add(new ImageData(counter++, prefix + "098", 3, 3, false, 0, resources.getString(R.string.monuments098)));
                list.add(new ImageData(counter++, prefix + "099", 3, 3, false, 0, resources.getString(R.string.monuments099)));
                list.add(new ImageData(counter++, prefix + "100", 3, 3, false, 0, resources.getString(R.string.monuments100)));
                list.add(new ImageData(counter++, prefix + "101", 3, 3, false, 0, resources.getString(R.string.monuments101)));
                list.add(new ImageData(counter++, prefix + "102", 3, 3, false, 0, resources.getString(R.string.monuments102)));
                list.add(new ImageData(counter++, prefix + "103", 3, 3, false, 0, resources.getString(R.string.monuments103)));
                list.add(new ImageData(counter++, prefix + "104", 3, 3, false, 0, resources.getString(R.string.monuments104)));
                list.add(new ImageData(counter++, prefix + "105", 3, 3, false, 0, resources.getString(R.string.monuments105)));
                list.add(new ImageData(counter++, prefix + "106", 3, 3, false, 0, resources.getString(R.string.monuments106)));
                list.add(new ImageData(counter++, prefix + "107", 3, 3, false, 0, resources.getString(R.string.monuments107)));
                list.add(new ImageData(counter++, prefix + "108", 3, 3, false, 0, resources.getString(R.string.monuments108)));
                list.add(new ImageData(counter++, prefix + "109", 3, 3, false, 0, resources.getString(R.string.monuments109)));
                list.add(new ImageData(counter++, prefix + "110", 3, 3, false, 0, resources.getString(R.string.monuments110)));
                list.add(new ImageData(counter++, prefix + "111", 3, 3, false, 0, resources.getString(R.string.monuments111)));
                list.add(new ImageData(counter++, prefix + "112", 3, 3, false, 0, resources.getString(R.string.monuments112)));
                list.add(new ImageData(counter++, prefix + "113", 3, 3, false, 0, resources.getString(R.string.monuments113)));
                list.add(new ImageData(counter++, prefix + "114", 3, 3, false, 0, resources.getString(R.string.monuments114)));
                list.add(new ImageData(counter++, prefix + "115", 3, 3, false, 0, resources.getString(R.string.monuments115)));
                list.add(new ImageData(counter++, prefix + "116", 3, 3, false, 0, resources.getString(R.string.monuments116)));
                list.add(new ImageData(counter++, prefix + "117", 3, 3, false, 0, resources.getString(R.string.monuments117)));
                list.add(new ImageData(counter++, prefix + "118", 3, 3, false, 0, resources.getString(R.string.monuments118)));
                // Literal description near the end of the block; the counter here is 117.
                list.add(new ImageData(counter++, prefix + "119", 3, 3, false, 0, "Hawa Mahal, Jaipur, India"));
                list.add(new ImageData(counter++, prefix + "120", 3, 3, false, 0, resources.getString(R.string.monuments120)));
                list.add(new ImageData(counter++, prefix + "121", 3, 3, false, 0, resources.getString(R.string.monuments121)));
                list.add(new ImageData(counter++, prefix + "122", 3, 3, false, 0, resources.getString(R.string.monuments122)));
                list.add(new ImageData(counter++, prefix + "123", 3, 3, false, 0, resources.getString(R.string.monuments123)));
                list.add(new ImageData(counter++, prefix + "124", 3, 3, false, 0, resources.getString(R.string.monuments124)));
                list.add(new ImageData(counter++, prefix + "125", 3, 3, false, 0, resources.getString(R.string.monuments125)));
                list.add(new ImageData(counter++, prefix + "126", 3, 3, false, 0, resources.getString(R.string.monuments126)));
                list.add(new ImageData(counter++, prefix + "127", 3, 3, false, 0, resources.getString(R.string.monuments127)));
                list.add(new ImageData(counter++, prefix + "128", 3, 3, false, 0, resources.getString(R.string.monuments128)));
                list.add(new ImageData(counter++, prefix + "129", 3, 3, false, 0, resources.getString(R.string.monuments129)));
                list.add(new ImageData(counter++, prefix + "130", 3, 3, false, 0, resources.getString(R.string.monuments130)));
                list.add(new ImageData(counter++, prefix + "131", 3, 3, false, 0, resources.getString(R.string.monuments131)));
                list.add(new ImageData(counter++, prefix + "132", 3, 3, false, 0, resources.getString(R.string.monuments132)));
                list.add(new ImageData(counter++, prefix + "133", 3, 3, false, 0, resources.getString(R.string.monuments133)));
                list.add(new ImageData(counter++, prefix + "134", 3, 3, false, 0, resources.getString(R.string.monuments134)));
                list.add(new ImageData(counter++, prefix + "135", 3, 3, false, 0, resources.getString(R.string.monuments135)));
                list.add(new ImageData(counter++, prefix + "136", 3, 3, false, 0, resources.getString(R.string.monuments136)));
                list.add(new ImageData(counter++, prefix + "137", 3, 3, false, 0, resources.getString(R.string.monuments137)));
                list.add(new ImageData(counter++, prefix + "138", 3, 3, false, 0, resources.getString(R.string.monuments138)));
                list.add(new ImageData(counter++, prefix + "139", 3, 3, false, 0, resources.getString(R.string.monuments139)));
                list.add(new ImageData(counter++, prefix + "140", 3, 3, false, 0, resources.getString(R.string.monuments140)));
                list.add(new ImageData(counter++, prefix + "141", 3, 3, false, 0, resources.getString(R.string.monuments141)));
                list.add(new ImageData(counter++, prefix + "142", 3, 3, false, 0, resources.getString(R.string.monuments142)));
                list.add(new ImageData(counter++, prefix + "143", 3, 3, false, 0, resources.getString(R.string.monuments143)));
                list.add(new ImageData(counter++, prefix + "144", 3, 3, false, 0, resources.getString(R.string.monuments144)));
                list.add(new ImageData(counter++, prefix + "145", 3, 3, false, 0, resources.getString(R.string.monuments145)));
                list.add(new ImageData(counter++, prefix + "146", 3, 3, false, 0, resources.getString(R.string.monuments146)));
                list.add(new ImageData(counter++, prefix + "147", 3, 3, false, 0, resources.getString(R.string.monuments147)));
                list.add(new ImageData(counter++, prefix + "148", 3, 3, false, 0, resources.getString(R.string.monuments148)));
                list.add(new ImageData(counter++, prefix + "149", 3, 3, false, 0, resources.getString(R.string.monuments149)));
                list.add(new ImageData(counter++, prefix + "150", 3, 3, false, 0, resources.getString(R.string.monuments150)));
                list.add(new ImageData(counter++, prefix + "151", 3, 3, false, 0, resources.getString(R.string.monuments151)));
                list.add(new ImageData(counter++, prefix + "152", 3, 3, false, 0, resources.getString(R.string.monuments152)));
                list.add(new ImageData(counter++, prefix + "153", 3, 3, false, 0, resources.getString(R.string.monuments153)));
                list.add(new ImageData(counter++, prefix + "154", 3, 3, false, 0, resources.getString(R.string.monuments154)));
                list.add(new ImageData(counter++, prefix + "155", 3, 3, false, 0, resources.getString(R.string.monuments155)));
                list.add(new ImageData(counter++, prefix + "156", 3, 3, false, 0, resources.getString(R.string.monuments156)));
                list.add(new ImageData(counter++, prefix + "157", 3, 3, false, 0, resources.getString(R.string.monuments157)));
                list.add(new ImageData(counter++, prefix + "158", 3, 3, false, 0, resources.getString(R.string.monuments158)));
                // Closing entry with counter 158.
                list.add(new ImageData(counter, prefix + "159", 3, 3, false, 0, resources.getString(R.string.monuments159)));
                break;
            }
            // Nature block. The fourth argument is 4, addresses run '002' to '090', and there are
            // 90 entries with counters 0 to 89. Every entry here uses the six-argument form, so
            // none passes a description.
            case CATEGORY_4: // Nature category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/nature/1200x800_";

                 int counter = 0;
                // First entry with the short name and 0, in the six-argument form like the rest of
                // this block.
                list.add(new ImageData(counter++,"nature",0,4,false,0));
                list.add(new ImageData(counter++, prefix + "002", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "003", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "004", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "005", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "006", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "007", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "008", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "009", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "010", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "011", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "012", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "013", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "014", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "015", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "016", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "017", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "018", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "019", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "020", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "021", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "022", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "023", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "024", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "025", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "026", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "027", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "028", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "029", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "030", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "031", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "032", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "033", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "034", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "035", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "036", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "037", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "038", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "039", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "040", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "041", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "042", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "043", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "044", 3, 4, false, 0));
                // Mid-block entry: the counter is 44 for address '045', one below the suffix, as
                // throughout.
                list.add(new ImageData(counter++, prefix + "045", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "046", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "047", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "048", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "049", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "050", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "051", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "052", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "053", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "054", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "055", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "056", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "057", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "058", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "059", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "060", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "061", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "062", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "063", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "064", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "065", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "066", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "067", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "068", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "069", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "070", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "071", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "072", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "073", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "074", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "075", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "076", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "077", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "078", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "079", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "080", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "081", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "082", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "083", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "084", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "085", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "086", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "087", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "088", 3, 4, false, 0));
                list.add(new ImageData(counter++, prefix + "089", 3, 4, false, 0));
                // Closing entry with counter 89.
                list.add(new ImageData(counter, prefix + "090", 3, 4, false, 0));
                break;
            }
            // Animals block, the largest. The fourth argument is 5, addresses run '002' to '186',
            // and there are 186 entries with counters 0 to 185, all without a description.
            case CATEGORY_5: // Animals category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/animals/1200x800_";

                 int counter = 0;
                // First entry with the short name and 0.
                list.add(new ImageData(counter++, "animal",0,5,false,0));
                list.add(new ImageData(counter++, prefix + "002", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "003", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "004", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "005", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "006", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "007", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "008", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "009", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "010", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "011", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "012", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "013", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "014", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "015", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "016", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "017", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "018", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "019", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "020", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "021", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "022", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "023", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "024", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "025", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "026", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "027", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "028", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "029", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "030", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "031", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "032", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "033", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "034", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "035", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "036", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "037", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "038", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "039", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "040", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "041", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "042", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "043", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "044", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "045", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "046", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "047", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "048", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "049", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "050", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "051", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "052", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "053", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "054", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "055", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "056", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "057", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "058", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "059", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "060", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "061", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "062", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "063", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "064", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "065", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "066", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "067", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "068", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "069", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "070", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "071", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "072", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "073", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "074", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "075", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "076", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "077", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "078", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "079", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "080", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "081", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "082", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "083", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "084", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "085", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "086", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "087", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "088", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "089", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "090", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "091", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "092", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "093", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "094", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "095", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "096", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "097", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "098", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "099", 3, 5, false, 0));
                // Past '099' the suffix stays three digits wide, with counter 99 for '100'.
                list.add(new ImageData(counter++, prefix + "100", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "101", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "102", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "103", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "104", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "105", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "106", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "107", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "108", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "109", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "110", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "111", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "112", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "113", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "114", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "115", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "116", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "117", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "118", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "119", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "120", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "121", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "122", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "123", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "124", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "125", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "126", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "127", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "128", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "129", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "130", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "131", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "132", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "133", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "134", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "135", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "136", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "137", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "138", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "139", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "140", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "141", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "142", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "143", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "144", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "145", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "146", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "147", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "148", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "149", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "150", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "151", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "152", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "153", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "154", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "155", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "156", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "157", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "158", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "159", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "160", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "161", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "162", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "163", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "164", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "165", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "166", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "167", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "168", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "169", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "170", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "171", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "172", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "173", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "174", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "175", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "176", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "177", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "178", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "179", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "180", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "181", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "182", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "183", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "184", 3, 5, false, 0));
                list.add(new ImageData(counter++, prefix + "185", 3, 5, false, 0));
                // Closing entry with counter 185.
                list.add(new ImageData(counter, prefix + "186", 3, 5, false, 0));
                break;
            }
            // Fantasy block. The fourth argument is 6, addresses run '002' to '074', and there are
            // 74 entries with counters 0 to 73, none with a description.
            case CATEGORY_6: // Fantasy category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/fantasy/1200x800_";

                 int counter = 0;
                // First entry with the short name and 0.
                list.add(new ImageData(counter++,"fantasy",0,6,false,0));
                list.add(new ImageData(counter++, prefix + "002", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "003", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "004", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "005", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "006", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "007", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "008", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "009", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "010", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "011", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "012", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "013", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "014", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "015", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "016", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "017", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "018", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "019", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "020", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "021", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "022", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "023", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "024", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "025", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "026", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "027", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "028", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "029", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "030", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "031", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "032", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "033", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "034", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "035", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "036", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "037", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "038", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "039", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "040", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "041", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "042", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "043", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "044", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "045", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "046", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "047", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "048", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "049", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "050", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "051", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "052", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "053", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "054", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "055", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "056", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "057", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "058", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "059", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "060", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "061", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "062", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "063", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "064", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "065", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "066", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "067", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "068", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "069", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "070", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "071", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "072", 3, 6, false, 0));
                list.add(new ImageData(counter++, prefix + "073", 3, 6, false, 0));
                // Closing entry with counter 73.
                list.add(new ImageData(counter, prefix + "074", 3, 6, false, 0));
                break;
            }
            // People block. The fourth argument is 7, addresses run '002' to '109', and there are
            // 109 entries with counters 0 to 108, none with a description.
            case CATEGORY_7: // People category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/people/1200x800_";

                 int counter = 0;
                // First entry with the short name and 0.
                list.add(new ImageData(counter++,"people",0,7,false,0));
                list.add(new ImageData(counter++, prefix + "002", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "003", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "004", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "005", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "006", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "007", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "008", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "009", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "010", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "011", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "012", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "013", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "014", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "015", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "016", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "017", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "018", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "019", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "020", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "021", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "022", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "023", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "024", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "025", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "026", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "027", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "028", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "029", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "030", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "031", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "032", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "033", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "034", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "035", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "036", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "037", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "038", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "039", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "040", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "041", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "042", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "043", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "044", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "045", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "046", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "047", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "048", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "049", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "050", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "051", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "052", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "053", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "054", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "055", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "056", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "057", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "058", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "059", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "060", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "061", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "062", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "063", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "064", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "065", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "066", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "067", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "068", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "069", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "070", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "071", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "072", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "073", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "074", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "075", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "076", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "077", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "078", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "079", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "080", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "081", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "082", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "083", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "084", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "085", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "086", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "087", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "088", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "089", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "090", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "091", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "092", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "093", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "094", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "095", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "096", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "097", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "098", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "099", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "100", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "101", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "102", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "103", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "104", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "105", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "106", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "107", 3, 7, false, 0));
                list.add(new ImageData(counter++, prefix + "108", 3, 7, false, 0));
                // Closing entry with counter 108.
                list.add(new ImageData(counter, prefix + "109", 3, 7, false, 0));
                break;
            }
            // Colors block. The fourth argument is 8, addresses run '002' to '089', and there are
            // 89 entries with counters 0 to 88, none with a description.
            case CATEGORY_8: // Colors category
            {
                prefix = "https://www.picture-depot.example/puzzle_photos" + "/colors/1200x800_";

                 int counter = 0;
                // First entry with the short name and 0.
                list.add(new ImageData(counter++,"colors",0,8,false,0));
                list.add(new ImageData(counter++, prefix + "002", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "003", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "004", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "005", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "006", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "007", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "008", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "009", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "010", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "011", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "012", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "013", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "014", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "015", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "016", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "017", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "018", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "019", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "020", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "021", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "022", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "023", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "024", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "025", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "026", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "027", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "028", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "029", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "030", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "031", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "032", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "033", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "034", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "035", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "036", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "037", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "038", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "039", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "040", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "041", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "042", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "043", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "044", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "045", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "046", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "047", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "048", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "049", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "050", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "051", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "052", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "053", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "054", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "055", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "056", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "057", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "058", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "059", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "060", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "061", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "062", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "063", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "064", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "065", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "066", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "067", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "068", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "069", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "070", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "071", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "072", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "073", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "074", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "075", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "076", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "077", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "078", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "079", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "080", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "081", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "082", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "083", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "084", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "085", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "086", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "087", 3, 8, false, 0));
                list.add(new ImageData(counter++, prefix + "088", 3, 8, false, 0));
                // Closing entry with counter 88. Codes outside the eight cases fall past the
                // switch with the list untouched.
                list.add(new ImageData(counter, prefix + "089", 3, 8, false, 0));
                break;
            }
        }
    }

    // They are the listeners of the items of the list
    class ClickListener
    {
        /**
         * Called for a tapped item with the item, its position in the shown list and the tapped
         * view.
         */
        void onClick(ImageData selectedPicture, int positionOfSelectedPicture, View view)
        {
            // if there is a dialog displayed, the click events are ignored
            if(isDialogShowing)
                return;
            // The flag is set before any branch, so further taps are ignored while a dialog opens
            // or a download runs. cancel and dismissListener clear it again. The in-progress
            // branch never clears it because the activity finishes.
            isDialogShowing = true;
            // The tapped item is kept in the outer field because confirm, startPuzzle and the
            // dialogs read it after this method returns. The parameter of the same name shadows
            // the field, hence the qualified name.
            CategoryMenu.this.selectedPicture = selectedPicture;

            // It is a picture in progress, the PuzzleLauncher dialog
            // is not shown so the puzzle is started immediately
            if(categoryNumber == IN_PROGRESS)
            {
                // freeing resources
                findViewById(R.id.background).setBackground(null);
                // This branch skips the launcher and does the same teardown as startPuzzle.
                // unbindService needs rewardedAdsConnection to still be the connection this
                // activity bound, and the field is nulled right after so it is not used again.
                unbindService(rewardedAdsConnection);
                // rewardedAdsService may be null at this point. The service's currentWindow,
                // currentMenu and rewardedAds links are cleared only when it is present, then the
                // local references are dropped.
                if(rewardedAdsService != null) {
                    rewardedAdsService.currentWindow = null;
                    rewardedAdsService.currentMenu = null;
                    rewardedAdsService.rewardedAds = null;
                }
                rewardedAdsService = null;
                rewardedAdsConnection = null;
                rewardedAds = null;
                Intent intent = new Intent(CategoryMenu.this, Puzzle.class);

                // setting up the intent parameters
                intent.putExtra("URL", CategoryMenu.this.selectedPicture.URL);
                // Extras are copied from the selected picture here, before it is nulled further
                // down. This path sends 'in_progress' true and no piece count, orientation or
                // rotation extras. 'category' is the picture's own stored category rather than
                // this screen's code, since the in-progress list mixes categories.
                intent.putExtra("status", CategoryMenu.this.selectedPicture.status);
                intent.putExtra("in_progress", true);
                intent.putExtra("id", CategoryMenu.this.selectedPicture.id);
                intent.putExtra("category", CategoryMenu.this.selectedPicture.category);
                // description is added only when not null, so Puzzle may receive no 'description'
                // extra at all.
                if(CategoryMenu.this.selectedPicture.description != null)
                    intent.putExtra("description", CategoryMenu.this.selectedPicture.description);

                // freeing resources
                CategoryMenu.this.selectedPicture = null;
                // dismissListener is nulled here, but dialogs that already hold it keep their own
                // reference.
                dismissListener = null;
                ((RecyclerView)findViewById(R.id.pictures)).setAdapter(null);
                // The RecyclerView is detached from the adapter before adapter is nulled, so
                // neither the view nor this field keeps the item list reachable.
                adapter = null;
                jukeBox = null;
                adButton = null;
                rewardedAds = null;
                jukeboxListener = null;
                optionsListener = null;
                infoListener = null;
                coinsListener = null;
                adListener = null;
                iconListener = null;
                // The background preference is read before sharedPreferences is nulled on the next
                // line; the order matters, since after that it can no longer be read. It defaults
                // to 1 when never saved. Values 1 to 4 pick splash_layout_1 to splash_layout_4
                // below, and any other value, such as 0 or 6, falls through to splash_layout_5.
                int background = sharedPreferences.getInt("background", 1);
                sharedPreferences = null;

                // it launches the puzzle
                setContentView(background == 1 ? R.layout.splash_layout_1
                        : (background == 2 ? R.layout.splash_layout_2
                        : (background == 3 ? R.layout.splash_layout_3
                        : (background == 4 ? R.layout.splash_layout_4 : R.layout.splash_layout_5))));
                // The splash layout stays on screen while Puzzle starts.
                // overridePendingTransition(0, 0) removes the switch animation, and finish takes
                // this screen off the back stack, so going back from the puzzle does not return
                // here.
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            else
            {
                // This is the adapter position of the tap. confirm keeps it as the index to remove
                // only when the stored list has no entry with the same id.
                CategoryMenu.this.selectedPicturePosition = positionOfSelectedPicture;
                // Status 1, which confirm sets after a download, and any other value besides 2 and
                // 3 reach the default branch and open the launcher.
                switch (selectedPicture.status)
                {
                    // the picture was bought, but it is not downloaded
                    // so it downloads it
                    case 2: {
                        // confirm(null) downloads without charging a coin. Once the picture is
                        // saved it opens the launcher itself, and on failure it shows an alert
                        // instead.
                        confirm(null);
                        break;
                    }

                    // the picture is not bought yet, so it offers to buy it
                    case 3: {
                        // For an unbought item the adapter must pass the row's coin icon as view.
                        // It is cast here and hidden by confirm after a successful purchase, and a
                        // view of another type would throw ClassCastException.
                        selectedPictureMoney = (AppCompatImageView) view;
                        // dialog holds the buyer so cancel can dismiss it. dismissListener is
                        // attached so closing it by any route clears isDialogShowing and the
                        // reference.
                        dialog = new PictureBuyer(CategoryMenu.this);
                        dialog.setOnDismissListener(dismissListener);
                        dialog.show();
                        break;
                    }

                    // the picture is available for play
                    default: {
                        // it shows the puzzle launcher
                        launcher = new PuzzleLauncher(CategoryMenu.this, null);
                        launcher.setOnDismissListener(dismissListener);
                        launcher.show();
                        break;
                    }
                }
            }
        }
    }

    // it downloads the selected picture; when a view is given,
    // the user is buying it with a coin
    public void confirm(View view)
    {
        // the user is buying the picture but has not enough coins
        if(view != null && coins < 1)
        {
            // With a view, this is a purchase. With coins at 0 or below, NoCoinsDialog appears and
            // nothing is downloaded; with 1 or more, the download goes ahead.
            final NoCoinsDialog dialog = new NoCoinsDialog(this);
            // Setting the dialog's activity field to null when it closes drops its reference to
            // this screen.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    // freeing resources
                    dialog.activity = null;
                }
            });
            dialog.show();
            // cancel closes the buyer dialog and clears isDialogShowing before returning, so no
            // request is made.
            cancel(null);
            return;
        }

        // it is already downloading a picture
        if(isLoading)
            return;
        // The flag is set before the asynchronous load starts, and every callback path below
        // resets it. A second call while an image is still loading returns at once without
        // starting another request.
        isLoading = true;

        // it downloads the picture
        Glide.with(this)
                .asBitmap()
                .load(selectedPicture.URL)
                .into(new CustomTarget<Bitmap>(){
                    // Glide delivers this on the main thread. The file writes and list changes
                    // below therefore run on the UI thread, and the flags and fields are touched
                    // without locking.
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // cancel runs first to close the buyer dialog, if one is open, and to
                        // clear isDialogShowing. On the download-only path there is no buyer
                        // dialog, and only the flag changes.
                        cancel(null);

                        // it saves the picture in the device memory
                        String name = selectedPicture.URL.replace("/","-");
                        File file = new File(getFilesDir(), name);
                        try {
                            FileOutputStream fileOutput = new FileOutputStream(file);
                            // The bitmap is saved as JPEG at quality 100 whatever the source
                            // format, and FileOutputStream overwrites any earlier file of the same
                            // name.
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, fileOutput);
                            fileOutput.close();
                            try
                            {
                                // it marks the picture as downloaded, moves it before the
                                // pictures still to be downloaded and saves the list
                                file = new File(getFilesDir(), "category" + categoryNumber);
                                FileInputStream fileInput = new FileInputStream(file);
                                ObjectInputStream objectInputStream = new ObjectInputStream(fileInput);
                                ArrayList<ImageData> list = (ArrayList<ImageData>)objectInputStream.readObject();
                                objectInputStream.close();
                                fileInput.close();
                                // Removes the entry with the tapped picture's id, found by id
                                // because an earlier purchase may have reordered the stored list.
                                for(ImageData imageData : list)
                                    if(imageData.id == selectedPicture.id) {
                                        // If no entry has that id, selectedPicturePosition keeps
                                        // the tapped position from onClick, and that index is
                                        // removed below instead.
                                        selectedPicturePosition = list.indexOf(imageData);
                                        break;
                                    }
                                list.remove(selectedPicturePosition);
                                // Status 1 falls to ClickListener's default branch, so the next
                                // tap on this picture opens the launcher. The change is made on
                                // the in-memory selectedPicture, which is the object then put back
                                // into the list.
                                selectedPicture.status = 1;
                                // The picture goes before the first entry whose status is above 1,
                                // or back to its old index if there is none. Example: statuses
                                // [1,1,3,3,3] with index 3 chosen. Removal leaves [1,1,3,3], the
                                // first status above 1 is at index 2, and insertion gives
                                // [1,1,1,3,3].
                                int positionToAdd = selectedPicturePosition;
                                for(ImageData imageData : list)
                                    if(imageData.status > 1) {
                                        positionToAdd = list.indexOf(imageData);
                                        break;
                                    }
                                // add shifts later entries right. positionToAdd is either an index
                                // in the shortened list or the removed index, and both are at most
                                // its size, so this insert is in range.
                                list.add(positionToAdd, selectedPicture);
                                // The whole file is replaced with the reordered list. The adapter
                                // on screen is not reloaded here; the new order shows the next
                                // time loadList runs.
                                FileOutputStream listFileOutput = new FileOutputStream(file);
                                ObjectOutputStream objectOutput = new ObjectOutputStream(listFileOutput);
                                objectOutput.writeObject(list);
                                objectOutput.close();
                                listFileOutput.close();
                            }
                            catch (Exception e)
                            {
                                // when buying, it stops here with the download failed message and
                                // no coin taken; otherwise it goes on and shows the puzzle launcher
                                if(view != null) {
                                    // In the buying case the JPEG written above stays on disk,
                                    // while the list keeps the old status and no coin is taken.
                                    new AlertDialog(CategoryMenu.this, getString(R.string.download_failed)).show();
                                    isLoading = false;
                                    return;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Reached when the JPEG cannot be written. The list is not changed, no
                            // coin is taken, and no launcher opens.
                            AlertDialog alertDialog = new AlertDialog(CategoryMenu.this,
                                    getString(R.string.download_failed));
                            alertDialog.show();
                            isLoading = false;
                            return;
                        }

                        // it shows the puzzle launcher
                        if(view == null) {
                            // Download-only path. The launcher opens on the saved picture, no coin
                            // is charged, and selectedPictureMoney is not used.
                            launcher = new PuzzleLauncher(CategoryMenu.this, null);
                            launcher.setOnDismissListener(dismissListener);
                            launcher.show();
                            isLoading = false;
                            return;
                        }

                        // it removes one coin and goes back to the picture list
                        selectedPictureMoney.setVisibility(View.INVISIBLE);
                        selectedPictureMoney = null;
                        addCoins(-1);
                        isLoading = false;
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Network or decode failure. No file or list changes, no coin is taken,
                        // and a buyer dialog, if open, stays open because cancel is not called
                        // here.
                        AlertDialog alertDialog = new AlertDialog(CategoryMenu.this,
                                getString(R.string.download_failed));
                        alertDialog.show();
                        isLoading = false;
                    }

                    // Glide calls this when the target is cleared, for example when the
                    // activity-bound request is cancelled. isLoading is reset so that a later
                    // confirm is not blocked.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // It is needed to override that method
                        isLoading = false;
                    }
                });
    }

    // it hides the dialog
    public void cancel(View view)
    {
        // Callers in this class pass null. The flag is cleared even when no buyer dialog exists,
        // as on the download-only path, so taps are accepted again.
        isDialogShowing = false;
        // dialog is nulled after dismiss so a later cancel does not dismiss it a second time;
        // dismissListener also nulls it when the dismiss callback arrives.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // it resets the state when a dialog or the puzzle launcher is dismissed
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        // Runs for whichever of the buyer dialog or the launcher was dismissed, and resets both
        // references. The launcher's own listeners are cleared too, so the closed dialog no longer
        // points back into this activity.
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
            isDialogShowing = false;
            dialog = null;
            if(launcher != null) {
                launcher.setOnDismissListener(null);
                launcher.listener = null;
                launcher = null;
            }
        }
    };

    // launch the puzzle when the user chooses the number of pieces
    public void startPuzzle(View view)
    {
        // The background drawable and the list adapter are dropped first so their views and images
        // can be reclaimed before Puzzle loads. The ad service teardown below repeats the
        // in-progress branch of onClick.
        findViewById(R.id.background).setBackground(null);

        RecyclerView listView = findViewById(R.id.pictures);
        listView.setAdapter(null);
        adapter = null;
        ((ViewGroup)findViewById(R.id.background)).removeAllViews();
        // The launcher is still showing here. Its layout is emptied before the launcher is
        // dismissed further down.
        launcher.findViewById(R.id.layout).setBackground(null);
        ((ViewGroup)launcher.findViewById(R.id.layout)).removeAllViews();
        // As in onClick, unbindService needs the connection to still be the bound one, and the
        // service's links back to this screen are cleared only when the service is not null.
        unbindService(rewardedAdsConnection);
        if(rewardedAdsService != null) {
            rewardedAdsService.currentWindow = null;
            rewardedAdsService.currentMenu = null;
            rewardedAdsService.rewardedAds = null;
        }
        rewardedAdsService = null;
        rewardedAdsConnection = null;
        rewardedAds = null;
        // The tapped button's tag holds the piece count as text; a tag of '48', for example, gives
        // 48. A tag that is not an integer string throws NumberFormatException, and a tag that is
        // not a String throws ClassCastException.
        int numberOfPieces = Integer.parseInt((String)view.getTag());
        Intent intent = new Intent(this, Puzzle.class);
        // 'vertical' carries the picture's own orientation, while 'rotated' is true when the
        // launcher's vertical setting is off. These and 'rotation' are read from the launcher
        // before it is released below.
        intent.putExtra("vertical", selectedPicture.orientation);
        intent.putExtra("rotated", !launcher.vertical);
        intent.putExtra("rotation",launcher.canRotate);
        intent.putExtra("number_of_pieces", numberOfPieces);
        intent.putExtra("URL", selectedPicture.URL);
        intent.putExtra("status", selectedPicture.status);
        intent.putExtra("id", selectedPicture.id);
        // 'in_progress' false together with a piece count sets up a new game. The in-progress
        // branch of onClick sends true and no count.
        intent.putExtra("in_progress", false);
        // 'category' is this screen's code here, while the in-progress branch sends the picture's
        // own stored category.
        intent.putExtra("category", categoryNumber);
        if(selectedPicture.description != null)
            intent.putExtra("description", selectedPicture.description);
        // dismiss runs only after every launcher field has been read. The references are then
        // dropped so nothing here keeps the dialog.
        launcher.dismiss();
        launcher.listener = null;
        launcher = null;
        dismissListener = null;
        selectedPicture = null;
        jukeBox = null;
        adButton = null;
        rewardedAds = null;
        jukeboxListener = null;
        optionsListener = null;
        infoListener = null;
        coinsListener = null;
        adListener = null;
        iconListener = null;
        // Same background choice as in onClick: read with a default of 1 before sharedPreferences
        // is cleared. Values outside 1 to 4 pick splash_layout_5.
        int background = sharedPreferences.getInt("background", 1);
        sharedPreferences = null;
        setContentView(background == 1 ? R.layout.splash_layout_1
                : (background == 2 ? R.layout.splash_layout_2
                : (background == 3 ? R.layout.splash_layout_3
                : (background == 4 ? R.layout.splash_layout_4 : R.layout.splash_layout_5))));
        // Puzzle starts with no transition animation, and finish leaves no CategoryMenu on the
        // back stack.
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    // returns to the root menu
    public void close(View view)
    {
        // it dims the pressed button and shows the loading layout
        view.setAlpha(0.5f);
        // view must not be null; onCreate passes the title view. The selection is dropped and the
        // list detached before the layout is replaced, so the old views no longer hold the
        // adapter.
        selectedPicture = null;
        ((RecyclerView)findViewById(R.id.pictures)).setAdapter(null);
        // The loading layout is filled in below with the dimmed back button, the jukebox icon, the
        // coin box width, the background, the coin count and the ad button's visibility, then the
        // root menu is started.
        setContentView(R.layout.loading_menu);
        findViewById(R.id.back).setAlpha(0.5f);
        // Music defaults to on. The jukebox icon switches to the no-note drawable only when the
        // preference is false.
        if(!sharedPreferences.getBoolean("music", true))
            ((ImageView)findViewById(R.id.jukebox)).setImageDrawable(getResources().getDrawable(R.drawable.no_note));
        // -1 means no width has been saved. Otherwise the coin box takes the saved width; a saved
        // 240, for example, sets params.width to 240. The cast requires the coin box's parent in
        // loading_menu to be a LinearLayout.
        int coinWidth = sharedPreferences.getInt("coin_width", -1);
        if(coinWidth != -1)
        {
            RelativeLayout coinsLayout = findViewById(R.id.coins_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)coinsLayout.getLayoutParams();
            params.width = coinWidth;
            coinsLayout.setLayoutParams(params);
        }
        Resources resources = getResources();
        // Values 1 to 5 map to background1 to background5. Any other value sets no background on
        // this layout, and the default is 1 when nothing is saved.
        int background = sharedPreferences.getInt("background", 1);
        switch(background)
        {
            case 1:
            {
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background1));
                break;
            }
            case 2:
            {
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background2));
                break;
            }
            case 3:
            {
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background3));
                break;
            }
            case 4:
            {
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background4));
                break;
            }
            case 5:
            {
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background5));
                break;
            }
        }
        ((TextView)findViewById(R.id.coins)).setText(coins + " ");
        // The ad button's current visibility is copied, so adButton must still be non-null when
        // close runs.
        findViewById(R.id.ad).setVisibility(adButton.getVisibility());

        // it launches the root menu
        startActivity(new Intent(this, MainMenu.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * super.onDestroy runs first. adapter is the only field this method clears.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // it frees the resources
        adapter = null;
    }

    // it is the listener used to respond to the deletion of a picture
    class DeletePictureListener
    {
        /**
         * Removes a picture from the user or in-progress list and refreshes the list on screen. It
         * then deletes the picture's files and, for an in-progress copy of a stored picture, sets
         * that picture back to STORED in its source list. All steps share one try, so the first
         * failure skips the rest, and file writes already made stay in place.
         */
        void deleteImage(ImageData imageData)
        {
            // The user code reads 'user_pictures'; every other code reads 'puzzle_in_progress'. In
            // this class only the in-progress screen attaches this listener.
            try
            {
                // it removes the item from the list
                File file = new File(getFilesDir(),
                        categoryNumber == USER ? "user_pictures" : "puzzle_in_progress");
                FileInputStream fileInput = new FileInputStream(file);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInput);
                ArrayList<ImageData> list = (ArrayList<ImageData>)objectInputStream.readObject();
                objectInputStream.close();
                fileInput.close();
                // Entries are matched by address, not id, and only the first match is removed. The
                // break right after remove keeps the for-each loop from throwing
                // ConcurrentModificationException.
                for(ImageData storedPicture : list)
                    if(storedPicture.URL.equals(imageData.URL)) {
                        list.remove(storedPicture);
                        break;
                    }
                FileOutputStream fileOutput = new FileOutputStream(file);
                ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
                objectOutput.writeObject(list);
                objectOutput.close();
                fileOutput.close();
                // loadList rereads the file just written and gives the new list to the existing
                // adapter, so the row disappears before the files below are touched.
                loadList();

                // it removes the connected pictures too
                if(categoryNumber == USER && imageData.status != STORED_IN_PROGRESS ||
                        imageData.status == RANDOM)
                    (new File(getFilesDir(), imageData.URL)).delete();
                // The file deletion above groups as (user code and status other than
                // STORED_IN_PROGRESS) or status RANDOM, since && binds tighter than ||. It deletes
                // the file named by the raw address, without the '/' to '-' rewrite used below.
                // From here on, only the in-progress screen continues.
                if(categoryNumber != IN_PROGRESS)
                    return;
                // Same name rule as confirm's JPEG, with every '/' turned into '-'. The file
                // removed here is the one named that way with 'info' appended; File.delete reports
                // a missing file by returning false, which is ignored.
                String name = imageData.URL.replace("/","-");
                file = new File(getFilesDir(), name + "info");
                file.delete();
                // Only entries marked STORED_IN_PROGRESS send a status change back to their source
                // list; other in-progress entries are done at this point.
                if(imageData.status == STORED_IN_PROGRESS)
                {
                    // it changes the picture status, so the user can play again the deleted picture
                    int category = imageData.category;
                    // The source file comes from the entry's own category: category 5 gives
                    // 'category5', and the user code gives 'user_pictures'.
                    file = new File(getFilesDir(),
                            category == USER ? "user_pictures" : "category" + category);
                    fileInput = new FileInputStream(file);
                    objectInputStream = new ObjectInputStream(fileInput);
                    ArrayList<ImageData> sourceList = (ArrayList<ImageData>)objectInputStream.readObject();
                    objectInputStream.close();
                    fileInput.close();
                    // Matched by id, unlike the removal above, which matched by address. Only the
                    // first entry with that id is set back to STORED.
                    for(ImageData storedPicture : sourceList)
                        if(storedPicture.id == imageData.id) {
                            storedPicture.status = STORED;
                            break;
                        }
                    // The whole source list is rewritten. The source screen shows the change the
                    // next time its loadList reads this file.
                    fileOutput = new FileOutputStream(file);
                    objectOutput = new ObjectOutputStream(fileOutput);
                    objectOutput.writeObject(sourceList);
                    objectOutput.close();
                    fileOutput.close();
                }
            }
            catch (Exception e)
            {}
        }
    }
}
