/*
 * Keeps recent PCM in a BASS push stream so an FFT can be read from it for display.
 * updateVizualizer feeds data in and getFFT takes it out. An atomic counter tracks the queued
 * bytes, and when adding a chunk would reach VizualBuffer the stream is rewound so it never backs
 * up. The stream handle and the on/off flag sit together in one immutable State, so each is
 * swapped at the same moment as the other.
 */
package com.ellevik.newplayer.audio.player;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class Vizualizer{

    /**
     * Bytes pushed but not yet consumed by an FFT read.
     */
    private final AtomicLong mVizBufAm=new AtomicLong(0);
    private final AtomicReference<State> mState;
    /**
     * Size limit in bytes for queued data, compared against mVizBufAm.
     */
    long VizualBuffer;
    private final float[] FFT;
    private final ByteBuffer Temp;

    Vizualizer(final int buffer){
        mState=new AtomicReference<>(new State(0, false));
        FFT=new float[512];
        VizualBuffer=buffer;
        // 2048 bytes holds the 512 floats that a 1024-point FFT returns.
        Temp=ByteBuffer.allocateDirect(2048);
        Temp.order(null);
    }

    void init(){
        final State state=mState.get();
        if(state.VizualizationBuffer==0){
            // Stereo decode-only push stream at the device rate, created only when none exists;
            // the enabled flag is carried over.
            final State NewState=new State(BASS.BASS_StreamCreate(MyPlayer.NativeSamleRate, 2,
                    BASS.BASS_STREAM_DECODE, BASS.STREAMPROC_PUSH, null),state.IsEnabled);
            mState.set(NewState);
        }
    }

    void free(){
        // The empty, disabled State is swapped in before freeing, so readers that see the new
        // State skip the old handle.
        final State state=mState.getAndSet(new State(0, false));
        final int viz=state.VizualizationBuffer;
        if(viz!=0){
            BASS.BASS_ChannelStop(viz);
            BASS.BASS_StreamFree(viz);
            mVizBufAm.set(0);
        }
    }

    void flush(){
        int curVisualBuffer=mState.get().VizualizationBuffer;
        if(curVisualBuffer!=0){
            long buf;
            // Rewinds the stream to drop queued data, then resets the counter; the loop repeats if
            // a writer changed the counter in between.
            do{
                buf=mVizBufAm.get();
                if(buf>0){
                    BASS.BASS_ChannelSetPosition(curVisualBuffer, 0, BASS.BASS_POS_BYTE);
                }
            }while(!mVizBufAm.compareAndSet(buf, 0));
        }
    }

    void setEnabled(final boolean enabled){
        final State state=mState.get();
        if(state.IsEnabled!=enabled){
            mState.set(new State(state.VizualizationBuffer, enabled));
            // Disabling also drops queued samples, so re-enabling starts from fresh audio.
            if(!enabled) flush();
        }
    }

    float[] getFFT(){
        int res;
        final State state = mState.get();
        int curVisualBuffer=state.VizualizationBuffer;
        if(curVisualBuffer != 0 && state.IsEnabled){
            Temp.clear();
            res=BASS.BASS_ChannelGetData(curVisualBuffer, Temp,  BASS.BASS_DATA_FFT1024);
            // res is the number of sample bytes BASS consumed, and the counter drops by that much
            // but not below zero: 6000 queued minus 4096 read leaves 1904. The returned array is
            // shared and is overwritten on the next call.
            if(res>=0){
                long buf;
                long update;
                do{
                    buf=mVizBufAm.get();
                    if(buf!=0) {
                        update = Math.max(0, buf - res);
                    } else{
                        break;
                    }
                }while(!mVizBufAm.compareAndSet(buf, update));
                Arrays.fill(FFT, 0);
                Temp.asFloatBuffer().get(FFT);
                return FFT;
            }
        }
        return null;
    }

    void updateVizualizer(int res,ByteBuffer data){
        final State state=mState.get();
        if(state.IsEnabled){
            int curVisualBuffer=state.VizualizationBuffer;
            long buf;
            long update;
            boolean flushed=false;
            do{
                buf=mVizBufAm.get();
                // After a rewind, retries count only the new chunk. With a limit of 8192, 6000
                // queued plus a 4096-byte chunk makes 10096, so the stream is rewound and the
                // counter becomes 4096.
                if(flushed){
                    update=res;
                }else{
                    update=buf+res;
                }
                if(update>=VizualBuffer){
                    BASS.BASS_ChannelSetPosition(curVisualBuffer, 0, BASS.BASS_POS_BYTE);
                    flushed=true;
                    update=res;
                }
            }while(!mVizBufAm.compareAndSet(buf, update));
            BASS.BASS_StreamPutData(curVisualBuffer, data, res);
        }
    }

    private final static class State{
        final int VizualizationBuffer;
        final boolean IsEnabled;
        State(final int buffChan,final boolean enabled){
            VizualizationBuffer=buffChan;
            IsEnabled=enabled;
        }
    }

}
