/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout hosted by this scroll
 * view, and draws an underline, a sliding indicator and dividers in onDraw. setViewPager must run
 * before the strip is used, because clicks and the idle handling read mPager. Pager scroll events
 * store the page and fraction in mCurrentPosition and mCurrentOffset, which both the auto-scroll
 * and the indicator read, and every pager event is then forwarded to mDelegate.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellevik.newplayer.classes.Utils;

/**
 * A scrolling row of tabs, one per page title of the ViewPager. Tapping a tab selects its page; an
 * indicator under the tabs follows the pager as it scrolls. The strip listens to the pager itself
 * and forwards every page event to the listener set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegate;

    private int mCurrentPosition;
    private float mCurrentOffset;

    private int mIndicatorColor = 0xBBffffff;
    private int mUnderlineColor;
    private int mDividerColor;
    private int mTextColor = 0xBBffffff;

    private final int mIndicatorHeight;
    private final int mUnderlineHeight;
    private final int mDividerWidth;
    private final int mDividerPadding;
    private final int mTabPadding;
    private final int mScrollOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The container is stretched to at least the strip's width, so the underline drawn across
        // it spans the whole strip even when the tabs are narrower.
        setFillViewport(true);
        // Scrolling containers skip onDraw by default; without this the underline, indicator and
        // dividers would never be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        // Sizes are converted from dp to pixels once; at density 2 the indicator is 6 px tall and
        // the scroll offset is 104 px.
        final float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (3 * density);
        mUnderlineHeight = (int) (1 * density);
        // The divider is kept at least 1 px wide, since at density 0.75 the cast would give 0.
        mDividerWidth = Math.max(1, (int) (1 * density));
        mDividerPadding = (int) (12 * density);
        mTabPadding = (int) (16 * density);
        mScrollOffset = (int) (52 * density);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the pager's adapter and starts following the pager. Call it again after
     * the pager gets a new adapter.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The pager keeps only this one listener, so hosts must register theirs on the strip,
        // which forwards each event.
        pager.setOnPageChangeListener(this);
        mTabsContainer.removeAllViews();
        final PagerAdapter adapter = pager.getAdapter();
        // The pager must already have an adapter; with a count of 0 the strip stays empty and
        // onDraw returns early.
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            mTabsContainer.addView(makeTab(i, adapter.getPageTitle(i)),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        mCurrentPosition = pager.getCurrentItem();
        mCurrentOffset = 0;
        // Tab positions are only known after layout, so the first scroll is deferred until then.
        Utils.doAfterLayout(this, new Runnable() {
            @Override
            public void run() {
                scrollToChild(mCurrentPosition, 0);
            }
        });
    }

    private TextView makeTab(final int position, CharSequence title) {
        final TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setAllCaps(true);
        // Tabs take the text colour current at creation; setTextColor also recolours tabs that
        // already exist.
        tab.setTextColor(mTextColor);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per tab, so each tab selects its own page.
                mPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegate = listener;
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        mUnderlineColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * Keeps the tab at position (plus offset pixels into it) a little way in from the left edge.
     */
    private void scrollToChild(int position, int offset) {
        final View tab = mTabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // For a tab whose left edge is at 300 px with a 104 px offset, the strip scrolls to 196;
        // the scroll view clamps values outside its range.
        int x = tab.getLeft() + offset;
        // Only the first tab at rest is left unshifted, so it stays flush with the left edge.
        if (position > 0 || offset > 0) {
            x -= mScrollOffset;
        }
        scrollTo(x, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPosition = position;
        mCurrentOffset = positionOffset;
        final View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // The fraction is turned into pixels of the current tab; 0.5 of a 200 px tab gives
            // 100, so the strip scrolls in step with the pager.
            scrollToChild(position, (int) (positionOffset * tab.getWidth()));
        }
        // Redraws so the indicator follows the new offset.
        invalidate();
        if (mDelegate != null) {
            mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mDelegate != null) {
            mDelegate.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // A tap on a far tab may jump without scroll callbacks for every page in between.
            mCurrentPosition = mPager.getCurrentItem();
            mCurrentOffset = 0;
            scrollToChild(mCurrentPosition, 0);
            invalidate();
        }
        if (mDelegate != null) {
            mDelegate.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so these shapes lie beneath the tab text, in content
        // coordinates that scroll with the tabs.
        super.onDraw(canvas);
        final int count = mTabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        final int height = getHeight();

        mPaint.setColor(mUnderlineColor);
        // The underline covers the container's full width, which can exceed the visible strip when
        // there are many tabs.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

        // The indicator slides from the current tab towards the next one as the pager scrolls.
        final View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, count - 1));
        // The indicator starts at the current tab's bounds; the index above is clamped to the last
        // tab.
        float left = current.getLeft();
        float right = current.getRight();
        // The last tab has no next one to slide towards. With the current tab at 100–300, the next
        // at 300–420 and an offset of 0.25, the bounds become 150–330.
        if (mCurrentOffset > 0f && mCurrentPosition < count - 1) {
            final View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
            left = left + mCurrentOffset * (next.getLeft() - left);
            right = right + mCurrentOffset * (next.getRight() - right);
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

        mPaint.setColor(mDividerColor);
        // A divider follows every tab except the last, inset by mDividerPadding from top and
        // bottom.
        for (int i = 0; i < count - 1; i++) {
            final View tab = mTabsContainer.getChildAt(i);
            canvas.drawRect(tab.getRight(), mDividerPadding, tab.getRight() + mDividerWidth, height - mDividerPadding, mPaint);
        }
    }
}
