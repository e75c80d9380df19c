/*
 * Hosts the equalizer and DSP fragments in a tabbed pager, with a spinner for choosing among audio
 * effect presets. The preset list holds defaults, then saved custom presets, and its last element
 * is treated as the "custom unsafe" slot, which holds live, unsaved effect settings. The chosen
 * preset is kept in the "PresetTools" preferences as "default", "customUnsafe" or
 * "<mode>;;;<name>". Applying a preset hands it to each registered presetClient. The music service
 * is bound on create, and work is queued through runWorkerAfterService until the connection
 * arrives.
 */
package com.ellevik.newplayer.settings.effects;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.MusicLibraryFragmentPagerAdapter;
import com.ellevik.newplayer.audio.AudioEffects;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.CreatePresetDialog;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.ThemeableViewsHelper;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AdvacedEffectsActivity extends AppCompatActivity implements
		ServiceConnection, Themer.Themeable, AdapterView.OnItemSelectedListener {
	/**
	 * Menu item ids: SAVE stores the custom unsafe preset under a name, and DELETE removes a saved
	 * custom preset.
	 */
	static final private int SAVE = 18;
	static final private int DELETE = 19;
	private MusicLibraryFragmentPagerAdapter pagerAdapter;
	private MusicUtils.ServiceToken mToken = null;
	private boolean isServiceBound;
	/**
	 * Actions waiting for the service; onServiceConnected runs them once and then clears the set.
	 * Being a HashSet, the same Runnable instance queued twice runs once, and run order is not
	 * insertion order.
	 */
	private HashSet<Runnable> mServiceActions = new HashSet<Runnable>();
	private Spinner mPresetSpinner;
	private ArrayList<Preset> mPresets = new ArrayList<Preset>();
	private ArrayList<presetClient> mPresetClients = new ArrayList<presetClient>();
	private ArrayAdapter<String> mAdapter;
	private PrefsHolder mSettings;
	private Themer mThemer;
	private ThemeableViewsHelper mVh;
	private Preset mCurrentPreset;
	/**
	 * While false, the next selectPreset skips applyPreset; selectPreset then sets it back to
	 * true. Starting false means the initial spinner selection does not push the restored preset
	 * to clients.
	 */
	private boolean mApply = false;
	/**
	 * Set by slideToCustom; onPause then saves the last preset slot and the four effect states,
	 * and clears the flag.
	 */
	private boolean mUnsafeCustom = false;
	private ViewPager pager;

	@Override
	protected void onCreate(final Bundle icicle) {
		mSettings = PrefsHolder.getInstance(this);
		mThemer = new Themer(this);
		mVh = new ThemeableViewsHelper(this, mThemer);
		mThemer.setCommTheme(this);
		// The activity inflates views itself through onCreateView below. A LayoutInflater accepts
		// only one factory, so this is set before super.onCreate.
		getLayoutInflater().setFactory(this);
		super.onCreate(icicle);
		Utils.requestTranslucentUi(this, mSettings.enableSbTint(),
				mSettings.enablenNbTint());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Binding is asynchronous; onServiceConnected later marks the service bound and flushes
		// the queued actions.
		mToken = MusicUtils.bindToService(this, this);
		setUp();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mUnsafeCustom) {
			// The last slot is the custom unsafe preset that slideToCustom filled with a snapshot
			// of the live settings.
			new SavePresetTask(this, mPresets.get(mPresets.size() - 1)).execute();
			mUnsafeCustom = false;
			MusicUtils.saveEffectState(AudioEffects.ParamEQ10);
			MusicUtils.saveEffectState(AudioEffects.Compressor);
			MusicUtils.saveEffectState(AudioEffects.BassBoost);
			MusicUtils.saveEffectState(AudioEffects.TrebleBoost);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		MusicUtils.unbindFromService(mToken);
		mToken = null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		// Save is offered only for the unsaved custom slot and Delete only for saved custom
		// presets; predefined presets get neither. selectCurrent makes sure mCurrentPreset is set
		// before the menu is built.
		if (mCurrentPreset.getMode() == Preset.MODE_CUSTOM_UNSAFE)
			menu.add(0, SAVE, 0, R.string.effectspanel_save_prst);
		if (mCurrentPreset.getMode() == Preset.MODE_CUSTOM)
			menu.add(0, DELETE, 0, R.string.effectspanel_dlt_prst);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case SAVE:
			showSavePreset();
			break;
		case DELETE:
			deleteCurrentPreset();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onServiceConnected(final ComponentName classname,
			final IBinder obj) {
		isServiceBound = true;
		if (!mServiceActions.isEmpty()) {
			Iterator<Runnable> iter = mServiceActions.iterator();
			while (iter.hasNext()) {
				iter.next().run();
			}
			mServiceActions.clear();
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName classname) {
		isServiceBound = false;
		// The screen cannot read or change effects without the service, so it closes.
		finish();
	}

	/**
	 * Runs r at once when bound; otherwise it is deferred until onServiceConnected.
	 */
	public void runWorkerAfterService(Runnable r) {
		if (isServiceBound) {
			r.run();
		} else {
			mServiceActions.add(r);
		}
	}

	private void setUp() {
		// Presets load before the layout so that initSpinner can fill the spinner and select the
		// restored preset.
		initPresets();
		setContentView(R.layout.sound_effects);
		mThemer.themeWindowBackgroundComm(this);
		Utils.tintRecentScreen(this, mThemer.getColor("action_bar_dark"));
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		bar.setBackgroundColor(mThemer.getColor("action_bar_dark"));
		setSupportActionBar(bar);
		bar.setNavigationIcon(mThemer.getDrawable("up"));
		bar.setPopupTheme(mThemer.isThemeDark() ? R.style.ThemeOverlay_AppCompat_Dark
				: R.style.ThemeOverlay_AppCompat_Light);
		bar.setTitle("");
		initPager();
		mPresetSpinner = (Spinner) findViewById(R.id.eq_pres_spin);
		getSupportActionBar().setTitle("");
		initSpinner();
	}

	private void initPager() {
		pagerAdapter = new MusicLibraryFragmentPagerAdapter(this);
		pagerAdapter.add(EqualizerFragment.class.getName(), R.string.settings_afx_eqin_title);
		pagerAdapter.add(DSPFragment.class.getName(), R.string.effectspanel);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs); 
		mThemer.themePagerStrip(tabs);
		tabs.setViewPager(pager);
	}
	 /**
	  * Spinner index of the selected preset; updated on every selection and compared in
	  * slideToCustom and deleteCurrentPreset.
	  */
	 int currentPosition=0;
	private void initSpinner() {
		ArrayList<String> Items = new ArrayList<String>();
		for (Preset preset : mPresets) {
			Items.add(preset.getName());
		}
		mAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, android.R.id.text1,
				Items);
		mPresetSpinner.setAdapter(mAdapter);
		currentPosition = mPresets.indexOf(mCurrentPreset);
		mPresetSpinner
				.setSelection(currentPosition);
		// The listener is attached after setSelection. The initial selection can still reach
		// onItemSelected, which is why mApply starts false.
		mPresetSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public Themer getThemer() {
		return mThemer;
	}

	private void initPresets() {
		PresetTools.loadDefaultEqPresets(this, mPresets);
		PresetTools.loadCustomEqPresets(this, mPresets);
		PresetTools.loadCustomUnsafeEqPreset(this, mPresets);
		String current = getSharedPreferences("PresetTools", MODE_PRIVATE).getString(
				"CurentFXPreset", null);
		if (current == null) {
			// With nothing stored, "default" is chosen when the first and last entries are equal.
			// For example, a list with one preset compares get(0) with itself. Otherwise
			// "customUnsafe" is chosen. commit writes the choice synchronously.
			if (mPresets.get(0).equals(mPresets.get(mPresets.size() - 1)))
				current = "default";
			else
				current = "customUnsafe";
			getSharedPreferences("PresetTools", MODE_PRIVATE).edit()
					.putString("CurentFXPreset", current).commit();
		}
		selectCurrent(current);
	}

	private void selectCurrent(String current) {
		Preset preset;
		if (current.equals("default")) {
			mCurrentPreset = mPresets.get(0);
		} else if (current.equals("customUnsafe")) {
			mCurrentPreset = mPresets.get(mPresets.size() - 1);
		} else {
			// stored as "<mode>;;;<name>"
			String[] data = current.split(";;;");
			Log.d("efpio", "datal" + data.length);
			if (data.length == 2) {
				int mode = Integer.valueOf(data[0]);
				String name = data[1];
				Log.d("efpio", "mode: " + mode + "name: " + name);

				for (Iterator<Preset> iterator = mPresets.iterator(); iterator
						.hasNext();) {
					preset = iterator.next();
					if (preset.getMode() == mode
							&& preset.getName().equals(name)) {
						mCurrentPreset = preset;
						break;
					}
				}
			}
		}
		// When no entry matches the stored value, the first preset is used.
		if (mCurrentPreset == null) {
			mCurrentPreset = mPresets.get(0);
		}
	}

	private void selectPreset(int position) {
		mCurrentPreset = mPresets.get(position);

		Log.d("preset", "mCurrentPreset " + mCurrentPreset.getName()
				+ "mApply" + mApply);
		onPresetChanged();
		if (mApply) {
			applyPreset();
		}

		mApply = true;
		// The menu is rebuilt because Save and Delete depend on the new preset's mode.
		invalidateOptionsMenu();
	}

	private void onPresetChanged() {
		int mode = mCurrentPreset.getMode();
		String preset;
		switch (mode) {
		case Preset.MODE_CUSTOM:
			// Custom and predefined presets are stored by mode and name so that selectCurrent can
			// find them again. The unsafe slot is stored only as a keyword, since it is found by
			// its position.
			preset = new StringBuilder().append(String.valueOf(mode))
					.append(";;;").append(mCurrentPreset.getName()).toString();
			break;
		case Preset.MODE_PREDEF:
			preset = new StringBuilder().append(String.valueOf(mode))
					.append(";;;").append(mCurrentPreset.getName()).toString();
			break;
		case Preset.MODE_CUSTOM_UNSAFE:
			preset = "customUnsafe";
			break;
		default:
			preset = "default";
			break;
		}
		getSharedPreferences("PresetTools", MODE_PRIVATE).edit()
				.putString("CurentFXPreset", preset).apply();
	}

	/**
	 * Snapshots the service's current effect state: enabled flags, 10 equalizer band gains, 5
	 * compressor parameters, and one value each for bass and treble boost.
	 */
	private Preset makeCustomUnsafe() {
		boolean eq = MusicUtils.isEffectEnabled(AudioEffects.ParamEQ10);
		float[] eqGains = new float[10];
		for (int x = 0; x < 10; x++) {
			eqGains[x] = MusicUtils.getEffectParamValue(AudioEffects.ParamEQ10, x);
		}
		boolean compressor = MusicUtils.isEffectEnabled(AudioEffects.Compressor);
		float[] compresParams = new float[5];
		for (int x = 0; x < 5; x++) {
			compresParams[x] = MusicUtils.getEffectParamValue(
					AudioEffects.Compressor, x);
		}
		boolean bassBoost = MusicUtils.isEffectEnabled(AudioEffects.BassBoost);
		float bassVal = MusicUtils.getEffectParamValue(AudioEffects.BassBoost,
				0);
		boolean trebleBoost = MusicUtils.isEffectEnabled(AudioEffects.TrebleBoost);
		float trebleVal = MusicUtils.getEffectParamValue(AudioEffects.TrebleBoost, 0);
		String name = getString(R.string.effectspanel_custom_prst);
		return new Preset(name, eq, eqGains, compressor, compresParams,
				bassBoost, bassVal, trebleBoost, trebleVal,
				Preset.MODE_CUSTOM_UNSAFE);
	}

	/**
	 * Overwrites the last slot with a snapshot of the live settings. If the spinner is elsewhere,
	 * it moves to that slot with mApply false, so the snapshot is not pushed back to clients. If
	 * the spinner is already there, only the list entry changes.
	 */
	void slideToCustom() {
		mUnsafeCustom = true;
		Preset custom = makeCustomUnsafe();
		final int customPos = mPresets.size() - 1;
		mPresets.set(customPos, custom);
		// currentPosition must be current here, or the spinner move would be skipped or repeated.
		if (customPos != currentPosition) {
			mApply = false;
			mPresetSpinner.setSelection(customPos);
		}
	}

	private void applyPreset() {
		for (presetClient Client : mPresetClients) {
			Client.onPresetChanged(mCurrentPreset);
		}
	}

	void addPresetConsumer(presetClient client) {
		mPresetClients.add(client);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		currentPosition = position;
		selectPreset(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void showSavePreset() {
		ArrayList<String> Items = new ArrayList<String>();
		for (Preset preset : mPresets) {
			Items.add(preset.getName());
		}
		CreatePresetDialog CreatePreset = CreatePresetDialog.newInstance(Items);
		CreatePreset.show(getSupportFragmentManager(),
				"fragment_create_preset");
	}

	private void deleteCurrentPreset() {
		final int pos = currentPosition;
		Preset delete = mPresets.get(pos);
		// Only MODE_CUSTOM presets are deleted, and only when PresetTools reports success.
		if (delete.getMode() == Preset.MODE_CUSTOM) {
			boolean deleted = PresetTools.deletePreset(this, delete);
			if (deleted) {
				mPresets.remove(pos);
				mApply = true;
				mPresetSpinner.setSelection(0);
				mApply = false;
				// The adapter is refilled from mPresets so that spinner positions match list
				// indices again after the removal.
				mAdapter.clear();
				ArrayList<String> Items = new ArrayList<String>();
				for (Preset preset : mPresets) {
					Items.add(preset.getName());
				}
				mApply = false;
				mAdapter.addAll(Items);
				mApply = true;
			}
		}
	}

	public void onSavePreset(String name) {
		Preset saved = makeCustomUnsafe().to(name, Preset.MODE_CUSTOM);
		PresetTools.savePreset(this, saved);
		// The new preset is inserted before the last slot so the unsafe slot stays last. For
		// example, [A, B, U] becomes [A, B, S, U], and Items.size() - 2 = 2 selects S.
		Preset custom = mPresets.remove(mPresets.size() - 1);
		mPresets.add(saved);
		mPresets.add(custom);

		mApply = false;
		mAdapter.clear();
		mApply = false;
		ArrayList<String> Items = new ArrayList<String>();
		for (Preset preset : mPresets) {
			Items.add(preset.getName());
		}
		mAdapter.addAll(Items);
		mApply = true;

		mPresetSpinner.setSelection(Items.size() - 2);
		mUnsafeCustom = false;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View v = doCreateView(name, context, attrs);
		// Spinner item text views (text1) get white text on the dark action bar color.
		if (v instanceof TextView && v.getId() == android.R.id.text1) {
			TextView sp = (TextView) v;
			sp.setTextColor(Color.WHITE);
			sp.setBackgroundColor(mThemer.getColor("action_bar_dark"));
		}
		return v;
	}

	private View doCreateView(String name, Context context, AttributeSet attrs) {
		View view;
		// Fragment tags go to the base activity. Other views are created and themed by mVh; before
		// Lollipop, the AppCompat delegate is tried first and its view is themed instead.
		if ("fragment".equals(name)) {
			view = super.onCreateView(name, context, attrs);
		} else {
			if (!Utils.hasLollipop()) {
				View v = getDelegate().createView(null, name, context, attrs);
				if (v != null)
					return mVh.ThemeViewEQ(v);
			}

			view = mVh.createAndThemeViewEQ(name, context, attrs);
		}
		return view;
	}

	/**
	 * Implemented by pages registered through addPresetConsumer; applyPreset calls each one with
	 * the newly selected preset.
	 */
	interface presetClient {
		void onPresetChanged(Preset preset);
	}

}
