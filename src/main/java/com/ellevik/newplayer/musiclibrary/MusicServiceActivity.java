/*
 * Base activity that binds to the music service, relays the service's broadcasts to registered
 * listeners and asks for storage permission. The service is bound in onCreate, unbound in onStop
 * and bound again in onStart when the token was cleared; the broadcast receiver is registered in
 * onStart and unregistered in onStop. Listeners are held as weak references keyed by their class's
 * simple name, told when the service binds and, while it stays bound, given each received
 * broadcast.
 */
package com.ellevik.newplayer.musiclibrary;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class MusicServiceActivity extends ActionBarActivity implements	ServiceConnection{
	private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE=1;
	private MusicUtils.ServiceToken mToken=null;
	private boolean ServiceBound=false;
	/**
	 * One listener per class simple name; the weak references do not keep listeners alive, and
	 * cleared entries are skipped, not removed.
	 */
	private HashMap<String,WeakReference<MusicEventListener>> mMusicListeners= new HashMap<String,WeakReference<MusicEventListener>>();

	
	public static interface MusicEventListener{
		void dispatchServiceBound();
		void dispatchDataUpdate(Intent intent,String action);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// First bind; the later onStart sees a token and does not bind again.
		this.mToken = MusicUtils.bindToService(this, this);
		super.onCreate(savedInstanceState);

	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onResume(){
		super.onResume();
		// Asked on every resume while storage access is still missing.
		if (!PermissionUtils.hasStorageAccessPermission(this)){
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; the service is unbound and marked unbound until
		// the next bind.
		unregisterReceiver(mTrackListListener);
		MusicUtils.unbindFromService(mToken);
		mToken = null;
		ServiceBound=false;
		if (isChangingConfigurations()){
			MusicUtils.setNavigatingInside();
			MusicUtils.notifyForegroundStateChanged(this,false);
			MusicUtils.setNavigatingInside();
		}else{
			MusicUtils.notifyForegroundStateChanged(this,false);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		MusicUtils.notifyForegroundStateChanged(this,true);
        final IntentFilter f = new IntentFilter();
        f.addAction("com.ellevik.newplayer.ncs.metachanged");
        f.addAction("com.ellevik.newplayer.ncs.queuechanged");
        f.addAction("com.ellevik.newplayer.ncs.QWTO");
        f.addAction("com.ellevik.newplayer.ncs.playstatechanged");
        f.addAction("com.ellevik.newplayer.ncs.repeatmodechanged");
        f.addAction("com.ellevik.newplayer.ncs.shufflemodechanged");
        f.addAction("com.ellevik.newplayer.download.imagedownloaded");
        f.addAction("com.ellevik.newplayer.download.artistimagedownloaded");
        f.addAction("com.ellevik.newplayer.download.requested_imagedownloaded");
        registerReceiver(mTrackListListener, f);
        // Rebinds only after onStop has cleared the token.
        if (mToken == null && !ServiceBound) {
            mToken = MusicUtils.bindToService(this, this);
        }
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBound=true;
		// Listeners registered before the bind completed are told here.
		Iterator<WeakReference<MusicEventListener>> reflisteners = mMusicListeners.values().iterator();
		while(reflisteners.hasNext()){
			WeakReference<MusicEventListener> reflistener = reflisteners.next();
			MusicEventListener listener = reflistener.get();
			if (listener != null) listener.dispatchServiceBound();
		}	
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {}
	
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch(requestCode){
			case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
				// If granted, the activity restarts so data loads with access; if denied or the
				// result is empty, it finishes and opens this app's details settings.
				if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					reload();
				}else{
					Intent i = new Intent();
					i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setData(Uri.parse("package:"+getPackageName()));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					finish();
					startActivity(i);
				}
				break;
			default:
				break;
		}
	}
	
	public boolean isServiceBound(){
		return ServiceBound;
	}

	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null)onDataUpdate(intent);
			}
	};
	
	/**
	 * Finishes and restarts with the same intent.
	 */
	protected void reload(){
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	public void registerMusicListener(MusicEventListener listener){
		// Told at once if already bound, since onServiceConnected will not call it again for this
		// bind.
		if (ServiceBound)listener.dispatchServiceBound();
		String key = listener.getClass().getSimpleName();
		// A listener of the same class replaces the earlier entry.
		mMusicListeners.remove(key);
		mMusicListeners.put(key,new WeakReference<MusicEventListener>(listener));
	}
	
	public void unregisterMusicListener(MusicEventListener listener){
		// Removes by class name, so any registered instance of that class is dropped.
		mMusicListeners.remove(listener.getClass().getSimpleName());
	}
	
	public void onDataUpdate(Intent intent){
		// Broadcasts arriving while the service is not bound are not passed on.
		if (ServiceBound){
			String action = intent.getAction();
			Iterator<WeakReference<MusicEventListener>> reflisteners = mMusicListeners.values().iterator();
			while(reflisteners.hasNext()){
				WeakReference<MusicEventListener> reflistener = reflisteners.next();
				MusicEventListener listener = reflistener.get();
				if (listener != null) listener.dispatchDataUpdate(intent,action);
			}
		}
	}
}
