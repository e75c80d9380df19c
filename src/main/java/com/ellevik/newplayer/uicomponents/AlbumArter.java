package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.util.ArrayList;

/**
 * Three fixed pages: previous, current and next artwork. The current art is kept at index 1. A
 * swipe to either end calls prev/next on the service, then the views are rotated so the shown page
 * is at index 1 again.
 */
public class AlbumArter extends ViewPager implements CurrentArtworkLoader.ImageLoaderCallback {

    private AlbumArtPagerAdapter mAdapter;
    private BitmapDrawable mDefArt;
    private OnPageSlideListener mSlideListener;
    private CurrentArtworkLoader mLoader;
    private boolean isBlocked;
    private int mTransitionStyle;

    public AlbumArter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoader = CurrentArtworkLoader.getInstance(context);
        mTransitionStyle = PrefsUtils.getCoverflowStyle(getContext());
        setPageTransformer(false, AlbumArtTrasformators.getTransformer(mTransitionStyle));
    }

    /**
     * Must run before loader callbacks arrive, because they index into mAdapter. Pair with free().
     */
    public void init() {
        Bitmap bg = ImageFetcher.getInstance(getContext()).getDefaultArtworkBackground();
        mDefArt = new BitmapDrawable(getContext().getResources(), bg);
        mAdapter = new AlbumArtPagerAdapter(getContext());
        mAdapter.prePopulate(mDefArt);
        setAdapter(mAdapter);
        // A limit of 3 keeps all three views attached, so the pager never destroys and re-adds
        // them.
        setOffscreenPageLimit(3);
        // Starts on the middle page so both swipe directions are available.
        setCurrentItem(1);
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
            // The adapter is detached before prePopulate replaces its views. recall() then reloads
            // art into the fresh views.
            setAdapter(null);
            mAdapter.prePopulate(mDefArt);
            setAdapter(mAdapter);
            setCurrentItem(1);
            mLoader.recall();
            setPageTransformer(false, AlbumArtTrasformators.getTransformer(mTransitionStyle));
        }
    }

    public void setonPageSlideListener(OnPageSlideListener listener) {
        mSlideListener = listener;
    }

    private void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // IllegalArgumentException from the pager's touch handling is dropped, and the event is
        // reported as not consumed.
        try {
            // Swipes are refused while the neighbour art is still loading.
            if (!isBlocked)
                return super.onTouchEvent(ev);
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isBlocked)
            return super.onInterceptTouchEvent(ev);
        return false;
    }

    @Override
    public void OnCurrentImageLoaded(PalettureDrawable drawable) {
        mAdapter.getItem(1).setImageBitmap(drawable.getBitmap());
    }

    @Override
    public void OnNextImageLoaded(PalettureDrawable drawable) {
        mAdapter.getItem(2).setImageBitmap(drawable.getBitmap());
        // Touch is unblocked only once neither the previous nor the next image is still loading.
        setBlocked(mLoader.isLoadingPrevOrNext());
    }

    @Override
    public void OnPrevImageLoaded(PalettureDrawable drawable) {
        mAdapter.getItem(0).setImageBitmap(drawable.getBitmap());
        setBlocked(mLoader.isLoadingPrevOrNext());
    }

    private final class AlbumArtPageListener extends SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // The idle scroll state: a swipe has settled.
            if (state == SCROLL_STATE_IDLE) {
                int cur = getCurrentItem();
                long current_id = mLoader.getCurrentItemId();
                if (cur == 0) {
                    // [P, C, N] showing P becomes [N', P, C]. The old next view is moved to the
                    // front and old C is reset to default. notifyDataSetChanged moves views by
                    // index, so P stays on screen at index 1.
                    ImageView f = mAdapter.removeItem(2);
                    f.setImageDrawable(mDefArt);
                    mAdapter.getItem(1).setImageDrawable(mDefArt);
                    mAdapter.addFragmentTo(f, 0);
                    mAdapter.notifyDataSetChanged();
                    setCurrentItem(1);
                    // Without a service the views are rotated but no track change or recall
                    // happens.
                    if (MusicUtils.sService == null)
                        return;
                    try {
                        MusicUtils.sService.prev();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    setBlocked(mLoader.isLoadingPrevOrNext());
                } else if (cur == 2) {
                    // [P, C, N] showing N becomes [C, N, P']. The old previous view is reset and
                    // appended as the new next.
                    ImageView f = mAdapter.removeItem(0);
                    f.setImageDrawable(mDefArt);
                    mAdapter.addFragment(f);
                    mAdapter.notifyDataSetChanged();
                    setCurrentItem(1);
                    if (MusicUtils.sService == null)
                        return;
                    try {
                        MusicUtils.sService.next();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    setBlocked(mLoader.isLoadingPrevOrNext());
                } else {
                    return;
                }
                // If the track id did not change, the loader won't fire again, so recall() refills
                // the reset pages.
                if (current_id == mLoader.getCurrentItemId()) mLoader.recall();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mSlideListener != null) {
                if (position > 0) {
                    // Reports progress toward the next page as page 1. Dragging toward the
                    // previous page reports page 0 with the inverted offset, e.g. offset 0.3 gives
                    // 0.7.
                    float slideOffset = (position == 2) ? 1.0f : positionOffset;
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

    private static final class AlbumArtPagerAdapter extends PagerAdapter {

        private final ArrayList<ImageView> mFragments = new ArrayList<ImageView>();
        private final Context mContext;

        public AlbumArtPagerAdapter(Context context) {
            mContext = context;
        }

        public void prePopulate(Drawable def) {
            mFragments.clear();
            LayoutInflater infl = LayoutInflater.from(mContext);
            for (int i = 0; i < 3; i ++) {
                View f = infl.inflate(R.layout.album_art, null);
                ImageView cur = (ImageView) f.findViewById(R.id.audio_player_album_art);
                cur.setImageDrawable(def);
                mFragments.add(cur);
            }
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public ImageView getItem(int pos) {
            return mFragments.get(pos);
        }

        public ImageView removeItem(int pos) {
            return mFragments.remove(pos);
        }

        public void addFragmentTo(ImageView v, int pos) {
            mFragments.add(pos, v);
        }

        public void addFragment(ImageView v) {
            mFragments.add(v);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning the list index lets notifyDataSetChanged move existing views after
            // rotation. Views no longer in the list get POSITION_NONE.
            final int idx = mFragments.indexOf(object);
            return (idx < 0) ? POSITION_NONE : idx;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved or restored. Pages are rebuilt by init().
            return new Bundle();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = mFragments.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
