package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the list loaders: keeps the last delivered result and reloads when the content under
 * mUri changes. Subclasses implement loadInBackground only.
 */
public abstract class UriLoader<D> extends AsyncTaskLoader<D> {

	protected final Uri mUri;
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	private boolean mObserving;
	private D mData;

	public UriLoader(Context context, Uri uri)
	{
		super(context);
		mUri = uri;
	}

	@Override
	public void deliverResult(D data)
	{
		// Nothing is delivered after a reset.
		if(isReset())
			return;
		mData = data;
		if(isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading()
	{
		if(!mObserving)
		{
			getContext().getContentResolver().registerContentObserver(mUri, true, mObserver);
			mObserving = true;
		}
		if(mData != null)
			deliverResult(mData);
		if(takeContentChanged() || mData == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		onStopLoading();
		mData = null;
		if(mObserving)
		{
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			mObserving = false;
		}
	}
}
