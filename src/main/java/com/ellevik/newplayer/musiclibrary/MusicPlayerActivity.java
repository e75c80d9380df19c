/*
 * Shows the music library as a tabbed pager and lays a now-playing PlayerFragment over it in the
 * player container, switching between the two by the wanted state in mIsSupposedToShowPlayer. That
 * flag comes from the launch intent action or saved state, then ensurePlayer, openPlayer and
 * closePlayer add or remove the fragment while setLibraryVisibility shows or hides each
 * LibraryFragment. Animated entry and exit finish through cleanup runnables on the player, which
 * do nothing while mIsTransitionsForbidden is set between saving state and the next onPostResume.
 * Enabled tabs come from a string set in default shared preferences, and the current tab id is
 * written back as the last tab when finishing or rebuilding. Insets from the player container are
 * cached and passed to one registered listener.
 */
package com.ellevik.newplayer.musiclibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.MusicLibraryFragmentPagerAdapter;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.TimerDialog;
import com.ellevik.newplayer.dialogs.URLDialog;
import com.ellevik.newplayer.dialogs.URLStationDialog;
import com.ellevik.newplayer.musiclibrary.nowplaying.PlayerFragment;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.settings.effects.AdvacedEffectsActivity;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicPlayerActivity extends MusicServiceActivity implements Themer.Themeable, ServiceConnection, Utils.onInsetsChangedListener {
    ImageFetcher mFetcher;
    MusicLibraryFragmentPagerAdapter pagerAdapter;
    ViewPager pager;
    /**
     * Bundle key under which the wanted player state is saved and read back.
     */
    public static final String PLAYER_STATUS="com.ellevik.newplayer.sattus";
    /**
     * Intent action that opens the activity with the player shown and the library hidden, both on
     * create and through onNewIntent.
     */
    public static final String PLAYER_INTENT="com.ellevik.newplayer.PLAYBACK_VIEWER";

	private PlayerFragment mPlayer;
	/**
	 * Wanted player state, which ensurePlayer turns into the presence or absence of mPlayer; saved
	 * across recreation.
	 */
	private boolean mIsSupposedToShowPlayer;
	private PrefsHolder mSettings;
	private int mOrientation = -1;
	/**
	 * A pager position, not a tab id; mTabs maps it to the id.
	 */
	private int Current_PAGE = 0;
	/**
	 * Tab ids in pager order: get(position) gives the id, indexOf(id) gives the position or -1 if
	 * the tab is disabled.
	 */
	private final ArrayList<String> mTabs=new ArrayList<String>(); 
	private Themer mTheme;
	/**
	 * Last tint for the recent-apps screen; stored even while transitions are forbidden so
	 * onPostResume can apply it later.
	 */
	private int mPlayerTint=Color.DKGRAY;
	/**
	 * True from onSaveInstanceState until onPostResume; while set, cleanup runnables and
	 * animateFromPlayer leave the fragments alone.
	 */
	private boolean mIsTransitionsForbidden;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mTheme=new Themer(this);
		mPlayerTint=mTheme.getColor("action_bar_dark");
		mSettings=PrefsHolder.getInstance(this);
	    Utils.requestTranslucentUi(this,mSettings.enableSbTint(),mSettings.enablenNbTint());
		// Read before super.onCreate because the fragments restored there pass through
		// onAttachFragment, which uses this flag to set library visibility.
		if (savedInstanceState!=null){
			mIsSupposedToShowPlayer=savedInstanceState.getBoolean(PLAYER_STATUS,false);
		}
		super.onCreate(savedInstanceState);
		mFetcher = ImageFetcher.getInstance(this);
		mOrientation=mSettings.getPreferedOrientation();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// set the preference orientation 
		this.setRequestedOrientation(mOrientation); // Selon la préférence du user
		setContentView(R.layout.base_music_player);
		mTheme.themeLibraryScreen(this);
		if (savedInstanceState == null) {
		    // Only a fresh launch reads the intent action; after recreation the saved flag is
		    // kept.
		    mIsSupposedToShowPlayer=PLAYER_INTENT.equals(getIntent().getAction()); 
		    if (mIsSupposedToShowPlayer) setLibraryVisibility(false); // Cacher fragment
		}
		// After recreation a restored PlayerFragment has already set mPlayer in onAttachFragment,
		// so openPlayer adds no second one.
		ensurePlayer(); // Ouvre ou ferme le player selon l'état voulu.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(mTheme.getColor("action_bar_dark"));
		toolbar.setPopupTheme(mTheme.isThemeDark()?R.style.ThemeOverlay_AppCompat_Dark:R.style.ThemeOverlay_AppCompat_Light);
		setSupportActionBar(toolbar);
		initPager(savedInstanceState);
		// The insets listener is only hooked up on KitKat and later, the same check
		// onInsetsChanged makes.
		if (Utils.hasKitKat()){
			Utils.InsetsProvider provider= (Utils.InsetsProvider)findViewById(R.id.player_container);
			provider.setOnInsetsChangedListener(this);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The orientation preference may have changed in another screen while paused, so it is
		// re-read and re-applied only when it differs.
		if (!(mOrientation == mSettings.getPreferedOrientation())){
			mOrientation = mSettings.getPreferedOrientation();
			setRequestedOrientation(mOrientation);
		}
		// The refresh flag is cleared before rebuilding so the tabs are rebuilt once per request.
		if (mSettings.RefreshTabs()){
			mSettings.SetRefreshTabs(false);
			rebuildPager();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The last tab is stored only when the activity is finishing, not on every pause.
		if (isFinishing()) savePage();
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		setIntent(intent);
		// Any action other than the player action closes the player and shows the library again.
		mIsSupposedToShowPlayer=PLAYER_INTENT.equals(intent.getAction()); 
		ensurePlayer();
		setLibraryVisibility(!mIsSupposedToShowPlayer);
	}
	
	@Override
	protected void onPostResume(){
		super.onPostResume();
		// State may change again here, so transitions are allowed and a tint held back while
		// forbidden is applied.
		mIsTransitionsForbidden=false;
		setRecentTint(mPlayerTint);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// openPlayer is a no-op when a restored PlayerFragment is already attached.
		mIsSupposedToShowPlayer=savedInstanceState.getBoolean(PLAYER_STATUS,false);
		if (mIsSupposedToShowPlayer)openPlayer();
	}
	
	@Override
	public void onBackPressed(){
		// Back goes to the player first; only when it does not consume it and is not animating
		// does the view animate back to the library.
		if (mPlayer != null){
			if (!mPlayer.onBackPressed()&& !mPlayer.isAnimating())animateFromPlayer();
		}else{
			// With folder back navigation enabled, a folder tab can consume back before the
			// activity handles it.
			if (!mSettings.backFolderNav() || !propagateBackToFolders())
				super.onBackPressed();
		}
	}
	
	/**
	 * The tint is always kept, but sent to the recent-apps screen now only while transitions are
	 * allowed.
	 */
	public void setTintFromPlayer(int tint){
		if (!mIsTransitionsForbidden){
			mPlayerTint=tint;
			setRecentTint(tint);
		}else mPlayerTint=tint;
	}
	
	@SuppressLint("NewApi")
	private void setRecentTint(int tint){
		Utils.tintRecentScreen(this, tint);
	}
	
	/**
	 * Tab id "5" maps to a MusicFolderFragment and "7" to a MusicTreeFragment; a disabled tab
	 * gives indexOf -1, which never equals a pager position. Only the first fragment of the
	 * matching class is asked, and the result stays false when none is found or no folder tab is
	 * current.
	 */
	private boolean propagateBackToFolders(){
		boolean consumed=false;
		if (pager != null){
			int pos = pager.getCurrentItem();
			if (pos== mTabs.indexOf("5")){
				FragmentManager fm= getSupportFragmentManager();
				List<Fragment> fragments=fm.getFragments();
				for (Fragment f : fragments){
					if (f instanceof MusicFolderFragment){
						consumed= ((MusicFolderFragment)f).consumeBack();
						break;
					}
				}
			}else if(pos==mTabs.indexOf("7")){
				FragmentManager fm= getSupportFragmentManager();
				List<Fragment> fragments=fm.getFragments();
				for (Fragment f : fragments){
					if (f instanceof MusicTreeFragment){
						consumed= ((MusicTreeFragment)f).consumeBack();
						break;
					}
				}
				
			}
		}
		return consumed;
	}
	
	/**
	 * Adds the player with its plain animation; the cleanup runnable hides the library fragments
	 * unless transitions are forbidden. Does nothing if a player already exists.
	 */
	public void showPlayer(){
		if (mPlayer == null){
			mIsSupposedToShowPlayer=true;
			FragmentManager fm= getSupportFragmentManager();
			mPlayer=new PlayerFragment();
			mPlayer.requestAnimation();
			mPlayer.setCleanUpAction(new Runnable(){
				@Override
				public void run() {
					if (!mIsTransitionsForbidden)setLibraryVisibility(false); // Cacher fragment
				}});
		        // executePendingTransactions runs the replace right away, so the fragment is
		        // attached before this method returns.
		        fm.beginTransaction().replace(R.id.player_container, mPlayer, PlayerFragment.class.getSimpleName()).commitAllowingStateLoss();
		        fm.executePendingTransactions();
		}
	}

	private void ensurePlayer(){
		if (mIsSupposedToShowPlayer){
			openPlayer();
		}else{
			closePlayer();
		}
	}
	
	/**
	 * Adds the player with no animation or cleanup action; used when restoring or applying the
	 * wanted state.
	 */
	private void openPlayer(){
		mIsSupposedToShowPlayer=true;
		if ( mPlayer == null){
			FragmentManager fm=getSupportFragmentManager();
			mPlayer= new PlayerFragment();
			fm.beginTransaction().replace(R.id.player_container, mPlayer, PlayerFragment.class.getSimpleName()).commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
	}

	private void closePlayer(){
		mIsSupposedToShowPlayer=false;
		if (mPlayer != null){
			FragmentManager fm= getSupportFragmentManager();
			fm.beginTransaction().remove(mPlayer).commitAllowingStateLoss();
			// mPlayer is cleared before executing so it no longer refers to the removed fragment.
			mPlayer= null;
			fm.executePendingTransactions();
		}
	}
	
	public void animateToPlayer(final ImageView iv){
		if (mPlayer==null){
			mIsSupposedToShowPlayer=true;
			mPlayer=new PlayerFragment();
			// With the now-playing animation preference on, the tapped image is used as a shared
			// element; otherwise the generic animation is requested.
			if (mSettings.enableNowPlayingAnim()){
				mPlayer.setSharedElement(iv); // prévois d'utiliser un shared Elements transition.
			}else mPlayer.requestAnimation(); 
			final FragmentManager fm= getSupportFragmentManager();
			FragmentTransaction tr=fm.beginTransaction();
			tr.replace(R.id.player_container, mPlayer, PlayerFragment.class.getSimpleName());
			mPlayer.setCleanUpAction(new Runnable(){
				@Override
				public void run() {
					if (!mIsTransitionsForbidden)setLibraryVisibility(false); // Cacher fragment
				}});
			tr.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		
	}
	
	/**
	 * Expects mPlayer to be non-null, as onBackPressed checks. The library is made visible first
	 * so it sits under the exiting player, and removal waits for the cleanup runnable. When
	 * transitions are forbidden only the wanted state changes and the fragment stays.
	 */
	public void animateFromPlayer(){
		mIsSupposedToShowPlayer=false;
		if (!mIsTransitionsForbidden){
			setLibraryVisibility(true);
			final FragmentManager fm=getSupportFragmentManager();	
			NowPlayingBarFragment npb= (NowPlayingBarFragment) fm.findFragmentById(R.id.np_bar);
			mPlayer.setCleanUpAction(new Runnable(){

				@Override
				public void run() {
					if (!mIsTransitionsForbidden){
						fm.beginTransaction().remove(mPlayer).commitAllowingStateLoss();
						fm.executePendingTransactions();
						mPlayer=null;
					}
				}});
			// The now-playing bar's art view is the exit target only when the animation preference
			// is on; otherwise null is passed.
			mPlayer.dispatchExitAnimation((mSettings.enableNowPlayingAnim())?npb.getArtView():null);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Set before super saves state, so runnables and animations that fire after this change no
		// fragments.
		mIsTransitionsForbidden=true;
		super.onSaveInstanceState(outState);
		outState.putBoolean(PLAYER_STATUS, mIsSupposedToShowPlayer);
	}
	
	@Override
	public Themer getThemer() {
		return mTheme;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Library actions are added only while no player is shown or it is still animating.
		if (mPlayer == null || mPlayer.isAnimating() ){
		    menu.add(0, R.id.search, 0,R.string.search_title).setIcon(mTheme.getDrawable("ab_search")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    menu.add(0,R.id.open_url,0,R.string.url_stream_open);
		    menu.add(0,R.id.add_radio,0,R.string.url_stream_radio);
		}
	    return super.onCreateOptionsMenu(menu);
	}
	
	 public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        case R.id.sleeptimer:
		            showSleepTimer();
		            break;
		        case R.id.search:
		        	NavigationUtils.openSearch(this);
		        	break;
		        case R.id.open_url:
		        	new URLDialog().show(getSupportFragmentManager(),"URLDIAL");
		        	break;
		        case R.id.add_radio:
		        	new URLStationDialog().show(getSupportFragmentManager(),"URLSDIAL");
		        	break;
		        default:
		        	return super.onOptionsItemSelected(item);
	        }
        return true;
	    }
	 
	public void openSettings(){
		Intent intent=new Intent();
		intent.setClass(this, Preferences.class);
		this.startActivity(intent);
	}
	
	public void openAudioSettings(){
		// The external effects panel gets the current audio session id; otherwise the built-in
		// effects screen opens.
		if (mSettings.useExternalSoundFx()){
			Intent i= new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
			i.putExtra("android.media.extra.AUDIO_SESSION",MusicUtils.getAudioSessionId());
			startActivityForResult(i, 13);
		}else{
			Intent i= new Intent(this,AdvacedEffectsActivity.class);
			startActivity(i);
		}
		
	}
	public void showSleepTimer(){
		TimerDialog timer = new TimerDialog();
        timer.show(getSupportFragmentManager(), "sleep_timer_dialog");
	}
		
	@Override
	public void onAttachFragment(Fragment fragment){
		// Restored fragments pass through here, so mPlayer is set again after recreation and each
		// library fragment starts with the right visibility.
		if (fragment instanceof PlayerFragment){
			mPlayer = (PlayerFragment)fragment;
		}else if (fragment instanceof LibraryFragment){
			((LibraryFragment)fragment).setVisible(!mIsSupposedToShowPlayer); 
		}
	}
	
	private void initPager(Bundle savedInstanceState){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> TabsEnabled=sp.getStringSet("user_uses_tabs", null);
		// With no stored choice, every tab id except "6" is enabled and the default is persisted.
		if (TabsEnabled==null){
			TabsEnabled=new HashSet<String>();
			TabsEnabled.add("0");
			TabsEnabled.add("1");
			TabsEnabled.add("2");
			TabsEnabled.add("3");
			TabsEnabled.add("4");
			TabsEnabled.add("5");
			TabsEnabled.add("7");
			sp.edit().putStringSet("user_uses_tabs",TabsEnabled).apply();
		}
		pagerAdapter= new MusicLibraryFragmentPagerAdapter(this);
       
        // Tab order is fixed by these checks, with "6" first, whatever order the set has.
        if (TabsEnabled.contains("6")){
        	mTabs.add("6");
	          pagerAdapter.add(AlbumArtistFragment.class.getName(),
		                      R.string.album_artists_title);
        }
        if (TabsEnabled.contains("0")){
        	mTabs.add("0");
	        pagerAdapter.add(ArtistFragment.class.getName(),
	                R.string.artists_title);
        }
        if (TabsEnabled.contains("1")){
        	mTabs.add("1");
	        pagerAdapter.add(AlbumFragment.class.getName(),
	                R.string.albums_title);
        }
        if (TabsEnabled.contains("2")){
        	mTabs.add("2");
	        pagerAdapter.add(TrackFragment.class.getName(),
	                R.string.tracks_title);
        }
        if (TabsEnabled.contains("3")){
        	mTabs.add("3");
	        pagerAdapter.add(PlaylistFragment.class.getName(),
	                R.string.playlists_title);
        }
        if (TabsEnabled.contains("4")){
        	mTabs.add("4");
	        pagerAdapter.add(GenresFragment.class.getName(),
	                R.string.genres_title);
        }
        if (TabsEnabled.contains("5")){
        	mTabs.add("5");
	        pagerAdapter.add(MusicFolderFragment.class.getName(),
	                R.string.musfold_title);
        }
        if (TabsEnabled.contains("7")){
        	mTabs.add("7");
	        pagerAdapter.add(MusicTreeFragment.class.getName(),
	              R.string.folders_title);
        }
        // The start tab is chosen only on a fresh start; otherwise the pager restores its own
        // state. A default id missing from the enabled set, null included, becomes "last_tab".
        // Example: no stored default gives "last_tab", no stored last tab gives indexOf(null) of
        // -1, which is clamped to 0.
        if (savedInstanceState == null){
	        String Deftab=sp.getString("user_def_tab",null);
	        if(!TabsEnabled.contains(Deftab)){ // On s'assure que l'onglet default est valide.
	        	Deftab="last_tab";
	        	sp.edit().putString("user_def_tab", Deftab).apply();
	        }
	        if (Deftab.equals("last_tab"))Deftab=sp.getString("user_last_tab", null);
	        Current_PAGE=mTabs.indexOf(Deftab);
	        if (Current_PAGE < 0)Current_PAGE=0;
        }
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setSaveEnabled(true);
        mTheme.themePagerStrip(tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Position 0 is the pager's own start, so only other positions need setting.
        if (Current_PAGE!=0 && savedInstanceState == null){
        	pager.setCurrentItem(Current_PAGE);
        	
        }
        tabs.setViewPager(pager);
        // Keeps Current_PAGE in step with the selected page for later saving.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				Current_PAGE= position;
			}
			@Override
			public void onPageScrollStateChanged(int state) {}
        	
        });	
	}
	
	/**
	 * Save the last page from the pager.*/
	private void savePage(){
		if(pager != null){
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	        Current_PAGE=pager.getCurrentItem();
	        // A position past the end is reset to 0 before the lookup.
	        if (Current_PAGE >= mTabs.size())Current_PAGE=0;
	        String LastTab=mTabs.get(Current_PAGE);
	        sp.edit().putString("user_last_tab", LastTab).apply();
		}
	}
	
	/**Saves the current page, unloads the pager fragments and builds the pager again.*/
	private void rebuildPager(){
		// Saves before unloading because unloadPager clears mTabs, which maps the position to its
		// id.
		savePage();
		unloadPager();
		initPager(null);
	}
	
	private void unloadPager(){
		mTabs.clear();
		FragmentManager fm= getSupportFragmentManager();
		List<Fragment> fragments= fm.getFragments();
		int cnt = fragments.size();
		FragmentTransaction unload=fm.beginTransaction();
		for (int i=0 ; i<cnt;i++){
			Fragment currrent= fragments.get(i);
			// Only pager fragments are removed, so the player fragment is kept.
			if (currrent instanceof Utils.PagerDelegate)unload.remove(currrent);
		}
		// The transaction is committed only when it holds at least one removal.
		if (!unload.isEmpty()){
			unload.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		
	}
	
	private void setLibraryVisibility(boolean isVisible){
		FragmentManager fm= getSupportFragmentManager();
		List<Fragment> fragments= fm.getFragments();
		int cnt = fragments.size();
		for (int i=0 ; i<cnt;i++){
			Fragment currrent= fragments.get(i);
			if (currrent instanceof LibraryFragment)((LibraryFragment)currrent).setVisible(isVisible);
		}
	}
	
	private onScreenInsetsListener mInsetsConsumer;
	private Rect mInsets;
	@Override
	public void onInsetsChanged(Rect insets) {
		if (Utils.hasKitKat()){
			if (mInsets == null){
				mInsets = new Rect();
			}
			// Copied into this activity's own Rect so it can be replayed to a listener added
			// later.
			mInsets.set(insets);
			if (mInsetsConsumer != null) mInsetsConsumer.applyInsets(mInsets);
		}
		
	}
	
	/**
	 * Holds one listener, replacing any earlier one, and replays the last cached insets to it at
	 * once.
	 */
	public void addScreenInsetsListener(onScreenInsetsListener l){
		mInsetsConsumer = l;
		if (mInsets != null  && mInsetsConsumer != null) mInsetsConsumer.applyInsets(mInsets);
	}
	
	public static interface onScreenInsetsListener{
		void applyInsets(Rect insets);
	}
}
