/*
 * Runs the now-playing screen. It inflates a layout chosen from screen width or a setting, hosts
 * child fragments for the transport controls, a visualizer, lyrics and the queue list, and keeps
 * the toolbar title and track labels in step with the playback service. The host activity feeds it
 * service and metadata events through the listener registered in onCreateView, and those events
 * refresh the queue position and names from MusicUtils.sService. Artwork arrives through the
 * loader callback and sets mTint, which colors the fading views and is handed back to the host.
 * Showing or hiding the queue animates the QueueVisibilityFraction property, which rotates the
 * queue icon and fades the tint and the title together. The visualizer is added only while neither
 * the queue nor the lyrics are shown, and it is removed when either of them appears.
 */
package com.ellevik.newplayer.musiclibrary.nowplaying;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.AlphaForegroundColorSpan;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.AddToPlaylistDialog;
import com.ellevik.newplayer.dialogs.CreatePlaylistDialog;
import com.ellevik.newplayer.musiclibrary.AnimatedFragment;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.MusicServiceActivity;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AlbumArter;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;
import com.ellevik.newplayer.uicomponents.drawables.RotatorBitmapDrawable;

import java.util.ArrayList;

/**
 * Serves as the click listener for the three title views, as the callback for the current-artwork
 * loader, and as a music event listener of the host activity.
 */
