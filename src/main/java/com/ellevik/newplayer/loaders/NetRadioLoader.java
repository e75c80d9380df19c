/*
 * Supplies the internet radio stations held by NetRadioProvider as Track objects and reloads when
 * the provider reports a change. onStartLoading registers one NetRadioObserver on the first start,
 * and onReset removes it.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.ellevik.newplayer.NetRadioProvider;
import com.ellevik.newplayer.loaders.content.Track;

import java.util.ArrayList;
import java.util.List;

public class NetRadioLoader extends UriLoader<List<Track>> {
	
	private NetRadioObserver mObserver;

	@Override
	public List<Track> loadInBackground()
	{	
		List<Track> radios = null;
		NetRadioProvider net = NetRadioProvider.getInstance(getContext()).loadIfNeeded();
		// With no radios the result stays null instead of an empty list.
		if(net.getNumberOfRadios() > 0)
		{
			radios = new ArrayList<Track>();
			net.getRadios(radios);
		}
		return radios;
	}
	
	public NetRadioLoader(Context context)
	{
		super(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	protected void onStartLoading()
	{
		// The null check stops repeated starts from registering a second listener.
		if(mObserver == null)
		{
			mObserver = new NetRadioObserver(this);
			NetRadioProvider.getInstance(getContext()).registerListener(mObserver);
		}
		super.onStartLoading();
	}
	
	@Override
	protected void onReset()
	{
		if(mObserver != null)
		{
			NetRadioProvider.getInstance(getContext()).unregisterListener(mObserver);
			mObserver = null;
		}
		super.onReset();
	}
}
