/*
 * Shows Cards as RecyclerView tiles with a cover, a name and a song count, and handles taps on
 * each tile. Tapping a tile, or choosing open in its popup menu, hands the album to
 * Main.loadMusicsFromAlbum. Play rebuilds CurrentPlaylist from the media store and starts the
 * music service. Add appends the album's songs to the current playlist. The handlers read the card
 * from the static Cards.CardsList at the holder's adapter position, not from mValues, so both
 * lists need the same order for a tap to reach the card it shows. The static lastPosition limits
 * the entrance animation to positions beyond the furthest one already shown.
 */
package pm.minima.android.playlist_cards;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import pm.minima.android.R;
import pm.minima.android.application.Main;
import pm.minima.android.application.Preferences;
import pm.minima.android.music.CurrentPlaylist;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {
    /**
     * Starts at -1 so position 0 animates the first time it appears. It is static, so it carries
     * over to new instances until something resets it.
     */
    public static int lastPosition = -1;
    private List<Cards> mValues;
    private Context context;

    public CardsAdapter(Context context, List<Cards> items) {
        this.context = context;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_item_cards, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CardsAdapter.ViewHolder holder, final int position) {

        // The bound card is kept on the holder because the play and add handlers later compare
        // songs against holder.mItem's id and name.
        holder.mItem = mValues.get(holder.getAdapterPosition());

        // Alpha is reset because a reused holder may carry a changed value.
        holder.mCoverView.setAlpha(1F);
        // 123456789 is the ID of the card grouping unknown/other albums
        if (holder.mItem.getID() == 123456789L) {
            holder.mCoverView.setImageResource(R.drawable.cover_art_others);

        } else {
            // Picasso loads the cover in the background, scaled to 256 by 256, and shows
            // album_cover until the load finishes.
            Picasso
                    .with(context.getApplicationContext())
                    .load(Main.getAlbumCoverUri(holder.mItem.getID()))
                    .placeholder(R.drawable.album_cover)
                    .resize(256, 256)
                    .into(holder.mCoverView);
        }

        holder.mNameView.setText(holder.mItem.getName());

        long songNumber = holder.mItem.getNumberOfSongs();
        // A count of 0 or 1 uses the items_number string and 2 or more uses items_numbers, with
        // the count passed as the format argument. For example, 1 uses items_number and 5 uses
        // items_numbers.
        if (songNumber < 2) {
            holder.mNumberView.setText(context.getString(R.string.items_number, songNumber));

        } else {
            holder.mNumberView.setText(context.getString(R.string.items_numbers, songNumber));
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibration happens only when the UI vibration setting is on.
                if (Main.PREFS.getSettingsUIVibration())
                    Main.Vibration.vibrate(5);

                holder.mView.startAnimation(Main.ButtonAnimationGrowUp);
                ((Main) context).loadMusicsFromAlbum(Cards.CardsList.get(holder.getAdapterPosition()).getID()
                        , Cards.CardsList.get(holder.getAdapterPosition()).getName()
                        , context);
            }
        });

        holder.mMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the tile's more button.
                PopupMenu popup = new PopupMenu(holder.mMoreView.getContext(), holder.mMoreView);
                popup.getMenuInflater().inflate(R.menu.menu_cards, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu choices are told apart by comparing the item title with string
                        // resources, so titles in menu_cards must match playlist_open,
                        // playlist_play and playlist_current_add exactly.
                        if (item.getTitle().equals(context.getString(R.string.playlist_open))) {
                            ((Main) context).loadMusicsFromAlbum(Cards.CardsList.get(holder.getAdapterPosition()).getID()
                                    , Cards.CardsList.get(holder.getAdapterPosition()).getName()
                                    , context);

                        } else if (item.getTitle().equals(context.getString(R.string.playlist_play))) {
                            // If this card is already the current playlist, the handler returns
                            // before clearing anything, so playback is not restarted.
                            if (Cards.CardsList.get(holder.getAdapterPosition()).getID() == CurrentPlaylist.getPlaylistID())
                                return true;

                            CurrentPlaylist.clearPlaylist();
                            Preferences PREFS = new Preferences(context);

                            // The query has no selection, so every media row is returned and the
                            // album filtering happens in the loop below.
                            Cursor MusicCursor = context.getContentResolver().query(Main.MediaURI, null, null, null, null);

                            if (MusicCursor != null) {
                                MusicCursor.move(0);

                                while (MusicCursor.moveToNext()) {

                                    // Runs for every row and sets the same temporary name each
                                    // time.
                                    CurrentPlaylist.setPlaylistName(context.getString(R.string.playlist_temp), false);

                                    long mFileDuration = MusicCursor.getLong(MusicCursor.getColumnIndex("duration"));

                                    // The exclude setting is multiplied by 1000 to compare with
                                    // the duration column. For example, a setting of 30 gives
                                    // 30000, so a track of 25000 is skipped and one of 31000 is
                                    // kept.
                                    if (mFileDuration > (PREFS.getSettingsPlayerExcludeMusic() * 1000)) {
                                        long mID = MusicCursor.getLong(MusicCursor.getColumnIndex("_id"));
                                        long mAlbumID = MusicCursor.getLong(MusicCursor.getColumnIndex("album_id"));
                                        long mFileLastModified = MusicCursor.getLong(MusicCursor.getColumnIndex("date_modified"));
                                        String mFileLocation = MusicCursor.getString(MusicCursor.getColumnIndex("_data"));
                                        String mMusicTitle = MusicCursor.getString(MusicCursor.getColumnIndex("title"));
                                        String mMusicArtist = MusicCursor.getString(MusicCursor.getColumnIndex("artist"));
                                        String mAlbumName = MusicCursor.getString(MusicCursor.getColumnIndex("album"));


                                        // An ordinary card takes only songs whose album_id equals
                                        // the card's id.
                                        if (mAlbumID == holder.mItem.getID()) {
                                            String[] mFileTags = Main.tagFinder(context,
                                                    mMusicTitle,
                                                    mMusicArtist,
                                                    mAlbumName,
                                                    MusicCursor.getString(MusicCursor.getColumnIndex("_display_name")));
                                            // The duration is passed in whole seconds, along with
                                            // the first three values that Main.tagFinder returns
                                            // for the song.
                                            CurrentPlaylist.addSong(mID, mAlbumID, (mFileDuration / 1000), mFileLastModified, mFileLocation, mFileTags[0], mFileTags[1], mFileTags[2]);

                                        } else {
                                            // For the grouping card, a song is added when the
                                            // card's name is the unknown or others string and the
                                            // song's album name is null, empty, a single space,
                                            // "<unknown>" or one of those two strings, or when its
                                            // album id is in Main.oneTrackAlbumsIDs.
                                            if (holder.mItem.getID() == 123456789L) {
                                                String mTempUnknownAlbum = holder.mItem.getName();
                                                if ((mAlbumName == null && (mTempUnknownAlbum.equals(context.getString(R.string.unknown)) || mTempUnknownAlbum.equals(context.getString(R.string.others))))
                                                        || (mAlbumName.isEmpty() && mTempUnknownAlbum.equals(context.getString(R.string.unknown)))
                                                        || (mAlbumName.equals(" ") && mTempUnknownAlbum.equals(context.getString(R.string.unknown)))
                                                        || (mAlbumName.equals("") && mTempUnknownAlbum.equals(context.getString(R.string.unknown)))
                                                        || (mAlbumName.equals("<unknown>") && mTempUnknownAlbum.equals(context.getString(R.string.unknown)))
                                                        || (mAlbumName.isEmpty() && mTempUnknownAlbum.equals(context.getString(R.string.others)))
                                                        || (mAlbumName.equals(" ") && mTempUnknownAlbum.equals(context.getString(R.string.others)))
                                                        || (mAlbumName.equals("") && mTempUnknownAlbum.equals(context.getString(R.string.others)))
                                                        || (mAlbumName.equals("<unknown>") && mTempUnknownAlbum.equals(context.getString(R.string.others)))
                                                        || (mAlbumName.equals(context.getString(R.string.unknown)) && mTempUnknownAlbum.equals(context.getString(R.string.unknown)))
                                                        || (mAlbumName.equals(context.getString(R.string.others)) && mTempUnknownAlbum.equals(context.getString(R.string.others)))
                                                        || (mAlbumName.equals(context.getString(R.string.others)) && mTempUnknownAlbum.equals(context.getString(R.string.unknown)))
                                                        || (mAlbumName.equals(context.getString(R.string.unknown)) && mTempUnknownAlbum.equals(context.getString(R.string.others)))
                                                        || (Main.oneTrackAlbumsIDs.contains(mAlbumID))) {
                                                    String[] mFileTags = Main.tagFinder(context,
                                                            mMusicTitle,
                                                            mMusicArtist,
                                                            mAlbumName,
                                                            MusicCursor.getString(MusicCursor.getColumnIndex("_display_name")));
                                                    CurrentPlaylist.addSong(mID, mAlbumID, (mFileDuration / 1000), mFileLastModified, mFileLocation, mFileTags[0], mFileTags[1], mFileTags[2]);
                                                }
                                            }
                                        }
                                    }
                                }

                                // The cursor is closed only after every row has been read.
                                MusicCursor.close();

                                // Main.musicPlaying is reset to 0 before the service is asked to
                                // play the rebuilt playlist.
                                Main.musicPlaying = 0;
                                ((Main) context).getServiceMusic().play(context, true);
                            }

                        } else if (item.getTitle().equals(context.getString(R.string.playlist_current_add))) {
                            // Unlike play, this branch neither clears the playlist nor restarts
                            // playback, and it adds only exact album_id matches, without the
                            // grouping card's name rules.
                            Preferences PREFS = new Preferences(context);
                            Cursor MusicCursor = context.getContentResolver().query(Main.MediaURI, null, null, null, null);

                            if (MusicCursor != null) {
                                MusicCursor.move(0);

                                while (MusicCursor.moveToNext()) {

                                    // This also renames the current playlist to the temporary
                                    // name, once for each row.
                                    CurrentPlaylist.setPlaylistName(context.getString(R.string.playlist_temp), false);

                                    long mFileDuration = MusicCursor.getLong(MusicCursor.getColumnIndex("duration"));

                                    if (mFileDuration > (PREFS.getSettingsPlayerExcludeMusic() * 1000)) {
                                        long mID = MusicCursor.getLong(MusicCursor.getColumnIndex("_id"));
                                        long mAlbumID = MusicCursor.getLong(MusicCursor.getColumnIndex("album_id"));
                                        long mFileLastModified = MusicCursor.getLong(MusicCursor.getColumnIndex("date_modified"));
                                        String mFileLocation = MusicCursor.getString(MusicCursor.getColumnIndex("_data"));
                                        String mMusicTitle = MusicCursor.getString(MusicCursor.getColumnIndex("title"));
                                        String mMusicArtist = MusicCursor.getString(MusicCursor.getColumnIndex("artist"));
                                        String mAlbumName = MusicCursor.getString(MusicCursor.getColumnIndex("album"));


                                        if (mAlbumID == holder.mItem.getID()) {
                                            String[] mFileTags = Main.tagFinder(context,
                                                    mMusicTitle,
                                                    mMusicArtist,
                                                    mAlbumName,
                                                    MusicCursor.getString(MusicCursor.getColumnIndex("_display_name")));
                                            CurrentPlaylist.addSong(mID, mAlbumID, (mFileDuration / 1000), mFileLastModified, mFileLocation, mFileTags[0], mFileTags[1], mFileTags[2]);

                                        }
                                    }
                                }

                                MusicCursor.close();
                            }
                        }
                        // Returns true for every choice, so the click always counts as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });

        // The animation is set up after binding, so the tile slides in with its content already
        // filled.
        setAnimation(holder.itemView, position);
    }

    private void setAnimation(View viewToAnimate, int position) {
        // Only positions beyond the furthest one animated so far get the animation. For example,
        // with lastPosition at 4, binding 3 while scrolling back does nothing, while binding 5
        // animates and sets lastPosition to 5.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.animate_cards);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The view fields are public so that the bind code and its click listeners can reach them
         * directly; the constructor fills them once.
         */
        public View mView = null;
        public ImageButton mMoreView = null;
        public ImageView mCoverView = null;
        public TextView mNameView = null;
        public TextView mNumberView = null;
        /**
         * Set on every bind rather than in the constructor, since a holder moves between cards.
         */
        public Cards mItem;

        public ViewHolder(View view) {
            super(view);

            mView = view;
            mMoreView = (ImageButton) view.findViewById(R.id.card_more);
            mCoverView = (ImageView) view.findViewById(R.id.card_cover);
            mNameView = (TextView) view.findViewById(R.id.card_title);
            mNumberView = (TextView) view.findViewById(R.id.card_number_items);
        }
    }
}
