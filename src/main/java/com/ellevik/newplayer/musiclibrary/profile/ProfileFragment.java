package com.ellevik.newplayer.musiclibrary.profile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.BaseListAdapter;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.musiclibrary.LibraryFragment;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

/**
 * The one page of MusicLibraryProfileActivity: a list under the profile header. Its first row is a
 * transparent spacer as tall as the header, so subclasses read their data at position-1. While the
 * activity animates the header (isAnimating), subclasses hold back new data and show it in
 * onAnimationEnd.
 */
public abstract class ProfileFragment extends LibraryFragment implements Utils.ProfileFragmentInterface,
		Utils.PagerDelegate, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		AbsListView.OnScrollListener, MusicLibraryProfileActivity.onChildInsetsListener {

	private BaseListAdapter<?> mAdapter;
	private ListView mListView;
	private PrefsHolder mSettings;
	private boolean mAnimating;

	/**
	 * Called from onCreate, before the subclass starts its loader.
	 */
	protected abstract BaseListAdapter<?> onCreateAdapter(Activity activity);

	/**
	 * Called when the header animation ends; the place to show data held back while animating.
	 */
	protected abstract void onAnimationEnd();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettings = PrefsHolder.getInstance(getActivity());
		mAdapter = onCreateAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_common, container, false);
		mListView = (ListView) v.findViewById(R.id.lvPage);

		// The header is as tall as the activity's header image: the screen width, or pr_img_size
		// in the wide layout.
		final Resources r = getResources();
		final int headerHeight = r.getBoolean(R.bool.wide_layots) ? r.getDimensionPixelSize(R.dimen.pr_img_size)
				: r.getDisplayMetrics().widthPixels;
		final View header = new View(getActivity());
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
		mListView.addHeaderView(header, null, false);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setRecyclerListener(mAdapter.getRecycler());
		final Themer t = ((Themer.Themeable) getActivity()).getThemer();
		t.themeListView(mListView);
		t.themeListSelectorL(mListView);

		((MusicLibraryProfileActivity) getActivity()).addChildInsetsListener(this);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Both items are handled by MusicLibraryProfileActivity.
		menu.add(0, R.id.change_artwork, 0, R.string.lib_change_artwork);
		menu.add(0, R.id.sleeptimer, 0, R.string.sleep_timer);
	}

	@Override
	public void applyInsets(Rect insets) {
		// Only the bottom inset is applied, as list padding.
		if (mListView != null) {
			mListView.setPadding(0, 0, 0, insets.bottom);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The activity moves the header with the list.
		((Utils.TranslationListener) getActivity()).OnTranslationY(view);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image work pauses during fling and touch scroll. On idle the list redraws so rows
		// skipped while scrolling are filled in.
		if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			ImageFetcher.getInstance(getActivity()).setPauseDiskCache(true);
		} else {
			ImageFetcher.getInstance(getActivity()).setPauseDiskCache(false);
			PerformUpdate();
		}
	}

	@Override
	public void dispatchAnimationStart() {
		mAnimating = true;
	}

	@Override
	public void dispatchAnimationEnd() {
		mAnimating = false;
		onAnimationEnd();
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	public PrefsHolder getSettings() {
		return mSettings;
	}

	@Override
	public void PerformUpdate() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
}
