/*
 * Base for the now-playing bar. newInstance picks a wide or tablet layout or a phone layout from
 * resource flags. The base keeps the current track's title, artist, album and ids, and refreshes
 * them from MusicUtils.sService when the service binds or a metachanged event arrives; it then
 * calls onMetaChanged so the subclass can redraw. It also supplies themed drawables for the media
 * buttons by action and state, and a click listener that either shuffles all tracks or opens the
 * player. The host fragment saves and restores these fields through a Bundle.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.controls.MediaButton;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

abstract class NowPlayingBarDelegate implements CurrentArtworkLoader.ImageLoaderCallback, MediaButton.ActionStateDrawableFactory, MusicServiceActivity.MusicEventListener {

	private String mSong, mAlbum, mArtist;
	/**
	 * -1 means there is no current track, and the info click listener uses it to choose
	 * shuffle-all.
	 */
	private long mAudioId = -1, mAlbumId = -1;

	private boolean mIsVisible = true;

	private MusicPlayerActivity mHost;
	private Themer mTheme;

	public abstract View createView(LayoutInflater inflater, ViewGroup view);

	public abstract ImageView getArtView();

	protected abstract void requestNavigateToPlayer();

	protected abstract void onMetaChanged();

	public abstract void OnCurrentImageLoaded(PalettureDrawable art);

	public abstract void OnNextImageLoaded(PalettureDrawable art);

	public abstract void OnPrevImageLoaded(PalettureDrawable art);

	NowPlayingBarDelegate(MusicPlayerActivity host) {
		mHost = host;
		mTheme = mHost.getThemer();
	}

	public final static NowPlayingBarDelegate newInstance(Fragment hostFragment) {
		MusicPlayerActivity host = (MusicPlayerActivity) hostFragment.getActivity();
		Resources resources = host.getResources();
		// Either flag selects the wide or tablet bar, and only the phone bar is given the
		// fragment's LoaderManager.
		if (resources.getBoolean(R.bool.wide_layots) || resources.getBoolean(R.bool.is_big)) {
			return new NowPlayingBarLandTab(host);
		} else {
			return new NowPlayingBarPortPhone(host, hostFragment.getLoaderManager());
		}
	}

	/**
	 * A null bundle keeps the defaults, so the audio and album ids stay -1.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mAudioId = savedInstanceState.getLong("aid");
			mSong = savedInstanceState.getString("cursong");
			mArtist = savedInstanceState.getString("curartist");
			mAlbum = savedInstanceState.getString("curalbum");
			mAlbumId = savedInstanceState.getLong("albid");
		}
	}

	public void saveInstanceState(Bundle outState) {
		outState.putLong("aid", mAudioId);
		outState.putString("cursong", mSong);
		outState.putString("curartist", mArtist);
		outState.putString("curalbum", mAlbum);
		outState.putLong("albid", mAlbumId);
	}

	/**
	 * Reads the fields one by one from the service. On any exception, including a missing service,
	 * only mAudioId is reset to -1, and the fields already read keep their new values: if
	 * getAlbumId throws, the title, artist and album are new while the album id is old.
	 */
	private void RefreshInfo() {
		try {
			mSong = MusicUtils.sService.getTrackName();
			mArtist = MusicUtils.sService.getArtistName();
			mAlbum = MusicUtils.sService.getAlbumName();
			mAlbumId = MusicUtils.sService.getAlbumId();
			mAudioId = MusicUtils.sService.getAudioId();
		} catch (Exception e) {
			mAudioId = -1;
		}
	}

	protected String getTitle() {
		return mSong;
	}

	protected String getAlbum() {
		return mAlbum;
	}

	protected long getAlbumId() {
		return mAlbumId;
	}

	protected long getAudioId() {
		return mAudioId;
	}

	protected String getArtist() {
		return mArtist;
	}

	protected Themer getTheme() {
		return mTheme;
	}

	protected MusicPlayerActivity getActivity() {
		return mHost;
	}

	/**
	 * The animated transition runs only while the artwork loader is idle, and otherwise the player
	 * is shown directly.
	 */
	protected void navigateToPlayer(ImageView art) {
		if (!CurrentArtworkLoader.getInstance(mHost).isLoading()) {
			mHost.animateToPlayer(art);
		} else {
			mHost.showPlayer();
		}
	}

	protected final View.OnClickListener getInfoClickListener() {
		return mInfoClickListener;
	}

	private final View.OnClickListener mInfoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mAudioId == -1) {
				MusicUtils.makeAllShuffle(mHost);
			} else {
				requestNavigateToPlayer();
			}
		}
	};

	public void setVisible(boolean isVisible) {
		mIsVisible = isVisible;
	}

	protected boolean isVisible() {
		return mIsVisible;
	}

	@Override
	public void dispatchServiceBound() {
		RefreshInfo();
		onMetaChanged();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		// Only the metachanged event refreshes the fields, and every other event is ignored.
		if ("com.ellevik.newplayer.ncs.metachanged".equals(what)) {
			RefreshInfo();
			onMetaChanged();
		}
	}

	@Override
	public Drawable getActionDrawableForState(int action, int state) {
		Drawable drawable = null;
		switch (action) {
			case 1:
				drawable = (state == 1 ? mTheme.getDrawable("nb_pause_light") : mTheme.getDrawable("nb_play_light"));
				break;
			case 2:
				switch (state) {
					case 1:
						drawable = mTheme.getDrawable("nb_mp_repeat_once_btn_light");
						break;
					case 2:
						drawable = mTheme.getDrawable("nb_mp_repeat_all_btn_light");
						break;
					default:
						drawable = mTheme.getDrawable("nb_mp_repeat_off_btn_light");
				}
				break;
			case 3:
				switch (state) {
					case 1:
					case 2:
						drawable = mTheme.getDrawable("nb_mp_shuffle_on_btn_light");
						break;
					default:
						drawable = mTheme.getDrawable("nb_mp_shuffle_off_btn_light");
				}
				break;
		}
		return drawable;
	}

}