public class PlayerFragment extends AnimatedFragment implements
		View.OnClickListener, CurrentArtworkLoader.ImageLoaderCallback,
		MusicServiceActivity.MusicEventListener {

	private Themer mTheme;
	private TextView mSong;
	private TextView mArtist;
	private TextView mAlbum;
	private String mArtistName;
	private String mTrackName;
	private String mAlbumName;
	private SpannableString mSpannableTitle;
	private SpannableString mSpannableSubTitle;
	/**
	 * Last audio id seen from the service; a new id passes metadata changes on to the lyrics
	 * fragment. Starting at -1 makes the first reported id count as a change unless that id is
	 * also -1.
	 */
	private long mCurAid = -1;
	private ControlsFragment mControlls;
	private CurrentArtworkLoader mLoader;
	private Toolbar mTopbar;
	private LiricsFragment mLyricsV;
	private VizualizerFragment mVizualizer;
	private ImageFetcher mFetcher;
	private PrefsHolder mSettings;
	private ImageView mAlbumArt2;
	private AlbumArter mAlbumArt;
	private NowPlayingTrackFragment mNPT;
	private MusicPlayerActivity mHost;
	private FragmentManager fm;
	private RotatorBitmapDrawable mQueueRotator;
	private AlphaForegroundColorSpan mABForegroundColorSpan;

	private boolean mQueueVisible;
	private boolean mVisEnabled;
	private boolean mTintingEnabled;
	private boolean mIsLand;
	private boolean mIsBig;
	private View mRoot;
	private int mThemeTint;
	/**
	 * Stays at -1 until UpdateInfo runs or saved state is restored; shown 1-based, so the position
	 * becomes "position+1 / size".
	 */
	private int mQueueSize = -1;
	private int mQueuePosition = -1;
	/**
	 * Toolbar action slots from resources; values above 2 and above 4 decide whether search and
	 * the sleep timer sit in the toolbar or in the activity menu.
	 */
	private int mMaxItems;
	/**
	 * Chosen once in onAttach; layout ids are compared against it throughout to decide which views
	 * exist and how they are tinted.
	 */
	private int mLayout;
	private View mTopTopBar;
	private String mNowplayingTitle = " ";
	/**
	 * Current dark color taken from artwork; it falls back to the theme color whenever tinting is
	 * off or no artwork is present.
	 */
	private int mTint = DefaultVibrantTint;
	/**
	 * Views whose background follows Utils.ColorForLevel(mTint, fraction) as the queue fades in;
	 * filled only for portrait layouts.
	 */
	final ArrayList<View> mFadingTintables = new ArrayList<View>();
	private static final int DefaultVibrantTint = 0xff444444;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast requires the host to be a MusicPlayerActivity; any other activity throws
		// ClassCastException here.
		mHost = (MusicPlayerActivity) activity;
		mTheme = mHost.getThemer();
		mFetcher = ImageFetcher.getInstance(activity);
		mLoader = CurrentArtworkLoader.getInstance(activity);
		mSettings = PrefsHolder.getInstance(activity);
		mTintingEnabled = mSettings.enableNowPlayingColors();
		mThemeTint = mTheme.getColor("action_bar_dark");
		// With now-playing colors disabled, the tint starts at the theme color and
		// OnCurrentImageLoaded keeps it there.
		if (!mTintingEnabled)
			mTint = mThemeTint;

		Resources res = activity.getResources();
		mIsLand = res.getBoolean(R.bool.wide_layots);
		mIsBig = res.getBoolean(R.bool.is_big);
		mMaxItems = res.getInteger(R.integer.max_ab_items);

		mVisEnabled = mSettings.enableVisualization();

		mQueueRotator = mTheme.getQueueButton(activity);
		mABForegroundColorSpan = new AlphaForegroundColorSpan(Color.WHITE);
		// getLayoutStyle reads mIsLand and mSettings, so it must stay after both are assigned.
		mLayout = getLayoutStyle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRoot = inflater.inflate(mLayout, null);

		mTopbar = (Toolbar) mRoot.findViewById(R.id.atoolbar);
		initToolbar();

		// Portrait only: the toolbar always fades with the queue, and the top bar joins it in the
		// fullscreen and fill layouts. The other layouts instead give the controls container a
		// translucent black background.
		if (!mIsLand) {
			mFadingTintables.add(mTopbar);
			mTopTopBar = mRoot.findViewById(R.id.sb_wrapper);
			if (mLayout == R.layout.audioplayer_screen_fullscreen)
				mFadingTintables.add(mTopTopBar);
			else {
				if (mLayout == R.layout.audioplayer_screen_fill)
					mFadingTintables.add(mTopTopBar);
				mRoot.findViewById(R.id.conrolls_container).setBackgroundColor(
						0x21000000);
			}
			mRoot.findViewById(R.id.bb_wrapper).setBackgroundColor(Color.TRANSPARENT);
		}
		// The title views must exist before SetText runs below or in later service callbacks.
		intitTitle();

		// Restores the values written in onSaveInstanceState (the keys must match) and redraws the
		// titles without waiting for the service.
		if (savedInstanceState != null) {

			mQueueSize = savedInstanceState.getInt("playlist", 0);
			mQueuePosition = savedInstanceState.getInt("playlistposition", 0);
			mArtistName = savedInstanceState.getString("artist_name_pl");
			mAlbumName = savedInstanceState.getString("album_name_pl");
			mTrackName = savedInstanceState.getString("track_name_pl");
			mNowplayingTitle = savedInstanceState.getString("now_playing_pl");
			mQueueVisible = savedInstanceState.getBoolean("queue_lst_pl");
			mCurAid = savedInstanceState.getLong("playlistaudioid");
			SetText();
		}

		// Sets the queue icon straight to the restored state without animation: 180 degrees when
		// the queue is shown.
		mQueueRotator.setRotation(mQueueVisible ? 180 : 0);
		intitUI();
		initFragments();
		// Paired with unregisterMusicListener in onDestroyView.
		mHost.registerMusicListener(this);

		return mRoot;
	}

	/**
	 * Runs when the entry animation ends and starts the work held back while it played: visualizer
	 * state, progress display, the queue loader, the options menu and the marquee.
	 */
	@Override
	public void onEndAnimation() {
		if (mVizualizer != null)
			mVizualizer.UpdateState();
		mControlls.updateProgressAndTime();
		mNPT.initLoader();
		setHasOptionsMenu(true);
		mSong.setSelected(true); // enable the marquee effect of the main title
	}

	/**
	 * Undoes onEndAnimation and gives the host the theme tint so its own bars drop the artwork
	 * color.
	 */
	@Override
	public void dispatchExitAnimation(ImageView SharedIV) {
		super.dispatchExitAnimation(SharedIV);
		setHasOptionsMenu(false);
		mHost.setTintFromPlayer(mThemeTint);
		if (mVizualizer != null)
			mVizualizer.stop();
		mControlls.setPaused();
		mSong.setSelected(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// While animating, the menu is enabled later by onEndAnimation instead.
		if (!isAnimating())
			setHasOptionsMenu(true);
	}

	/**
	 * Returns true only when the back press was used to leave queue filtering; false lets the host
	 * handle it.
	 */
	public boolean onBackPressed() {
		boolean rv = false;
		if (mNPT.isFiltering()) {
			mNPT.stopFiltering();
			rv = true;
		}
		return rv;
	}

	/**
	 * After recreation the child fragments are found again by tag and are only created when
	 * missing. The visualizer is added only when it is enabled, the queue is hidden and no lyrics
	 * fragment exists.
	 */
	@SuppressWarnings("deprecation")
	public void initFragments() {
		fm = getChildFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		// The first attach uses no animations.
		tr.setCustomAnimations(0, 0);
		mControlls = (ControlsFragment) fm.findFragmentByTag("ControlContainerMp");
		if (mControlls == null) {
			mControlls = new ControlsFragment();
			tr.add(R.id.conrolls_container, mControlls, "ControlContainerMp");
		}

		mLyricsV = (LiricsFragment) fm.findFragmentByTag("LyrcContainerMp");
		if (mVisEnabled && !mQueueVisible && mLyricsV == null) {
			mVizualizer = (VizualizerFragment) fm
					.findFragmentByTag("VizContainerMp");
			if (mVizualizer == null) {
				mVizualizer = new VizualizerFragment();
				tr.add(R.id.vizualizer_container, mVizualizer,
						"VizContainerMp");
			}
		}

		mNPT = (NowPlayingTrackFragment) fm.findFragmentByTag("NowPlayingTrackFragment");
		if (mNPT == null) {
			mNPT = new NowPlayingTrackFragment();
			tr.add(R.id.queue_container, mNPT, "NowPlayingTrackFragment");
		}
		if (!mQueueVisible)
			tr.hide(mNPT);
		else
			tr.show(mNPT);
		tr.commit();
		// Runs the transaction at once so the child fragments are attached before onEndAnimation
		// or service callbacks call into mControlls and mNPT.
		fm.executePendingTransactions();
	}

	/**
	 * The toolbar uses the same menu resource as the activity, with fromActivity false, and its
	 * clicks go to onOptionsItemSelected so both menus share one handler.
	 */
	public void initToolbar() {
		mTopbar.setPopupTheme(mTheme.isThemeDark() ? R.style.ThemeOverlay_AppCompat_Dark
				: R.style.ThemeOverlay_AppCompat_Light);
		mTopbar.inflateMenu(R.menu.nowplaying_activity_menu);
		validateOptionsMenu(mTopbar.getMenu(), false);
		mTopbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return PlayerFragment.this.onOptionsItemSelected(item);
			}
		});

		mTopbar.setNavigationIcon(mTheme.getDrawable("up"));
		mTopbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHost.onBackPressed();
			}
		});
	}

	/**
	 * Picks up settings that changed while the screen was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mAlbumArt.refreshTransitions();
		if (mVisEnabled != mSettings.enableVisualization()) {
			mVisEnabled = mSettings.enableVisualization();
			toggleVisualization();
		}
		if (mTintingEnabled != mSettings.enableNowPlayingColors()) {
			mTintingEnabled = mSettings.enableNowPlayingColors();
			// Applies the tint again only if no artwork load is pending; otherwise the loader's
			// own callback applies it.
			if (!mLoader.isLoading())
				OnCurrentImageLoaded(mLoader.getCurrentArtwork());
		}
	}

	/**
	 * Releases the registrations made in intitUI and onCreateView.
	 */
	@Override
	public void onDestroyView() {
		mLoader.removeCallback(this);
		mAlbumArt.free();
		mHost.unregisterMusicListener(this);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("playlist", mQueueSize);
		outState.putInt("playlistposition", mQueuePosition);
		outState.putLong("playlistaudioid", mCurAid);
		outState.putString("artist_name_pl", mArtistName);
		outState.putString("now_playing_pl", mNowplayingTitle);
		outState.putString("album_name_pl", mAlbumName);
		outState.putString("track_name_pl", mTrackName);
		outState.putBoolean("queue_lst_pl", mQueueVisible);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called only when the visualization setting has changed. While the queue is visible nothing
	 * is done, because HideQueue reads mVisEnabled when it brings the visualizer back.
	 */
	private void toggleVisualization() {
		if (mVisEnabled) {
			if (!mQueueVisible && mVizualizer == null && mLyricsV == null) {
				mVizualizer = new VizualizerFragment();
				fm.beginTransaction()
						.add(R.id.vizualizer_container, mVizualizer,
								"VizContainerMp").commit();
			}
		} else {
			if (!mQueueVisible && mVizualizer != null) {
				fm.beginTransaction().remove(mVizualizer).commit();
				mVizualizer = null;
			}
		}
	}

	/**
	 * The touch-consuming listener goes on art2 and, in portrait, on the artwork wrapper.
	 */
	private void intitUI() {
		mAlbumArt = (AlbumArter) mRoot.findViewById(R.id.art);
		mAlbumArt.init();
		mAlbumArt.setonPageSlideListener(mSliderListener);
		mAlbumArt2 = (ImageView) mRoot.findViewById(R.id.art2);
		mAlbumArt2.setOnTouchListener(mWorkAround);

		if (!mIsLand) {
			// The starting tint level is 1 when the queue is visible and 0 otherwise, matching
			// setQueueVisibilityFraction.
			setTintablesTint(Utils.ColorForLevel(mTint,
					mQueueVisible ? 1f : 0f));
			mRoot.findViewById(R.id.artwrpr).setOnTouchListener(mWorkAround);
			mAlbumArt2.setPivotY(0);
		}
		if (mLayout == R.layout.audioplayer_screen_fullscreen && mIsBig)
			mFadingTintables.add(mAlbumArt2);

		// When the service is not bound yet, or the entry animation is running, and no artwork is
		// loaded, the default artwork and tint are applied now so the screen is not left
		// uncolored.
		if (!mHost.isServiceBound() || isAnimating()) {
			if (mLoader.getCurrentArtwork() == null) {
				OnCurrentImageLoaded(null);
			}
		}
		mLoader.addCallback(this);
	}

	private void intitTitle() {
		mSong = (TextView) mRoot.findViewById(R.id.songtitle);
		// The marquee only scrolls while the view is selected, so it stays off during the entry
		// animation.
		mSong.setSelected(!isAnimating()); // enable the marquee effect of the
											// main title after the
											// animation

		mSong.setOnClickListener(this);
		// Song and album titles both open the album (see onClick); the artist title opens the
		// artist.
		mArtist = (TextView) mRoot.findViewById(R.id.artisttitle);
		mArtist.setOnClickListener(this);
		mAlbum = (TextView) mRoot.findViewById(R.id.albumtitle);
		mAlbum.setOnClickListener(this);

	}

	@Override
	public boolean wannaExitTransition() {
		return !mQueueVisible;
	}

	@Override
	public void generateSharedTransitionParams(Bundle animaParams) {
		// Wide layouts share art2 and scale the content panels; portrait shares the artwork
		// wrapper and scales the art and the title texts.
		int[] fadingIds, scalingIds;
		if (mIsLand) {
			animaParams.putInt(SHARED_ID, R.id.art2);
			fadingIds = new int[] { R.id.atoolbar, R.id.shade, R.id.audiplayer_content };
			scalingIds = new int[] { R.id.art, R.id.tintable, R.id.audio_details,
					R.id.conrolls_container };
		} else {
			animaParams.putInt(SHARED_ID, R.id.artwrpr);
			fadingIds = new int[] { R.id.bb_wrapper, R.id.img_shade, R.id.sb_wrapper,
					R.id.shade, R.id.title_container, R.id.atoolbar,
					R.id.vizualizer_container };
			scalingIds = new int[] { R.id.art2, R.id.songtitle, R.id.artisttitle,
					R.id.albumtitle };
		}
		animaParams.putIntArray(FADING_IDS, fadingIds);
		animaParams.putIntArray(SCALING_IDS, scalingIds);
	}

	/**
	 * Builds the activity's copy of the menu; fromActivity true strips the items the toolbar
	 * already shows, so none appears twice.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.nowplaying_activity_menu, menu);
		validateOptionsMenu(menu, true);
	}

	/**
	 * While the queue is visible the lyrics item is removed; otherwise the queue-only items
	 * (filter, save, clear) are removed.
	 */
	private void validateOptionsMenu(Menu menu, boolean fromActivity) {
		if (mQueueVisible)
			menu.removeItem(R.id.lyrics);
		else {
			menu.removeItem(R.id.filter_playlist);
			menu.removeItem(R.id.save_as_playlist);
			menu.removeItem(R.id.clear_playlist);
		}

		// The effects item is removed when the external effects preference is on but no activity
		// resolves the standard audio effect control panel intent.
		Intent i = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
		if (mSettings.useExternalSoundFx()
				&& mHost.getPackageManager().resolveActivity(i, 0) == null)
			menu.removeItem(R.id.effects_panel);

		if (fromActivity) {
			menu.removeItem(R.id.skip_enqueued);
			menu.removeItem(R.id.enable_float);
			menu.removeItem(R.id.show_nowplaying);
			// Example: mMaxItems 3 puts search in the toolbar and the sleep timer in the activity
			// menu; with 5 or more, both go to the toolbar.
			if (mMaxItems > 2)
				menu.removeItem(R.id.search);
			if (mMaxItems > 4)
				menu.removeItem(R.id.sleeptimer);
		} else {
			if (MusicUtils.getFloatingMode())
				menu.findItem(R.id.enable_float)
						.setTitle(R.string.floating_mode_off)
						.setIcon(mTheme.getDrawable("ic_ab_multiwindow_enabled"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				menu.findItem(R.id.enable_float)
						.setTitle(R.string.floating_mode_on)
						.setIcon(mTheme.getDrawable("ic_ab_multiwindow_disabled"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// The skip-enqueued action is shown only while MusicUtils reports the queue as
			// overridden.
			if (MusicUtils.isQueueOverriden())
				menu.findItem(R.id.skip_enqueued)
						.setIcon(mTheme.getDrawable("ic_ab_skip_enqueued"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			else
				menu.removeItem(R.id.skip_enqueued);
			menu.findItem(R.id.show_nowplaying).setIcon(mQueueRotator)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (mMaxItems > 2)
				menu.findItem(R.id.search).setIcon(mTheme.getDrawable("ab_search"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (mMaxItems > 4)
				menu.findItem(R.id.sleeptimer)
						.setIcon(mTheme.getDrawable("ic_ab_sleep_enabled"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Rebuilds both menus; the toolbar menu is cleared and inflated again because items were
	 * removed from it earlier.
	 */
	private void invalidateOptionsMenu() {
		mHost.invalidateOptionsMenu();
		mTopbar.getMenu().clear();
		mTopbar.inflateMenu(R.menu.nowplaying_activity_menu);
		validateOptionsMenu(mTopbar.getMenu(), false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true (handled); the branches that call super take its result instead.
		boolean rv = true;
		try {
			switch (item.getItemId()) {
			case R.id.enqueue: {
				MusicUtils.showGotoENQDialog(mHost, true);
				rv = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.sleeptimer: {
				mHost.showSleepTimer();
				rv = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.settings: {
				mHost.openSettings();
				break;
			}
			case R.id.search: {
				NavigationUtils.openSearch(getActivity());
				rv = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.search_external: {
				MusicUtils.showSearchDialog(mHost, true);
				rv = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.filter_playlist: {
				mNPT.startFiltering();
				break;
			}
			case R.id.share: {
				MusicUtils.shareCurrentTrack(getActivity());
				break;
			}
			case R.id.lyrics: {
				if (mLyricsV != null)
					HideLyrics();
				else
					ShowLyrics();
				break;
			}
			case R.id.add_to_playlist: {
				long[] list = { MusicUtils.getCurrentAudioId() };
				AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog
						.newInstance(list);
				AddToPlaylist.show(getActivity().getSupportFragmentManager(),
						"fragment_add_to_playlist");
				break;
			}
			case R.id.save_as_playlist: {
				long[] playlist = MusicUtils.getQueue();
				CreatePlaylistDialog CreatePlaylistDialogFragment = CreatePlaylistDialog
						.newInstance(playlist);
				CreatePlaylistDialogFragment.show(getActivity()
						.getSupportFragmentManager(), "fragment_create_playlist");
				break;
			}
			// After clearing, the screen leaves the player unless MusicUtils still reports an
			// overridden queue.
			case R.id.clear_playlist:
				MusicUtils.clearQueue();
				if (!MusicUtils.isQueueOverriden())
					mHost.animateFromPlayer();
				break;
			case R.id.use_as_ringtone: {
				if (MusicUtils.sService != null)
					MusicUtils.setRingtone(getActivity(),
							MusicUtils.sService.getAudioId());
				break;
			}
			case R.id.goto_menu_item: {
				MusicUtils.showGotoENQDialog(mHost, false);
				break;
			}
			case R.id.effects_panel: {
				mHost.openAudioSettings();
				break;
			}
			// Turning floating mode on finishes the host; turning it off rebuilds the menus so the
			// item's title and icon flip.
			case R.id.enable_float: {
				MusicUtils.toggleFloatingMode();
				if (MusicUtils.getFloatingMode())
					mHost.finish();
				else
					invalidateOptionsMenu();
				rv = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.skip_enqueued: {
				// The queue list's cursor is released before the service changes the queue.
				mNPT.releaseCursor();
				MusicUtils.skipEnqueued();
				break;
			}
			case R.id.show_nowplaying: {
				if (mQueueVisible)
					HideQueue();
				else
					ShowQueue();
				rv = super.onOptionsItemSelected(item);
				break;
			}

			default:
				rv = super.onOptionsItemSelected(item);
				break;
			}
		} catch (RemoteException e) {
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}

	/**
	 * Any failure, including a null service, is swallowed: counts fall to 0 and the names keep
	 * their old values. Example: position 4 of 12 tracks formats the title with 5 and 12.
	 */
	private void UpdateInfo() {
		int numsongs = 0;
		int currentposition = 0;
		try {
			numsongs = MusicUtils.sService.getQueue().length;
			currentposition = MusicUtils.sService.getQueuePosition();
		} catch (Exception ex) {
		}
		mQueueSize = numsongs;
		mQueuePosition = currentposition;
		mNowplayingTitle = getString(R.string.audio_player_title,
				mQueuePosition + 1, mQueueSize);
		try {
			mTrackName = MusicUtils.sService.getTrackName();
			mAlbumName = MusicUtils.sService.getAlbumName();
			mArtistName = MusicUtils.sService.getArtistName();
		} catch (Exception ex) {
		}
		SetText();
	}

	private void SetText() {
		// The title span is opaque while the queue is shown and transparent otherwise;
		// setQueueVisibilityFraction animates between the two.
		mABForegroundColorSpan
				.setAlpha(mQueueVisible ? 1.0f : 0.0f);
		// Big or wide screens show the full title; others show a short title plus a "5/12" style
		// subtitle built from the same 1-based position.
		if (mIsBig || mIsLand) {
			mSpannableTitle = new SpannableString(mNowplayingTitle);
			mSpannableTitle.setSpan(mABForegroundColorSpan, 0,
					mSpannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTopbar.setTitle(mSpannableTitle);
		} else {
			mSpannableTitle = new SpannableString(
					getString(R.string.audio_player_title_short));
			mSpannableTitle.setSpan(mABForegroundColorSpan, 0,
					mSpannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSpannableSubTitle = new SpannableString(mQueuePosition + 1 + "/"
					+ mQueueSize);
			mSpannableSubTitle.setSpan(mABForegroundColorSpan, 0,
					mSpannableSubTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTopbar.setTitle(mSpannableTitle);
			mTopbar.setSubtitle(mSpannableSubTitle);
		}

		// The fullscreen layout shows "artist - track" in one view; the others fill the three
		// separate labels.
		if (mLayout == R.layout.audioplayer_screen_fullscreen) {
			mSong.setText(mArtistName + " - " + mTrackName);
		} else {
			mSong.setText(mTrackName);
			mArtist.setText(mArtistName);
			mAlbum.setText(mAlbumName);
		}
		// Keeps the title view from saving its own state; its text comes from the fields saved in
		// onSaveInstanceState.
		mSong.setSaveEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.artisttitle:
			ShowArtist();
			break;
		case R.id.songtitle:
			ShowAlbum();
			break;
		case R.id.albumtitle:
			ShowAlbum();
			break;
		}
	}

	/**
	 * mQueueVisible is set before invalidateOptionsMenu because validateOptionsMenu reads it. The
	 * animator finds setQueueVisibilityFraction by reflection and drives it from 0 to 1 over 400
	 * ms.
	 */
	private void ShowQueue() {
		mNPT.dispatchAppear();
		FragmentTransaction tr = fm.beginTransaction();
		tr.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out);
		if (mVizualizer != null) {
			tr.remove(mVizualizer);
			mVizualizer = null;
		}
		tr.show(mNPT);
		tr.commit();
		mQueueVisible = true;
		invalidateOptionsMenu();
		ObjectAnimator.ofFloat(this, "QueueVisibilityFraction", 0.0f, 1.0f)
				.setDuration(400).start();
	}

	/**
	 * The visualizer comes back only if it is enabled and lyrics are not shown; the animator then
	 * runs the fraction from 1 back to 0.
	 */
	private void HideQueue() {
		mNPT.dispatchDisappear();
		FragmentTransaction tr = fm.beginTransaction();
		tr.setCustomAnimations(android.R.anim.fade_in, R.anim.slide_out_right);
		tr.hide(mNPT);
		if (mVisEnabled && mLyricsV == null) {
			mVizualizer = new VizualizerFragment();
			tr.add(R.id.vizualizer_container, mVizualizer, "VizContainerMp");
		}
		tr.commit();
		if (mVizualizer != null)
			mVizualizer.UpdateState();
		mQueueVisible = false;
		invalidateOptionsMenu();
		ObjectAnimator.ofFloat(this, "QueueVisibilityFraction", 1.0f, 0.0f)
				.setDuration(400).start();
	}

	/**
	 * Lyrics replace the visualizer in the same transaction.
	 */
	private void ShowLyrics() {
		FragmentTransaction tr = fm.beginTransaction();
		tr.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		if (mVizualizer != null) {
			tr.remove(mVizualizer);
			mVizualizer = null;
		}
		mLyricsV = new LiricsFragment();
		tr.add(R.id.lyrics_container, mLyricsV, "LyrcContainerMp");
		tr.commit();
	}

	/**
	 * Only reached from the lyrics menu item when mLyricsV is non-null; the visualizer is re-added
	 * unless it is disabled or the queue is showing.
	 */
	private void HideLyrics() {
		FragmentTransaction tr = fm.beginTransaction();
		tr.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		tr.remove(mLyricsV);
		mLyricsV = null;
		if (mVisEnabled && !mQueueVisible) {
			mVizualizer = new VizualizerFragment();
			tr.add(R.id.vizualizer_container, mVizualizer, "VizContainerMp");
		}
		tr.commit();
		if (mVizualizer != null)
			mVizualizer.UpdateState();
	}

	/**
	 * Reads the artist from the service rather than the cached fields, and navigates only with a
	 * name and an id other than -1. Failures, including a null service, are ignored.
	 */
	private void ShowArtist() {
		try {
			String Artistname = MusicUtils.sService.getArtistName();
			long Artistid = MusicUtils.sService.getArtistId();
			if (Artistname != null && Artistid != -1) {
				NavigationUtils.displayArtist(getActivity(), Artistname, Long
						.valueOf(Artistid).toString(), null);
				mControlls.setPaused();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Needs the artist name, the album name and an album id other than -1 before navigating;
	 * otherwise nothing happens.
	 */
	private void ShowAlbum() {
		try {
			String Artistname = MusicUtils.sService.getArtistName();
			String Albumname = MusicUtils.sService.getAlbumName();
			long Albumid = MusicUtils.sService.getAlbumId();
			if (Artistname != null && Albumid != -1 && Albumname != null) {
				NavigationUtils.displayAlbum(getActivity(), Albumname,
						Artistname, Long.valueOf(Albumid).toString(), null);
				mControlls.setPaused();
			}
		} catch (Exception e) {

		}
	}

	public boolean getQueueVisible() {
		return mQueueVisible;
	}

	public Toolbar getBar() {
		return mTopbar;
	}

	/**
	 * Wide layouts always use audioplayer_screen; other screens use the layout chosen in settings.
	 */
	private int getLayoutStyle() {
		return mIsLand ? R.layout.audioplayer_screen
				: mSettings.getNPSLayoutStyle();
	}

	/**
	 * 0 means the queue is hidden and 1 means it is shown. Example: 0.5 gives a 90 degree icon,
	 * tint at ColorForLevel(mTint, 0.5) and title alpha 0.5.
	 */
	@SuppressWarnings("unused")
	public void setQueueVisibilityFraction(float fraction) {
		mQueueRotator.setRotation(180 * fraction);
		if (!mIsLand)
			setTintablesTint(Utils.ColorForLevel(mTint, fraction));
		setTitleAlpha(fraction);
	}

	/**
	 * The span is set again and passed to the toolbar again so the new alpha is redrawn.
	 * mSpannableTitle must already be built by SetText; a null subtitle (big or wide screens)
	 * clears the toolbar subtitle.
	 */
	private void setTitleAlpha(float alpha) {
		mABForegroundColorSpan.setAlpha(alpha);
		mSpannableTitle.setSpan(mABForegroundColorSpan, 0,
				mSpannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (mSpannableSubTitle != null)
			mSpannableSubTitle.setSpan(mABForegroundColorSpan, 0,
					mSpannableSubTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTopbar.setTitle(mSpannableTitle);
		mTopbar.setSubtitle(mSpannableSubTitle);
	}

	private void setTintablesTint(int color) {
		for (int i = 0; i < mFadingTintables.size(); i++)
			mFadingTintables.get(i).setBackgroundColor(color);
	}

	/**
	 * Used only on wide layouts, where the text boxes take the tint instead of the fading views.
	 */
	private void setTextBoxesTint(int color) {
		mRoot.findViewById(R.id.tintable).getBackground()
				.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void dispatchServiceBound() {
		// Rebuilds the menu and the titles on binding; the lyrics fragment hears about it only
		// when the audio id differs from mCurAid.
		invalidateOptionsMenu();
		UpdateInfo();
		long newid = MusicUtils.getCurrentAudioId();
		if (newid != mCurAid) {
			mCurAid = newid;
			if (mLyricsV != null)
				mLyricsV.onMetaChanged();
		}
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		// Metadata changes refresh the titles and, on a new id, the lyrics. Queue changes only
		// rebuild the menu, since the skip-enqueued item depends on the queue state. Other events
		// are ignored.
		if ("com.ellevik.newplayer.ncs.metachanged".equals(what)) {
			UpdateInfo();
			long newid = MusicUtils.getCurrentAudioId();
			if (newid != mCurAid) {
				mCurAid = newid;
				if (mLyricsV != null)
					mLyricsV.onMetaChanged();
			}
		} else if ("com.ellevik.newplayer.ncs.QWTO".equals(what)
				|| "com.ellevik.newplayer.ncs.queuechanged".equals(what))
			invalidateOptionsMenu();
	}

	@Override
	public void OnCurrentImageLoaded(PalettureDrawable image) {
		// With no image or bitmap, the default artwork is used and the tint falls back to the
		// theme color.
		Bitmap art = null;
		if (image != null)
			art = image.getBitmap();
		if (art == null)
			art = mFetcher.getDefaultArtworkBackground();
		// The artwork color is used only when tinting is enabled and an image is present, with
		// DefaultVibrantTint as the argument to getBestDarkColor.
		mTint = mTintingEnabled && image != null ? image
				.getBestDarkColor(DefaultVibrantTint) : mThemeTint;
		tintScreen();
		// The bitmap is shown only on wide layouts; in portrait tintScreen fills art2 with a plain
		// color.
		if (mIsLand)
			mAlbumArt2.setImageBitmap(art);
		mHost.setTintFromPlayer(mTint);
	}

	/**
	 * The neighbouring artworks are read from the loader directly during page slides instead.
	 */
	@Override
	public void OnPrevImageLoaded(PalettureDrawable image) {
	}

	@Override
	public void OnNextImageLoaded(PalettureDrawable image) {
	}

	/**
	 * Portrait sets the fading views at the current queue level. Non-fullscreen layouts color the
	 * art backgrounds and fill art2 with the tint, and color the top bar too unless it is already
	 * among the fading views (the fill layout). Fullscreen filters the title container, and wide
	 * layouts tint the text boxes.
	 */
	private void tintScreen() {
		if (!mIsLand) {
			setTintablesTint(Utils.ColorForLevel(mTint,
					mQueueVisible ? 1f : 0f));
			if (mLayout != R.layout.audioplayer_screen_fullscreen) {
				if (mLayout != R.layout.audioplayer_screen_fill)
					mTopTopBar.setBackgroundColor(mTint);
				mAlbumArt.setBackgroundColor(mTint);
				mAlbumArt2.setImageDrawable(new ColorDrawable(mTint));
			} else
				mRoot.findViewById(R.id.title_container)
						.getBackground()
						.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
		} else
			setTextBoxesTint(mTint);
	}

	/**
	 * While the artwork pager slides in portrait, the tint blends from the current artwork's color
	 * toward the neighbour's. Example: percentage 0.3 with direction > 0 gives mixColors(current,
	 * next, 0.3); percentage 1 uses the neighbour's color outright.
	 */
	private AlbumArter.OnPageSlideListener mSliderListener = new AlbumArter.OnPageSlideListener() {

		@Override
		public void onPageSlide(float percetage, int direction) {
			if (!mIsLand) {
				PalettureDrawable image = mLoader.getCurrentArtwork();
				if (image != null && mTintingEnabled) {
					mTint = image.getBestDarkColor(DefaultVibrantTint);
					if (percetage == 0) // no change
						tintScreen();
					else {
						if (direction > 0)
							image = mLoader.getNextArtwork();
						else
							image = mLoader.getPreviousArtwork();
						// If the neighbour has no artwork, the current color stays.
						if (image != null)
							mTint = percetage == 1 ? image
									.getBestDarkColor(DefaultVibrantTint)
									: Utils.mixColors(mTint, image
											.getBestDarkColor(DefaultVibrantTint),
											percetage);
						tintScreen();
					}
				} else {
					// With tinting off or no current artwork, the slide keeps the theme color.
					mTint = mThemeTint;
					tintScreen();
				}
			}
		}
	};

	// consumes every touch event on the artwork views
	private View.OnTouchListener mWorkAround = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
}
