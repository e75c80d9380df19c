/*
 * Holds the user's internet radio stations as Track entries in a process-wide singleton, stored in
 * the private "MyRadio" preferences under the "stations" key. The in-memory list is guarded by the
 * instance lock. addRadio and deleteRadio change the list and then call save, which serializes it,
 * commits it and notifies listeners after the lock is released. Readers call loadIfNeeded or load
 * before getRadios.
 */
package com.ellevik.newplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellevik.newplayer.loaders.content.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NetRadioProvider {

    private static NetRadioProvider sInstance;
    
    private final SharedPreferences mPreferences;
    /**
     * load replaces this list wholesale. Each entry's id is its index at the time it was created.
     */
    private List<Track> mRadios = new ArrayList<Track>();
    /**
     * Copy-on-write lets listeners register or unregister during notification without breaking the
     * loop; adding the same listener twice has no effect.
     */
    private final Set<OnChangedListener> mListeners = new CopyOnWriteArraySet<OnChangedListener>();
    
    private NetRadioProvider(final SharedPreferences prefs){
        mPreferences = prefs;
    }
    
    /**
     * Locked on the class so only one instance is ever made; the context is used only on the first
     * call.
     */
    public static final NetRadioProvider getInstance(final Context context){
        synchronized (NetRadioProvider.class) {
        	if(sInstance == null){
        		SharedPreferences prefs = context.getSharedPreferences("MyRadio", Context.MODE_PRIVATE);
                sInstance = new NetRadioProvider(prefs);
            }
            return sInstance;
        }
    }
    
    public final int getNumberOfRadios(){
    	synchronized (this) {
			return mRadios.size();
		}
    }
    
    /**
     * The id is the current size, so a fourth station gets id 3.
     */
    public final void addRadio(final String name, final String path){
    	synchronized (this) {
    		mRadios.add(makeEntry(mRadios.size(), name, path));
		}
    	save();
    }
    
    /**
     * Only the first entry matching both name and path is removed, and TextUtils.equals treats two
     * nulls as equal. When nothing matches, the method returns without saving or notifying.
     */
    public final void deleteRadio(final String name, final String path){
    	int idx = -1;
    	int tot;
    	synchronized (this) {
	    	tot = mRadios.size();
	    	for(int i = 0; i < tot; i++){
	    		Track entry = mRadios.get(i);
	    		if(TextUtils.equals(name, entry.Name) && TextUtils.equals(path, entry.FilePath)){
	    			idx = i;
	    			break;
	    		}
	    	}
	    	if(idx == -1) return;
	    	mRadios.remove(idx);
    	}
    	save();
    }
    
    /**
     * Copies the stations into the caller's collection and returns this so calls can be chained.
     */
    public final NetRadioProvider getRadios(Collection<Track> radios){
    	synchronized (this) {
	    	radios.addAll(mRadios);
	    	return this;
    	}
    }
    
    /**
     * The list is read from preferences only while the in-memory list is empty.
     */
    public final NetRadioProvider loadIfNeeded(){
    	synchronized (this) {
			if(!mRadios.isEmpty())return this;
		}
    	return load();
    }
    
    /**
     * Stored text takes the form "name,,path;;" for each station. For example, "A,,u1;;B,,u2;;"
     * splits into two entries with ids 0 and 1. Any piece that does not split into exactly two
     * parts is skipped but still uses up its index. A missing key leaves the list unchanged, and
     * listeners are not notified.
     */
    public final NetRadioProvider load(){
    	String raw = mPreferences.getString("stations", null);
    	if(raw != null) {
    		final String[] entries = raw.split(";;");
    		List<Track> resultList = new ArrayList<Track>();
    	    String[] meta ;
    	    int tot = entries.length;
    	    for(int i = 0; i < tot; i++){
    	        meta = entries[i].split(",,");
    	        if(meta.length != 2) continue;
    	        resultList.add(makeEntry(i, meta[0], meta[1]));
    	    }
    	    synchronized (this) { mRadios = resultList;}
    	}
    	return this;
    }

	/**
	 * The string is built under the lock but written outside it. An empty list writes null, which
	 * removes the key. commit writes synchronously before listeners are told.
	 */
	private final void save() {
		String res = null;
		synchronized (this) {
			if(!mRadios.isEmpty()){
				StringBuilder sb = new StringBuilder();
				for(Track entry : mRadios){
					sb.append(entry.Name).append(",,").append(entry.FilePath).append(";;");
				}
				res = sb.toString();
			}
		}
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString("stations", res);
		ed.commit();
		notifyChange();
	}
	
	/**
	 * Station entries use a fixed "Stream" album and artist, with the album and artist ids equal
	 * to the station id.
	 */
	private final Track makeEntry(long id, String name, String path){
		return new Track.Builder(id, name, path)
		.setAlbum("Stream")
		.setAlbumID(id)
		.setArtist("Stream")
		.setArtistID(id)
		.build();
	}
	
	private void notifyChange(){
		for(OnChangedListener l : mListeners){
			l.onChanged();
		}
	}
	
	public void registerListener(OnChangedListener l){
		mListeners.add(l);
	}
	
	public void unregisterListener(OnChangedListener l){
		mListeners.remove(l);
	}
	
	public static interface OnChangedListener {

		void onChanged();
		
	}
}
