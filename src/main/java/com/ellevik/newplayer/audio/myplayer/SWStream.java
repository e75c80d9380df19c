/*
 * Wraps a BASS channel that was already created elsewhere, whose handle arrives in the params, and
 * caches its length in bytes and in milliseconds. Positions are converted between milliseconds and
 * bytes for reporting and seeking. A remote stream is always freed on a background thread. Once
 * startTrackingMetadata runs, a remote stream's metadata is read on a background thread straight
 * away and again on each BASS tag or Ogg stream change, and results that are not empty go to the
 * player through postMetadata.
 */
package com.ellevik.newplayer.audio.myplayer;

import com.un4seen.bass.BASS;

final class SWStream extends Stream {

	private final int PlaySource;

	private final long mDurationBytes;
	private final long mDurationMilis;

	SWStream(StreamParams params, MyPlayer player) {
		super(params, player);
		this.PlaySource = params.handle;

		mDurationBytes = BASS.BASS_ChannelGetLength(PlaySource, BASS.BASS_POS_BYTE);
		// The cast truncates to whole milliseconds, so 2.5004 s becomes 2500.
		mDurationMilis = (long) (BASS.BASS_ChannelBytes2Seconds(PlaySource, mDurationBytes) * 1000);
	}

	@Override
	public long getCurrentPosition() {
		final double pos = BASS.BASS_ChannelBytes2Seconds(PlaySource, BASS.BASS_ChannelGetPosition(PlaySource, BASS.BASS_POS_BYTE));

		return (long) (pos * 1000);
	}

	@Override
	public long getDuration() {
		return mDurationMilis;
	}

	@Override
	protected long getDurationBytes() {
		return mDurationBytes;
	}

	@Override
	protected void onSeek(long milis) {
		double pos = milis / 1000d;
		long bytepos = BASS.BASS_ChannelSeconds2Bytes(PlaySource, pos);
		// A seek past the end is clamped to the channel length, so 300000 ms on a 240 s track
		// lands on the last byte.
		if (bytepos > mDurationBytes) bytepos = mDurationBytes;
		BASS.BASS_ChannelSetPosition(PlaySource, bytepos, BASS.BASS_POS_BYTE);
	}

	@Override
	public void free(boolean async) {
		super.free(async || !isLocal());
	}

	@Override
	protected boolean startTrackingMetadata() {
		if (isLocal()) {
			// metadata is only tracked for remote streams
			return false;
		}
		// The first read happens now, so tags present at start are posted before any sync fires.
		doMetadata();
		BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_META, 0, metaSync, 0);
		BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0);
		return true;
	}


	private final BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {

		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			doMetadata();
		}
	};

	private final void doMetadata() {
		new Thread() {

			@Override
			public void run() {
				final Metadata meta = Metadata.readFromStream(PlaySource);
				if (!meta.isEmpty()) postMetadata(meta);
			}
		}.start();
	}


}
