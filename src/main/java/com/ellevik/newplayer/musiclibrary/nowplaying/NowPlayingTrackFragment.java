/*
 * Shows the current play queue in a drag-sort list where the user can reorder or remove tracks,
 * pick one to play, and filter the list by text entered in an action-mode editor. Rows come from a
 * NowPlayingLoader built from MusicUtils.sService and mConstraint, and any change to the
 * constraint restarts that loader. While a filter is set, dragging and removing are turned off and
 * actions use track ids rather than queue positions. Service events pass through DoUpdate, which
 * skips loading while the parent PlayerFragment animates. mPosOverride holds a row to scroll to
 * once the next load finishes.
 */
package com.ellevik.newplayer.musiclibrary.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.QueueTrackAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.PlaylistMemberContextDialog;
import com.ellevik.newplayer.loaders.NowPlayingLoader;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.MusicServiceActivity;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.dragdroplistview.DragSortController;
import com.ellevik.newplayer.uicomponents.dragdroplistview.DragSortListView;

import java.util.List;

public class NowPlayingTrackFragment extends Fragment implements AdapterView.OnItemLongClickListener, 
	DragSortListView.DropListener, DragSortListView.RemoveListener, LoaderManager.LoaderCallbacks<List<Track>>,
	AdapterView.OnItemClickListener, MusicServiceActivity.MusicEventListener,
	MusicPlayerActivity.onScreenInsetsListener {
	
	
	/**
	 * Loader id, used both to start the loader and to match it in onLoadFinished.
	 */
	public static final int NowPlayingLoader = 6;
	private LoaderManager.LoaderCallbacks<List<Track>> mCallbacks;
	private QueueTrackAdapter mAdapter;
	private DragSortController mController;
	private DragSortListView mListView;	
	/**
	 * Becomes true after the first load. It decides between initLoader and restartLoader, and
	 * whether dispatchAppear scrolls now or defers the scroll.
	 */
	private boolean mInitialized;

	/**
	 * Row to select after the next load finishes, or -1 for none; it comes from saved state,
	 * dispatchAppear or releaseCursor.
	 */
	private int mPosOverride=-1;
	/**
	 * Filter text, or null when there is no filter; empty editor text is turned into null.
	 */
	private String mConstraint;
	private ActionMode mActionMode;
	private List<Track> mTracks;
	private LoaderManager lm;
	private Rect mIsnsets;
	
	public NowPlayingTrackFragment() {		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The loader manager is captured on attach so later loader calls can reuse it.
		lm=getLoaderManager();
	}

	private ActionMode.Callback callback=new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The action mode has no menu; its custom view is this editor, pre-filled with any
			// restored constraint and with the cursor at the end.
			EditText editor=new EditText(getActivity());
			editor.setSingleLine();
			editor.setImeOptions(EditorInfo.IME_ACTION_DONE);		
			editor.setHint(R.string.filter_playlist_hint);
			editor.setTextColor(Color.WHITE);				
			editor.setHintTextColor(Color.WHITE);
			editor.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			
			if (mConstraint!=null) {
				editor.setText(mConstraint);
				editor.setSelection(mConstraint.length());
			}
			
			TextWatcher Watcher=new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					String constr = s.toString();
					// Empty text maps to null, so clearing the field counts as no filter in the
					// TextUtils.equals check of onConstraintChanged.
					if (TextUtils.isEmpty(constr)) {
						constr=null;
					}
					onConstraintChanged(constr);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
			};
			
			
			editor.addTextChangedListener(Watcher);
			mode.setCustomView(editor);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode=null;
			// Closing the action mode always drops the filter, which reloads the full queue.
			onConstraintChanged(null);
			hideKeyboard();
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter=new QueueTrackAdapter(getActivity(), R.layout.track_list_item);	
		mCallbacks=this;
		// Restores the scroll row and the filter; onActivityCreated reopens the filter editor when
		// a constraint was saved.
		if (savedInstanceState!=null) {
			mPosOverride=savedInstanceState.getInt("listpos", -1);
			mConstraint = savedInstanceState.getString("cnstrnt");
		}
		mAdapter.setConstrainted(mConstraint!=null);
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Themer theme=((Themer.Themeable)getActivity()).getThemer();
		View view=inflater.inflate(R.layout.fragment_list, null);
		mListView = (DragSortListView)view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(this);
    	mListView.setOnItemLongClickListener(this);

    	mController=new DragSortController(mListView, R.id.icon, 
				1, 1, 0, R.id.listtile);
    	// Sorting and removing stay enabled only without a filter, because only then do list
    	// positions match queue positions.
    	mController.setRemoveEnabled(mConstraint==null);
    	mController.setSortEnabled(mConstraint==null);
		mController.setBackgroundColor(getResources().getColor(R.color.transparent_white));
		mListView.setFloatViewManager(mController);
		mListView.setOnTouchListener(mController);
		
    	mListView.setRemoveListener(this);
    	mListView.setDropListener(this);
    	
    	theme.themeListViewNp(mListView);
    	theme.themeListSelectorL(mListView);
    	((MusicServiceActivity)getActivity()).registerMusicListener(this);
    	//insets
    	if (Utils.hasKitKat() && !getResources().getBoolean(R.bool.wide_layots) && !getResources().getBoolean(R.bool.is_big)) {
    		mListView.setClipToPadding(false);
    		((MusicPlayerActivity)getActivity()).addScreenInsetsListener(this);
    	}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mConstraint!=null) {
			startFiltering();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
		outcicle.putInt("listpos", mListView.getFirstVisiblePosition());
		outcicle.putString("cnstrnt", mConstraint);
	}
	
	
	
	@Override
	public void onDestroyView() {
		((MusicServiceActivity)getActivity()).unregisterMusicListener(this);
		((MusicPlayerActivity)getActivity()).addScreenInsetsListener(null);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

		// Without a filter the list position is the queue position; with one, the track is chosen
		// by id. The call is delayed by 300 ms.
		if (mConstraint==null) {
			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					MusicUtils.setQueuePlayPosition(position);
				}
				
			}, 300);
		}
		else {
			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					MusicUtils.setQueuePlayPositionById(id);
				}
				
			}, 300);
			
		}
		
	}
	
	public void initLoader() {
		PlayerFragment pf=(PlayerFragment)getParentFragment();
		// Loading is deferred while the parent animates; dispatchServiceBound or a queue event
		// starts it later.
		if (pf==null || !pf.isAnimating())
			lm.initLoader(NowPlayingLoader, null, mCallbacks);
	}
	
	private void init() {
		if (mListView!=null) {
			// Applies the pending row only if the list is long enough, then clears the override so
			// it is used once.
			if (mPosOverride<mAdapter.getCount())
				mListView.setSelection(mPosOverride);
			mPosOverride=-1;
		}
	}


	public void selectCurrent(int curpos) {
		if (mListView!=null && curpos>=0 && curpos<mAdapter.getCount()) {
			mListView.setSelection(curpos);
		}
	}
	
	public void dispatchAppear() {
		int cur=MusicUtils.getCurrentPlayPosition();
		// Before the first load the position is stored for onLoadFinished; after it, the list
		// scrolls at once when the position is in range.
		if (!mInitialized) mPosOverride=cur;
		else {
			if (cur<0 || cur>=mAdapter.getCount()) return;
			mListView.setSelection(cur);
		}
	}
	
	public boolean isFiltering() {
		return mActionMode!=null;
	}
	public void dispatchDisappear() {
		stopFiltering();
	}
	
	void startFiltering() {
		PlayerFragment pf=(PlayerFragment)getParentFragment();
		// Requires a parent PlayerFragment; its bar hosts the filter action mode.
		mActionMode = pf.getBar().startActionMode(callback);
	}

	void stopFiltering() {
		// finish() triggers onDestroyActionMode, which clears the filter; the second check covers
		// a filter that is set while no action mode exists.
		if (mActionMode!=null) mActionMode.finish();
		if (mConstraint!=null) onConstraintChanged(null);
	}
	
	private void onConstraintChanged(String constraint) {
		if (!TextUtils.equals(mConstraint, constraint)) {
			mConstraint=constraint;
			// releaseCursor empties the list and sets mPosOverride to 0, so the reloaded list
			// starts at the top.
			releaseCursor();
			mController.setRemoveEnabled(mConstraint==null);
			mController.setSortEnabled(mConstraint==null);
			mAdapter.setConstrainted(mConstraint!=null);
			lm.restartLoader(NowPlayingLoader, null, this);
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Track item=mAdapter.getItem(position);
		PlaylistMemberContextDialog ContextDialog=PlaylistMemberContextDialog.newInstance(item.Name, 
				String.valueOf(item.Id), 
				item.Album,
				item.Artist, 
				false, 
				position, 
				getTag());
		ContextDialog.show(getFragmentManager(), "track_context_menu");
		return true;
	}
	
	protected void DoUpdate(String what) {
		PlayerFragment pf=(PlayerFragment)getParentFragment();
		if (pf==null || !pf.isAnimating()) {
			// A QWTO event reloads only when the service exists; queuechanged starts or restarts
			// the loader depending on mInitialized; metachanged only redraws the rows.
			if (what.equals("com.ellevik.newplayer.ncs.QWTO")) {
				if (MusicUtils.sService!=null)
					lm.restartLoader(NowPlayingLoader, null, mCallbacks);
			}
			else if (what.equals("com.ellevik.newplayer.ncs.queuechanged")) {
				if (MusicUtils.sService!=null) {
					if (mInitialized)
						lm.restartLoader(NowPlayingLoader, null, mCallbacks);
					else 
						lm.initLoader(NowPlayingLoader, null, mCallbacks);
				}
			}
			else if (what.equals("com.ellevik.newplayer.ncs.metachanged")) {
				if (mInitialized)
					mListView.invalidateViews();
			}
		}
	}
	
	@Override
	public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
		// The loader gets the service reference that exists when it is created, together with the
		// current filter.
		return new NowPlayingLoader(getActivity(), MusicUtils.sService, mConstraint);
	}

	@Override
	public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
		switch (loader.getId()) {

		case NowPlayingLoader:
			mTracks=data;
			mAdapter.swapList(data);			
			// Applies a pending scroll before marking the fragment initialized.
			if (mPosOverride>=0) init();
			mInitialized=true;
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Track>> loader) {
		mTracks=null;
		if (mAdapter!=null) 
			mAdapter.clear();
	}

	@Override
	public void remove(int which) {
		Track removed=mTracks.remove(which);
		// Without a filter the queue entry is removed by position; with one, it is removed by
		// track id.
		if (mConstraint==null)	
			MusicUtils.removeQueuePosition(which);
		else {
			mTracks.remove(removed);
			MusicUtils.removeQueuePositionById(removed.Id);
		}
		mAdapter.swapList(mTracks);
		
		//cant have empty queue
		if (mTracks.size()==0 && !MusicUtils.isQueueOverriden()) {
			((MusicPlayerActivity)getActivity()).animateFromPlayer();
		}
		
}

	@Override
	public void drop(int from, int to) {			
		// The service queue moves first, then the local list mirrors it by remove then insert; for
		// example, moving from 1 to 3 in [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
		MusicUtils.moveQueueItem(from, to);
		if (from<to) {
			Track moved = mTracks.remove(from);			
			mTracks.add(to, moved);
			mAdapter.swapList(mTracks);
		}
		else if (from>to) {
			Track moved = mTracks.remove(from);			
			
			mTracks.add(to, moved);
			mAdapter.swapList(mTracks);
		}
		
	}

	public void setNextTrack(int pos) {				
		// Without a filter the position goes straight to the queue; with one, the track's id is
		// scheduled instead.
		if (mConstraint==null) {
			MusicUtils.setNextTrack(pos);
		}
		else {
			Track item = mAdapter.getItem(pos);
			MusicUtils.sheduleSong(item.Id);
		}
	}

	
	public void releaseCursor() {
		mAdapter.clear();
		mPosOverride=0;
		mTracks=null;
	}

	private void hideKeyboard() {
		View view=getActivity().getCurrentFocus();
		if (view!=null) {
			InputMethodManager inputManager = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
	}

	@Override
	public void dispatchServiceBound() {
		// A pending queue change, taken through takeQueueChange, forces a reload; otherwise only
		// the first load is started.
		if (MusicUtils.takeQueueChange()) {
			DoUpdate("com.ellevik.newplayer.ncs.queuechanged");
		}
		else if (!mInitialized){
			initLoader();
		}
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		DoUpdate(what);		
	}

	@Override
	public void applyInsets(Rect insets) {
		mIsnsets=insets;		
		if (mListView!=null) {
			// Only bottom padding is set; the other edges are reset to zero.
			mListView.setPadding(0, 0, 0, mIsnsets.bottom);
		}
	}


	

}
