/*
 * Builds the carousel pages, one per category the service reports, each showing that category's
 * cover, title and overflow button. Tapping a page that is not the fragment's current card scrolls
 * toward it. Tapping the current card opens category 0 as a music list and any other category as a
 * playlist list. Each page is a plain view that serves as its own key.
 */
package pm.minima.android.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import pm.minima.android.R;
import pm.minima.android.application.Fragment_Home_Carousel;
import pm.minima.android.application.ServiceMusic;

public class AdapterCarousel extends PagerAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ServiceMusic mService;
    private Fragment_Home_Carousel mFragment;
    private int mSize;

    public AdapterCarousel(Context context, Fragment_Home_Carousel fragment, ServiceMusic service, int size) {
        mContext = context;
        mFragment = fragment;
        mLayoutInflater = LayoutInflater.from(mContext);
        mService = service;
        // Half the given size is the square Glide decodes covers at: a size of 1080 requests 540
        // by 540.
        mSize = size / 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = mLayoutInflater.inflate(R.layout.item_caroussel, container, false);

        final ImageView picture = (ImageView) view.findViewById(R.id.picture);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final ImageButton more = (ImageButton) view.findViewById(R.id.more);

        Glide.with(mContext)
                .load(getAlbumCoverUri(mService.getCategory(mContext, position).getCover()))
                .override(mSize, mSize)
                .error(mService.getCategory(mContext, position).getDefaultCover())
                .into(picture);
        title.setText(mService.getCategory(mContext, position).getTitle());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int numero = position % getCount();
                if (numero != mFragment.getCardPosition()) {
                    // Example with five categories and current card 0: tapping position 4 sets
                    // right to true, the wrap check flips it, and the carousel scrolls left to
                    // reach the last card.
                    boolean right = mFragment.getCardPosition() < numero;
                    // Reverse the direction when wrapping between the first and last card
                    if (mFragment.getCardPosition() == 0 && position == getCount() - 1) {
                        right = !right;
                    } else if (mFragment.getCardPosition() == getCount() - 1 && position == 0) {
                        right = !right;
                    }
                    mFragment.scrollTo(right);
                } else {
                    if (numero == 0) {
                        mFragment.openMusics(numero, mService.getCategory(mContext, numero).getTitle(), picture, title);
                    } else if (numero < getCount()) {
                        mFragment.openPlaylists(numero, mService.getCategory(mContext, numero).getTitle(), picture, title, more);
                    }
                }
            }
        });
        // A PagerAdapter must add the page to the container itself before returning its key.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so plain equality matches them.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mService.getCategoriesSize();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and rebuild every page on
        // notifyDataSetChanged, so covers and titles are read from the service again.
        return POSITION_NONE;
    }

    private Uri getAlbumCoverUri(long AlbumID) {
        final Uri ArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(ArtworkUri, AlbumID);
    }
}
