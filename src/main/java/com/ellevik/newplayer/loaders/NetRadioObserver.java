/*
 * Forwards NetRadioProvider change events to a loader's onContentChanged, which reloads a started
 * loader or marks it changed for its next start.
 */
package com.ellevik.newplayer.loaders;

import android.support.v4.content.AsyncTaskLoader;

import com.ellevik.newplayer.NetRadioProvider;

final class NetRadioObserver implements NetRadioProvider.OnChangedListener {
	private AsyncTaskLoader mClient;
	NetRadioObserver(AsyncTaskLoader client)
	{
		mClient = client;
	}
	
	@Override
	public void onChanged() {
		mClient.onContentChanged();
	}
	
}
