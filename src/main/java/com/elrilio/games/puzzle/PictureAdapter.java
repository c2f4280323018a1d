/*
 * Shows a list of puzzle pictures in a RecyclerView, using one of three row layouts picked by each
 * picture's status and orientation. Rows get their image from a bundled drawable, a remote URL or
 * a file in app storage, all by way of Glide except the bundled ones. For Glide-loaded rows a
 * RequestListener waits until the bitmap is ready, then marks the row clickable and reveals the
 * money icon, delete button and score star together. Clicks and delete taps go to two listeners
 * that the owner must assign before the user can interact. setCategory changes which extras a row
 * shows.
 */
package com.elrilio.games.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;

public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder>
{
    /**
     * Called from ViewHolder.onClick with no null check, so it must be assigned before any loaded
     * row can be tapped.
     */
    CategoryMenu.ClickListener listener;
    /**
     * Called by every delete button this adapter wires up; it must be set before one is tapped.
     */
    CategoryMenu.DeletePictureListener deletePictureListener;
    private ArrayList<ImageData> images;
    /**
     * Compared against MainMenu.USER and MainMenu.IN_PROGRESS to decide whether rows offer delete
     * and whether they show a score.
     */
    private int category;

    PictureAdapter(ArrayList<ImageData> images)
    {
        this.images = images;
    }

    /**
     * Only swaps the list reference; the adapter is not notified here.
     */
    void initialize(ArrayList<ImageData> images)
    {
        this.images = images;
    }

    void setCategory(int category)
    {
        this.category = category;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType comes from getItemViewType, so the cases here must stay in step with its return
        // values 0, 1 and 2.
        int rowId = -1;
        switch(viewType)
        {
            case 0:
                rowId = R.layout.picture_row; break;
            case 1:
                rowId = R.layout.picture_vertical_row; break;
            case 2:
                rowId = R.layout.unknown_picture_row; break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(rowId, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        final ImageData image = images.get(position);

        // Every row layout's root is cast to RelativeLayout, so all three layouts must keep that
        // root type.
        RelativeLayout layout = (RelativeLayout) holder.itemView;
        final ImageView score = layout.findViewById(R.id.score);
        // Score and money views may be absent in a layout, so both are null-checked before a
        // recycled row is reset.
        if (score != null)
            score.setImageDrawable(null);
        final ImageView money = layout.findViewById(R.id.money);
        if (money != null)
            money.setVisibility(View.INVISIBLE);
        // Nor is a row clickable before its own picture is shown.
        holder.isLoaded = false;

        // Copied into the holder so its click handler can tell status-3 rows apart without reading
        // the list again.
        holder.status = image.status;

        //If the picture is protected, we don't want to load any picture
        if (image.status == MainMenu.RANDOM)
        {
            // Rows of this kind get only a delete button and are clickable at once, because no
            // picture load is waited on.
            ImageView delete = layout.findViewById(R.id.delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    deletePictureListener.deleteImage(image);
                }
            });
            holder.isLoaded = true;
            return;
        }
        /**This is what we do after the picture has loaded from Glide. It is done this way because loading the
         * picture can take variable times depending on where the picture comes from. This method makes sure
         * that the image doesn't appear before the money-character or a possible score.
         */
        RequestListener loadListener = null;
        // Status 0 rows use bundled drawables that are set synchronously, so only Glide-loaded
        // rows need this callback; loadListener stays null for them.
        if (image.status != 0)
        {
            loadListener = new RequestListener()
            {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource)
                {
                    // Returning false lets Glide go on with its own failure handling; isLoaded
                    // stays false, so the row stays unclickable.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource)
                {
                    // Set only once the bitmap is ready, which is what makes ViewHolder.onClick
                    // accept taps on this row.
                    holder.isLoaded = true;
                    if (image.status == 3)
                        money.setVisibility(View.VISIBLE);
                    /**The delete-button is shown only if the individual has chosen to have a category with all
                     * user-chosen pictures, or if this is one of the user-chosen pictures
                     */
                    if (category == MainMenu.USER || category == MainMenu.IN_PROGRESS)
                    {
                        ImageView delete = layout.findViewById(R.id.delete);
                        delete.setVisibility(View.VISIBLE);
                        delete.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                deletePictureListener.deleteImage(image);
                            }
                        });
                    }
                    //A score is never shown if you have selected the overview category with all chosen pictures
                    if (category != MainMenu.IN_PROGRESS)
                        if (setScore(score, image.bestResult))
                            score.setVisibility(View.VISIBLE);

                    // Returning false lets Glide still put the resource into the target view
                    // itself.
                    return false;
                }
            };
        }

        // Here we use some image loading library to load the picture.
        Activity activity = (Activity) layout.getContext();
        // Picks the same orientation that getItemViewType used, so a vertical row gets the
        // vertical placeholder.
        int placeholderId = !image.orientation ? R.drawable.placeholder : R.drawable.placeholder_vertical;
        switch (image.status)
        {
            case 0:
                // A load the holder started for an earlier row must not land on this one.
                Glide.with(activity).clear(holder.picture);
                // Status 0 treats image.URL as a category keyword and maps it to a bundled
                // drawable, with no network or file load.
                switch (image.URL)
                {
                    case "animal":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.animal));
                        break;
                    case "colors":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.colors));
                        break;
                    case "city":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.city));
                        break;
                    case "people":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.people));
                        break;
                    case "nature":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.nature));
                        break;
                    case "fantasy":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.fantasy));
                        break;
                    case "monument":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.monument));
                        break;
                    case "landscape":
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.landscape));
                        break;
                    default:
                        holder.picture.setImageDrawable(activity.getResources().getDrawable(0));
                        break;
                }
                // A bundled drawable is already in place, so the row is clickable right away.
                holder.isLoaded = true;
                // In the in-progress category a row offers delete instead of a score.
                if (category == MainMenu.IN_PROGRESS)
                {
                    ImageView delete = layout.findViewById(R.id.delete);
                    delete.setVisibility(View.VISIBLE);
                    delete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            deletePictureListener.deleteImage(image);
                        }
                    });
                }
                else if (setScore(score, image.bestResult))
                    score.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                // Status 2 and 3 rows load image.URL itself through Glide; the listener reveals
                // the extras when the load succeeds.
                Glide.with(activity).load(image.URL).placeholder(placeholderId).listener(loadListener).into(holder.picture);
                break;
            case MainMenu.STORED:
            case MainMenu.STORED_IN_PROGRESS:
                // Stored pictures live in the app's files directory under the URL with each slash
                // turned into a dash, e.g. "a/b.jpg" becomes "a-b.jpg".
                File fileImage = new File(activity.getFilesDir(), image.URL.replace("/", "-"));
                Glide.with(activity).load(fileImage).placeholder(placeholderId).listener(loadListener).into(holder.picture);
        }

    }

    /**
     * Returns true when a star drawable was assigned, and the caller makes the view visible only
     * then. A null view or a bestResult of 0 clears the star and returns false. Each of the other
     * listed results maps to one star resource.
     */
    private boolean setScore(ImageView scoreView, int bestResult)
    {
        if (scoreView == null)
            return false;
        // Stays 0 for any bestResult that no case matches.
        int id = 0;
        switch (bestResult)
        {
            case 0:
                scoreView.setImageDrawable(null);
                return false;
            case MainMenu.SIMPLE_24:
                id = R.drawable.star24;
                break;
            case MainMenu.ROTATION_24:
                id = R.drawable.star24_rotated;
                break;
            case MainMenu.SIMPLE_54:
                id = R.drawable.star54;
                break;
            case MainMenu.ROTATION_54:
                id = R.drawable.star54_rotated;
                break;
            case MainMenu.SIMPLE_96:
                id = R.drawable.star96;
                break;
            case MainMenu.ROTATION_96:
                id = R.drawable.star96_rotated;
                break;
            case MainMenu.SIMPLE_150:
                id = R.drawable.star150;
                break;
            case MainMenu.ROTATION_150:
                id = R.drawable.star150_rotated;
                break;
            case MainMenu.SIMPLE_216:
                id = R.drawable.star216;
                break;
            case MainMenu.ROTATION_216:
                id = R.drawable.star216_rotated;
                break;
            case MainMenu.SIMPLE_294:
                id = R.drawable.star294;
                break;
            case MainMenu.ROTATION_294:
                id = R.drawable.star294_rotated;
                break;
            case MainMenu.SIMPLE_384:
                id = R.drawable.star384;
                break;
            case MainMenu.ROTATION_384:
                id = R.drawable.star384_rotated;
                break;
            case MainMenu.SIMPLE_486:
                id = R.drawable.star486;
                break;
            case MainMenu.ROTATION_486:
                id = R.drawable.star486_rotated;
                break;
            case MainMenu.SIMPLE_600:
                id = R.drawable.star600;
                break;
            case MainMenu.ROTATION_600:
                id = R.drawable.star600_rotated;
                break;
        }

        // If the drawable can't be loaded, go back to the main menu
        try
        {
            scoreView.setImageDrawable(scoreView.getContext().getResources().getDrawable(id));
        }
        catch (Throwable e)
        {
            Context context = scoreView.getContext();
            // Unwraps one level of ContextWrapper when the view's context is not the Activity
            // itself.
            Activity activity = context instanceof Activity ? (Activity) context : (Activity) ((ContextWrapper) context).getBaseContext();
            activity.startActivity(new Intent(activity, MainMenu.class));
            // Passing 0 and 0 turns off the transition animation, so the swap to the main menu is
            // instant.
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
        // Also reached after the catch block has restarted the main menu.
        return true;
    }

    // total number of rows
    @Override
    public int getItemCount()
    {
        return images.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Clicks are registered on the picture view, not on the whole row.
         */
        AppCompatImageView picture;
        /**
         * Set in onBindViewHolder; 3 makes a click also pass the row's money view.
         */
        int status;
        /**
         * Cleared at the start of each bind and set when the row's image (or, for RANDOM rows, the
         * row itself) is ready.
         */
        boolean isLoaded;

        ViewHolder(View itemView)
        {
            super(itemView);
            picture = itemView.findViewById(R.id.picture);
            picture.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            //You can't click on the picture if it hasn't been loaded yet
            if (!isLoaded)
                return;
            // Taken at click time rather than at bind time, so the list entry passed on matches
            // the row's current adapter position.
            int position = getAdapterPosition();
            if (status == 3)
                listener.onClick(images.get(position), position, itemView.findViewById(R.id.money));
            else
                listener.onClick(images.get(position), position, null);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // RANDOM pictures get type 2 whatever their orientation; otherwise orientation true gives
        // 1 (vertical row) and false gives 0.
        ImageData image = images.get(position);
        if (image.status == MainMenu.RANDOM)
            return 2;
        return image.orientation ? 1 : 0;
    }

}
