package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.QueueSliderPagerAdapter;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

/**
 * Pages come from mBitmaps (previous, current, next). The current page index is taken as 0 when
 * there is no previous bitmap and 1 otherwise.
 */
public class AlbumArterNew extends ViewPager implements CurrentArtworkLoader.ImageLoaderCallback {

    private AlbumArterAdapter mAdapter;
    private OnPageSlideListener mSlideListener;
    private CurrentArtworkLoader mLoader;
    private Bitmap mDefArt;
    private int mTransitionStyle;
    private final Bitmap[] mBitmaps = new Bitmap[3];
    /**
     * Index of the current page: 0 while mBitmaps[0] is null, else 1. It is kept in step by
     * setBitmap.
     */
    private int mCurrentPage = 0;

    public AlbumArterNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoader = CurrentArtworkLoader.getInstance(context);
        mTransitionStyle = PrefsUtils.getCoverflowStyle(getContext());
        setPageTransformer(false, AlbumArtTrasformators.getTransformer(mTransitionStyle));
    }

    public void init() {
        mDefArt = ImageFetcher.getInstance(getContext()).getDefaultArtworkBackground();
        mAdapter = new AlbumArterAdapter(getContext());
        // Only the current slot is seeded with the default art. Previous and next stay null until
        // the loader delivers them.
        mBitmaps[1] = mDefArt;
        mAdapter.setContentNullSafe(mBitmaps);
        setAdapter(mAdapter);
        addOnPageChangeListener(new AlbumArtPageListener());
        mLoader.addCallback(this);
    }

    public void free() {
        mLoader.removeCallback(this);
    }

    public void refreshTransitions() {
        int transStyle = PrefsUtils.getCoverflowStyle(getContext());
        if (mTransitionStyle != transStyle) {
            mTransitionStyle = transStyle;
            setAdapter(null);
            mAdapter = new AlbumArterAdapter(getContext());
            if (mBitmaps[1] == null)
                mBitmaps[1] = mDefArt;
            mAdapter.setContentNullSafe(mBitmaps);
            setAdapter(mAdapter);
            // Same rule as mCurrentPage: index 0 when there is no previous bitmap.
            setCurrentItem(mBitmaps[0] == null ? 0 : 1);
            mLoader.recall();
            setPageTransformer(false, AlbumArtTrasformators.getTransformer(mTransitionStyle));
        }
    }

    public void setonPageSlideListener(OnPageSlideListener listener) {
        mSlideListener = listener;
    }

    private void setBitmap(int pos, Bitmap b) {
        // Identity comparison: the same bitmap delivered again causes no rebind or page jump.
        if (mBitmaps[pos] != b) {
            mBitmaps[pos] = b;
            mAdapter.setContentNullSafe(mBitmaps);
            int currentPos = mBitmaps[0] == null ? 0 : 1;
            if (mCurrentPage != currentPos) {
                mCurrentPage = currentPos;
                setCurrentItem(mCurrentPage);
            }
        }
    }

    @Override
    public void OnCurrentImageLoaded(PalettureDrawable drawable) {
        setBitmap(1, drawable.getBitmap());
    }

    @Override
    public void OnNextImageLoaded(PalettureDrawable drawable) {
        setBitmap(2, drawable.getBitmap());
    }

    @Override
    public void OnPrevImageLoaded(PalettureDrawable drawable) {
        setBitmap(0, drawable.getBitmap());
    }

    private final class AlbumArtPageListener extends SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == SCROLL_STATE_IDLE) {
                int cur = getCurrentItem();
                long current_id = mLoader.getCurrentItemId();
                // Swipe back shifts the slots right. The previous slot is emptied until the loader
                // delivers the new previous art.
                if (cur == mCurrentPage - 1) {
                    mBitmaps[2] = mBitmaps[1];
                    mBitmaps[1] = mBitmaps[0];
                    mBitmaps[0] = null;
                    if (MusicUtils.sService == null)
                        return;
                    try {
                        MusicUtils.sService.prev();
                    } catch (RemoteException e) {
                        // On RemoteException the track did not change, so recall() reloads the slots.
                        mLoader.recall();
                        return;
                    }
                } else if (cur == mCurrentPage + 1) {
                    mBitmaps[0] = mBitmaps[1];
                    mBitmaps[1] = mBitmaps[2];
                    mBitmaps[2] = null;
                    if (MusicUtils.sService == null)
                        return;
                    try {
                        MusicUtils.sService.next();
                    } catch (RemoteException e) {
                        mLoader.recall();
                        return;
                    }
                } else {
                    return;
                }
                // An unchanged track id means no new load will fire, so recall() triggers one.
                if (current_id == mLoader.getCurrentItemId()) mLoader.recall();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mSlideListener != null) {
                if (position >= mCurrentPage) {
                    float slideOffset = (position == mCurrentPage + 1) ? 1.0f : positionOffset;
                    mSlideListener.onPageSlide(slideOffset, 1);
                } else {
                    mSlideListener.onPageSlide(1.0f - positionOffset, 0);
                }
            }
        }
    }

    public interface OnPageSlideListener {
        void onPageSlide(float positionOffset, int page);
    }

    private static final class AlbumArterAdapter extends QueueSliderPagerAdapter<Bitmap> {

        private final LayoutInflater mInflater;

        protected AlbumArterAdapter(Context cntx) {
            super(3);
            mInflater = LayoutInflater.from(cntx);
        }

        @Override
        protected View newView() {
            return mInflater.inflate(R.layout.album_art, null);
        }

        @Override
        protected void bindView(View storage, Bitmap content) {
            ImageView iv = (ImageView) storage;
            iv.setImageBitmap(content);
        }

        @Override
        protected void recycle(View storage) {
            ((ImageView)storage).setImageBitmap(null);
        }

        @Override
        protected boolean valuesEqual(Bitmap v1, Bitmap v2) {
            return v1 == v2;
        }

        @Override
        protected int valueHashCode(Bitmap value) {
            // Width times height keeps equal (identical) bitmaps on equal hashes. Different
            // bitmaps of the same size collide.
            return value.getWidth() * value.getHeight();
        }
    }

}
