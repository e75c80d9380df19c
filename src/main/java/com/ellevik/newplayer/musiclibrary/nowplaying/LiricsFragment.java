package com.ellevik.newplayer.musiclibrary.nowplaying;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.lyrics.Lyrics;
import com.ellevik.newplayer.lyrics.LyricsManager;
import com.ellevik.newplayer.lyrics.Sentence;
import com.ellevik.newplayer.themes.Themer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the current song's lyrics: timed ones from an .lrc file beside the song, else the ones
 * embedded in its tags. While resumed, timed lyrics follow playback: the line being sung is
 * highlighted and scrolled to the middle. PlayerFragment calls onMetaChanged when the song changes.
 */
public class LiricsFragment extends Fragment {
	private static final int POLL = 500;

	private final Handler mHandler = new Handler();
	private ScrollView mScroll;
	private TextView mText;
	private LyricsLoaderTask mTask;
	/**
	 * Set only for timed lyrics: the lines, where each starts in mSpannable (plus its end), and the
	 * highlighted line or -1.
	 */
	private ArrayList<Sentence> mSentences;
	private int[] mLineStarts;
	private SpannableString mSpannable;
	private int mCurrentLine = -1;
	private ForegroundColorSpan mHighlightSpan;
	private final StyleSpan mBoldSpan = new StyleSpan(Typeface.BOLD);

	public LiricsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Themer theme = ((Themer.Themeable) getActivity()).getThemer();
		mHighlightSpan = new ForegroundColorSpan(theme.getColor("text_npq_primary"));
		final int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mText = new TextView(getActivity());
		mText.setTextColor(theme.getColor("text_npq_secondary"));
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		mText.setPadding(padding, padding, padding, padding);
		mScroll = new ScrollView(getActivity());
		mScroll.addView(mText);
		onMetaChanged();
		return mScroll;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSentences != null) {
			mHandler.removeCallbacks(mPoll);
			mPoll.run();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mPoll);
	}

	@Override
	public void onDestroyView() {
		if (mTask != null)
			mTask.cancel(false);
		mTask = null;
		mHandler.removeCallbacks(mPoll);
		mSentences = null;
		mText = null;
		mScroll = null;
		super.onDestroyView();
	}

	/**
	 * Loads the lyrics of the current song. Before the view exists it does nothing, since
	 * onCreateView loads them.
	 */
	void onMetaChanged() {
		if (mText == null)
			return;
		if (mTask != null)
			mTask.cancel(false);
		mTask = null;
		setLyrics(null);
		final long id = MusicUtils.getCurrentAudioId();
		if (id != -1) {
			mTask = new LyricsLoaderTask(this);
			mTask.execute(id);
		}
	}

	private void setLyrics(Lyrics lyrics) {
		mHandler.removeCallbacks(mPoll);
		mSentences = null;
		mCurrentLine = -1;
		if (lyrics == null || lyrics.isEmpty()) {
			mText.setText(null);
		} else if (lyrics.isTimeSync()) {
			// The text is built from the lines, so the place of each line in it is known.
			final ArrayList<Sentence> sentences = lyrics.getSentences();
			final StringBuilder builder = new StringBuilder();
			mLineStarts = new int[sentences.size() + 1];
			for (int i = 0; i < sentences.size(); i++) {
				mLineStarts[i] = builder.length();
				builder.append(sentences.get(i).getContent()).append('\n');
			}
			mLineStarts[sentences.size()] = builder.length();
			mSpannable = new SpannableString(builder);
			mText.setText(mSpannable);
			mSentences = sentences;
			if (isResumed())
				mPoll.run();
		} else {
			mText.setText(lyrics.getAllText());
		}
		mScroll.scrollTo(0, 0);
	}

	private void showLine(int line) {
		mCurrentLine = line;
		mSpannable.removeSpan(mHighlightSpan);
		mSpannable.removeSpan(mBoldSpan);
		if (line >= 0) {
			mSpannable.setSpan(mHighlightSpan, mLineStarts[line], mLineStarts[line + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSpannable.setSpan(mBoldSpan, mLineStarts[line], mLineStarts[line + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// TextView keeps a copy of the spans, so the text is set again.
		mText.setText(mSpannable);
		final Layout layout = mText.getLayout();
		if (line >= 0 && layout != null) {
			final int top = mText.getPaddingTop() + layout.getLineTop(layout.getLineForOffset(mLineStarts[line]));
			mScroll.smoothScrollTo(0, top - mScroll.getHeight() / 2);
		}
	}

	private final Runnable mPoll = new Runnable() {

		@Override
		public void run() {
			final long position = MusicUtils.position();
			int line = -1;
			for (int i = 0; i < mSentences.size(); i++) {
				if (mSentences.get(i).isInTime(position)) {
					line = i;
					break;
				}
			}
			if (line != mCurrentLine)
				showLine(line);
			mHandler.postDelayed(this, POLL);
		}
	};

	/**
	 * Finds the song's file and reads its lyrics off the UI thread. The result is null when the
	 * song or its lyrics are not found.
	 */
	private static final class LyricsLoaderTask extends AsyncTask<Long, Void, Lyrics> {
		/**
		 * Weak, so a pending task doesn't keep the fragment alive.
		 */
		private final WeakReference<LiricsFragment> mFragmentReference;
		private final Context mContext;

		LyricsLoaderTask(LiricsFragment fragment) {
			mFragmentReference = new WeakReference<LiricsFragment>(fragment);
			mContext = fragment.getActivity().getApplicationContext();
		}

		@Override
		protected Lyrics doInBackground(Long... ids) {
			String path = null;
			final Cursor c = MusicUtils.query(mContext, Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA },
					Media._ID + "=?", new String[] { String.valueOf(ids[0]) }, null);
			if (c != null) {
				if (c.moveToFirst())
					path = c.getString(0);
				c.close();
			}
			if (path == null)
				return null;

			Lyrics lyrics = null;
			final int dot = path.lastIndexOf('.');
			final File lrc = new File((dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ".lrc");
			if (lrc.isFile()) {
				try {
					final InputStream in = new FileInputStream(lrc);
					try {
						lyrics = LyricsManager.createFromLrc(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// An unreadable .lrc leaves the embedded lyrics to try.
				}
			}
			if (lyrics == null || lyrics.isEmpty())
				lyrics = LyricsManager.createFromFile(path);
			return lyrics;
		}

		@Override
		protected void onPostExecute(Lyrics lyrics) {
			final LiricsFragment fragment = mFragmentReference.get();
			if (fragment != null && fragment.mTask == this) {
				fragment.mTask = null;
				fragment.setLyrics(lyrics);
			}
		}
	}
}
