/*
 * Represents one audio file as a BASS decoding stream that can only be heard through a BASSmix
 * mixer. Callers attach it to a mixer, start, pause or seek it, and fade it with volume envelopes.
 * BASS syncs report back to the owning InternalPlayer. The track end and the end of a fade-away
 * both call OnSourceEnded. The point where an automatic fade-out should start calls
 * OnSourceWantsFadeAway.
 */
package com.ellevik.newplayer.audio.player;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSmix;

import java.io.IOException;

class SWAudioSource implements AudioSourceUtils.AudioSource{

    private final int PlaySource;
    private int MixerOutput;
    private volatile boolean isReleased;
    private final String Path;
    /**
     * Full decoded length in bytes; setUpAutoFader measures its trigger point back from here.
     */
    private final long mDurationBytes;
    private final long mDurationMilis;
    private final InternalPlayer mOwner;
    /**
     * Handle of the auto-fade sync, or 0 when none is set; fadeAway clears it.
     */
    int StartFaderSync;

    private SWAudioSource(int channelSrc,String path,final InternalPlayer player){
        PlaySource=channelSrc;
        Path=path;
        mOwner=player;
        mDurationBytes=BASS.BASS_ChannelGetLength(PlaySource,BASS.BASS_POS_BYTE);
        mDurationMilis=(long)(BASS.BASS_ChannelBytes2Seconds(PlaySource, mDurationBytes)*1000);

        // Fires when decoding reaches the end of the stream, however playback got there.
        BASS.BASS_ChannelSetSync(PlaySource,BASS.BASS_SYNC_END,0,EndSync,0);
    }

    @Override
    public void play() {
        // Clears the mixer pause flag; the mixer, not the stream, is what starts and stops
        // playback.
        BASSmix.BASS_Mixer_ChannelFlags(PlaySource, 0, BASSmix.BASS_MIXER_PAUSE);
    }

    @Override
    public void pause() {
        BASSmix.BASS_Mixer_ChannelFlags(PlaySource, BASSmix.BASS_MIXER_PAUSE, BASSmix.BASS_MIXER_PAUSE);
    }

    @Override
    public long getCurrentPosition() {
        double pos=BASS.BASS_ChannelBytes2Seconds(PlaySource, BASS.BASS_ChannelGetPosition(PlaySource, BASS.BASS_POS_BYTE));
        return (long)(pos*1000);
    }

    @Override
    public long getDuration() {
        return mDurationMilis;
    }

    @Override
    public void seek(long milis) {
        double pos=(double)milis/1000;
        // Clamps past-the-end requests, so seek(999999) on a 200000 ms track goes to the 200 s
        // point.
        if(pos>mDurationMilis/1000.0)pos=mDurationMilis/1000.0;
        final long bytepos=BASS.BASS_ChannelSeconds2Bytes(PlaySource, pos);
        BASS.BASS_ChannelSetPosition(PlaySource, bytepos, BASS.BASS_POS_BYTE);
    }

    @Override
    public void attach(int mixer) {
        MixerOutput=mixer;
        // BASS_MIXER_DOWNMIX has the mixer convert the channel to the mixer's channel count.
        BASSmix.BASS_Mixer_StreamAddChannel(MixerOutput, PlaySource, BASSmix.BASS_MIXER_DOWNMIX );
    }

    @Override
    public void detach() {
        MixerOutput=0;
        BASSmix.BASS_Mixer_ChannelRemove(PlaySource);
    }

    @Override
    public void free(final boolean async) {
        // Marked released first so isReleased is already true while the async free runs on its own
        // thread.
        isReleased=true;
        MixerOutput=0;
        if(async){
            new Thread(){
                @Override
                public void run(){
                    BASS.BASS_ChannelStop(PlaySource);
                    BASS.BASS_StreamFree(PlaySource);
                }
            }.start();
        }else{
            BASS.BASS_ChannelStop(PlaySource);
            BASS.BASS_StreamFree(PlaySource);
        }
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public boolean isAttached() {
        return (MixerOutput!=0);
    }

    @Override
    public String getPath() {
        return Path;
    }

    @Override
    public void setUpAutoFader(final double durationSecs) {
        if(StartFaderSync==0){
            // Trigger point is the length minus the fade time: a 200 s track with a 3 s fade fires
            // at the 197 s byte offset. The zero check keeps repeated calls from adding a second
            // sync.
            final long starpos=mDurationBytes-BASS.BASS_ChannelSeconds2Bytes(PlaySource, durationSecs);
            StartFaderSync=BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_POS, starpos, CrossfadeStartSync, 0);
        }
    }

    @Override
    public void fadeAway(final double durationSecs,final boolean setSync) {
        // Envelope positions are converted with the mixer handle because BASSmix places envelope
        // nodes on the mixer's output timeline; volume goes from 1 to 0 over durationSecs.
        final BASSmix.BASS_MIXER_NODE[] nodes=new BASSmix.BASS_MIXER_NODE[]{
                new BASSmix.BASS_MIXER_NODE(0, 1),
                new BASSmix.BASS_MIXER_NODE(BASS.BASS_ChannelSeconds2Bytes(MixerOutput, durationSecs), 0)
        };
        BASSmix.BASS_Mixer_ChannelSetEnvelope(PlaySource, BASSmix.BASS_MIXER_ENV_VOL, nodes, nodes.length);
        if(setSync){
            if(StartFaderSync!=0){//if user requested fadeaway without waiting for auto fade, remove automatic fader
                BASS.BASS_ChannelRemoveSync(PlaySource, StartFaderSync);
                StartFaderSync=0;
            }
            // End sync sits durationSecs past the current stream position, so the source reports
            // ended just as the fade reaches silence.
            final long pos=BASS.BASS_ChannelGetPosition(PlaySource, BASS.BASS_POS_BYTE)+
                    BASS.BASS_ChannelSeconds2Bytes(PlaySource, durationSecs);
            BASS.BASS_ChannelSetSync(PlaySource,BASS.BASS_SYNC_POS,pos,CrossfadeEndSync,0);
        }
    }

    @Override
    public void fadeIn(final double durationSecs) {
        // Same timeline as fadeAway but rising from 0 to 1; no sync is set, so fading in never
        // ends the source.
        final BASSmix.BASS_MIXER_NODE[] nodes=new BASSmix.BASS_MIXER_NODE[]{
                new BASSmix.BASS_MIXER_NODE(0, 0),
                new BASSmix.BASS_MIXER_NODE(BASS.BASS_ChannelSeconds2Bytes(MixerOutput, durationSecs), 1)
        };
        BASSmix.BASS_Mixer_ChannelSetEnvelope(PlaySource, BASSmix.BASS_MIXER_ENV_VOL, nodes, nodes.length);
    }

    private final BASS.SYNCPROC EndSync=new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            ended();
        }
    };

    private final BASS.SYNCPROC CrossfadeEndSync=new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            ended();
        }
    };

    private final BASS.SYNCPROC CrossfadeStartSync=new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            triggerFader();
        }
    };

    private void ended(){
        mOwner.OnSourceEnded(this);
    }

    private void triggerFader(){
        mOwner.OnSourceWantsFadeAway(this);
    }

    static SWAudioSource create(String path,final InternalPlayer player) throws IOException{
        final int chan=BASS.BASS_StreamCreateFile(path, 0, 0,
                BASS.BASS_STREAM_DECODE);
        if(chan==0){
            throw new IOException("prepare error "+BASS.BASS_ErrorGetCode()+" file: "+path);
        }else
            return new SWAudioSource(chan,path,player);
    }
}
