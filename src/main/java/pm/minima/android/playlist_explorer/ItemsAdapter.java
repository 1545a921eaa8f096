/*
 * Fills the explorer list with the songs of the open playlist, drawing each row's cover, title,
 * artist and duration. A beat view animates on the current song's row. A tap turns the open
 * playlist into the current one and starts playback through the music service, while a long press
 * opens a bottom menu to show details or queue the song. getCharacterForElement and
 * getYearForElement give the scrollbar indicator a label for each row that follows the sort field
 * in Main.PREFS, and getFilter refills mValues in place from a text search.
 */
package pm.minima.android.playlist_explorer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Main;
import pm.minima.android.bottom_menu.BottomDialog;
import pm.minima.android.music.CurrentMusic;
import pm.minima.android.music.CurrentPlaylist;
import pm.minima.android.music.MoreInformations;
import pm.minima.android.music.OpenPlaylist;
import pm.minima.android.scrollbar.IndicatorAdapter;
import pm.minima.android.soundanimation.BeatView;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> implements IndicatorAdapter
{
    private Context context;
    private List<Items> mValues;

    /**
     * Set inside each tap just before play is called; no other method reads it.
     */
    private boolean playNewSong;

    /**
     * Shared by every instance; holds the Main.musicPlaying value from before the last tap.
     */
    public static int lastSelectedPosition = -1;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public View mView = null;
        public ImageView mCoverView = null;
        public BeatView mHoverView = null;
        public TextView mTitleView = null;
        public TextView mArtistView = null;
        public TextView mDurationView = null;

        public Items mItem;

        public ViewHolder(View view)
        {
            super(view);

            mView = view;
            mCoverView = (ImageView) view.findViewById(R.id.items_cover);
            mHoverView = (BeatView) view.findViewById(R.id.items_hover);
            mTitleView = (TextView) view.findViewById(R.id.items_title);
            mArtistView = (TextView) view.findViewById(R.id.items_artist);
            mDurationView = (TextView) view.findViewById(R.id.items_duration);
        }
    }

    /**
     * Picks the first letter of the field the list is sorted by, with title used for any key other
     * than artist. Digits, '+' and '-' all fall under '#', as does any failure such as an empty or
     * null field: "2Pac" and "" both give '#'.
     */
    @Override
    public Character getCharacterForElement(int element)
    {
        Character Char;

        try
        {
            if(Main.PREFS.getItemsSortBy().equals("title"))
            {
                Char = mValues.get(element).getTitle().charAt(0);
            }
            else if(Main.PREFS.getItemsSortBy().equals("artist"))
            {
                Char = mValues.get(element).getArtist().charAt(0);
            }
            else
            {
                Char = mValues.get(element).getTitle().charAt(0);
            }

            if(Character.isDigit(Char) || Char == '+' || Char == '-')
            {
                Char = '#';
            }
        }
        catch(Exception e)
        {
            Char = '#';
        }

        return Char;
    }

    /**
     * Only the date sort yields a real year: the stored seconds become milliseconds and are read
     * through Calendar in the device's default time zone, so a date of 0 gives 1970 or 1969
     * depending on the zone. Every other sort key returns the same constant for all rows.
     */
    @Override
    public long getYearForElement(int element)
    {
        long Year;

        if(Main.PREFS.getItemsSortBy().equals("date_modified"))
        {
            Date date = new Date(mValues.get(element).getDate() * 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Year = cal.get(Calendar.YEAR);
        }
        else
        {
            Year = 2016;
        }

        return Year;
    }

    public ItemsAdapter(Context context, List<Items> items)
    {
        this.context = context;
        this.mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item_explorer, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        holder.mItem = mValues.get(holder.getAdapterPosition());

        // The beat view is used only when this row's song is the current song and the open
        // playlist is also the current playlist, so the same song seen in another playlist stays
        // plain. It is made visible only once Main.firstMusicAsBeenLaunch is set.
        if(holder.mItem.getID() == CurrentMusic.getID() &&
                OpenPlaylist.getID() == CurrentPlaylist.getPlaylistID())
        {
            if(((Main)context).isPlaying())
            {
                holder.mHoverView.resume(true);
            }
            else
            {
                holder.mHoverView.pause();
            }

            if (Main.firstMusicAsBeenLaunch)
            {
                holder.mHoverView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Holders are recycled, so an animation left over from a previously bound row must be
            // stopped and hidden here.
            holder.mHoverView.stop(true);
            holder.mHoverView.setVisibility(View.GONE);
        }

        // Picasso loads the cover by its id, shows the placeholder until it arrives, scales it to
        // 128 by 128 and then rounds the corners, doing this work off the main thread.
        Picasso.with(context)
                .load(Main.getAlbumCoverUri(holder.mItem.getCover()))
                .placeholder(R.drawable.xml_cover)
                .resize(128, 128)
                .transform(new CoverViewTransform())
                .into(holder.mCoverView);

        holder.mTitleView.setText(holder.mItem.getTitle());
        holder.mArtistView.setText(holder.mItem.getArtist());
        holder.mDurationView.setText(DateUtils.formatElapsedTime(holder.mItem.getDuration()));

        holder.mView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lastSelectedPosition = Main.musicPlaying;
                Main.musicPlaying = holder.getAdapterPosition();

                // True when the tapped song differs from the current one or comes from a different
                // playlist, so tapping the current song inside its own playlist passes false. The
                // tapped song's id is read from the shared Items.ItemsList at the tapped position.
                playNewSong = CurrentMusic.getID() != Items.ItemsList.get(holder.getAdapterPosition()).getID() ||
                        CurrentPlaylist.getPlaylistID() != OpenPlaylist.getID();

                // A tap replaces the current playlist with the open one, once the check above has
                // compared the two.
                CurrentPlaylist.newPlaylist(OpenPlaylist.getID(), OpenPlaylist.getTheName());

                ((Main)context).getServiceMusic().play(context, playNewSong);
            }
        });

        // Returning true consumes the long press, so the click listener does not also fire and
        // start playback.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                BottomDialog dialog = new BottomDialog(context);

                dialog.title(holder.mItem.getTitle());
                dialog.canceledOnTouchOutside(true);
                dialog.cancelable(true);

                // Each menu choice is handled by its id; both queue options rename the current
                // playlist to the temporary name before adding the song.
                dialog.inflateMenu(R.menu.menu_bottom_explorer);
                dialog.setOnItemSelectedListener(new BottomDialog.OnItemSelectedListener()
                {
                    @Override
                    public boolean onItemSelected(int id)
                    {
                        switch (id)
                        {
                            case R.id.current_song_details:
                                MoreInformations Window = new MoreInformations();
                                Window.show(context,
                                        holder.mItem.getCover(),
                                        holder.mItem.getFilename(),
                                        holder.mItem.getTitle(),
                                        holder.mItem.getArtist(),
                                        holder.mItem.getAlbum(),
                                        holder.mItem.getDuration(),
                                        holder.mItem.getDate());

                            break;

                            case R.id.current_playlist_add_end:
                                CurrentPlaylist.setPlaylistName(context.getString(R.string.playlist_temp), false);
                                CurrentPlaylist.addSong(holder.mItem.getID(),
                                        holder.mItem.getCover(),
                                        holder.mItem.getDuration(),
                                        holder.mItem.getDate(),
                                        holder.mItem.getFilename(),
                                        holder.mItem.getTitle(),
                                        holder.mItem.getArtist(),
                                        holder.mItem.getAlbum());
                            break;

                            case R.id.current_playlist_add_next:
                                CurrentPlaylist.setPlaylistName(context.getString(R.string.playlist_temp), false);
                                CurrentPlaylist.addToNext(holder.mItem.getID(),
                                        holder.mItem.getCover(),
                                        holder.mItem.getDuration(),
                                        holder.mItem.getDate(),
                                        holder.mItem.getFilename(),
                                        holder.mItem.getTitle(),
                                        holder.mItem.getArtist(),
                                        holder.mItem.getAlbum());
                            break;

                            default:
                                break;
                        }

                        // Every choice, including unknown ids, is reported as handled.
                        return true;
                    }
                });

                dialog.show();

                return true;
            }
        });
    }

    /**
     * Calls loadMusics through a new Main instance with the application context of Main.mActivity
     * in both cases. For non-empty text it then keeps only songs whose album, artist or title
     * contains the text, ignoring case: "rock" and "Rock" both match an album named "Classic
     * Rock".
     */
    public void getFilter(String text)
    {
        Main main = new Main();

        if(text.isEmpty())
        {
            main.loadMusics(Main.mActivity.getApplicationContext());
        }
        else
        {
            main.loadMusics(Main.mActivity.getApplicationContext());

            // Matches are gathered in a separate list because mValues is cleared and refilled
            // afterwards; changing it inside the for-each loop would break the iteration, and
            // refilling the same list object keeps the adapter's reference valid.
            List<Items> result = new ArrayList<>();
            text = text.toLowerCase();

            for(Items item: mValues)
            {
                if(item.getAlbum().toLowerCase().contains(text) ||
                        item.getArtist().toLowerCase().contains(text) ||
                        item.getTitle().toLowerCase().contains(text))
                {
                    result.add(item);
                }
            }

            mValues.clear();
            mValues.addAll(result);
            main.refreshTextMusic(Main.mActivity.getApplicationContext(), false, true);
        }

        // Both branches end by rebinding every row, since the list contents may have changed
        // completely.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }
}
