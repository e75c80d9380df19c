/*
 * Shows a list of themes: a built-in entry first, then one entry per activity found for the theme
 * intent, each with a preview image from the theme package's resources when it has one. onCreate
 * fills three parallel arrays (labels, package names, previews), and the adapter reads them by
 * list position. A click hands the chosen package name to Themer and restarts the player task.
 * setContentView is overridden to wrap every layout in a toolbar styled through Themer.
 */
package com.ellevik.newplayer.themes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.List;

/**
 * Lists every package with an activity for action "com.ellevik.player.THEME", plus the built-in
 * theme. Picking one stores its package name and restarts the player.
 */
public class ThemeChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Themer.Themeable{

	private PackageManager 			mPackageManager;
	private List<ResolveInfo> 		mThemes;
	private String[] 				mEntries;
	private String[] 				mValues;
	private Drawable[] 				mThemePreview;
	private ThemesAdapter 			mAdapter;
	private ListView 				mListView;
	private String 					mThemePackageName;
	private String 					mThemeName;
	private Resources				mThemeResources;
	private Themer					mTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before setContentView, because the override reads the toolbar's drawable
		// and color from mTheme.
		mTheme = new Themer(this);
		final PrefsHolder settings = PrefsHolder.getInstance(this);

        Utils.requestTranslucentUi(this, settings.enableSbTint(), settings.enablenNbTint());

        setContentView(R.layout.fragment_common);
		mTheme.themeWindowBackground(this);
		
		mListView = (ListView)findViewById(R.id.lvPage);
		mListView.setOnItemClickListener(this);
		mTheme.themeListView(mListView);
		

		final Intent searchThemeIntent = new Intent("com.ellevik.player.THEME");
		searchThemeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mPackageManager = getPackageManager();
		mThemes = mPackageManager.queryIntentActivities(searchThemeIntent, 0);

		// Slot 0 holds the built-in theme, so each array is one longer than the query result, and
		// query result i sits at index i + 1.
		mEntries = new String[mThemes.size() + 1];
		mValues = new String[mThemes.size() + 1];
		mThemePreview = new Drawable[mThemes.size() + 1];
		
		mEntries[0] = getString(R.string.item_default);
		// The built-in entry's value is this app's own package name.
		mValues[0] = "com.ellevik.newplayer";
		mThemePreview[0] = getResources().getDrawable(R.drawable.app_music);
		
		// The label and package name are stored before resources are loaded, so a package whose
		// resources can't be found still appears in the list, with a null preview.
		for (int i = 0; i < mThemes.size(); i++) {
			mThemePackageName = mThemes.get(i).activityInfo.packageName
					.toString();
			mThemeName = mThemes.get(i).loadLabel(mPackageManager).toString();
			mEntries[i+1] = mThemeName;
			mValues[i+1] = mThemePackageName;
			
			try {
				mThemeResources = mPackageManager
						.getResourcesForApplication(mThemePackageName.toString());
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			
			// preview drawable supplied by the theme package, if any
			final int previewId = mThemeResources.getIdentifier("theme_preview",
				"drawable", mThemePackageName.toString());
			// getIdentifier returns 0 when the package has no drawable named theme_preview; the
			// slot then stays null and the row shows no icon.
			if (previewId != 0) {
				
				mThemePreview[i + 1] = mThemeResources.getDrawable(previewId);
			}
		}
		// The adapter holds no items of its own; it draws from mEntries and mThemePreview through
		// getCount and getView.
		mAdapter = new ThemesAdapter(this, R.layout.track_list_item_image_view);
		mListView.setAdapter(mAdapter);
	}




	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// mValues matches list positions one to one, so position 0 picks the built-in theme.
		mTheme.setThemePackageName(mValues[position]);
		
		final Intent intent = new Intent(this, MusicPlayerActivity.class);
		// CLEAR_TASK with NEW_TASK discards the current task, so every screen is rebuilt from the
		// player activity under the new theme; the zero transition hides the restart.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
        finish();
        overridePendingTransition(0,0);
	}

	
	@Override
    public void setContentView(int layoutResID) {
        final ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.toolbar_content_wrapper, null, false);

        final Toolbar mToolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.settings_theme_chooser);
        mToolbar.setNavigationIcon(mTheme.getDrawable("up"));
        mToolbar.setBackgroundColor(mTheme.getColor("action_bar_dark"));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        super.setContentView(contentView);
        setSupportActionBar(mToolbar);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()){
		// The home (up) item acts as back; every other item goes to the superclass.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private class ThemesAdapter extends ArrayAdapter<ResolveInfo> {

		final private int mLayoutID;
		
		public ThemesAdapter(Context context, int layoutID) {
			super(context, 0);
			mLayoutID = layoutID;
		}

		@Override
		public final int getCount() {
			return mEntries.length;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is themed and given a ViewHolder once; a recycled row reuses its holder,
			// and only the icon and label are set per position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(mLayoutID, parent, false);
				
				mTheme.themeListViewItemBg(convertView);
				holder = new ViewHolder();
				holder.line1 = (TextView)convertView.findViewById(R.id.line1);
				holder.line1.setTextColor(mTheme.getColor("text_list_primary"));
				holder.line2 = (TextView)convertView.findViewById(R.id.line2);
				// The second text line is always hidden, since each theme shows only a name.
				holder.line2.setVisibility(View.GONE);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setImageDrawable(mThemePreview[position]);
			holder.line1.setText(mEntries[position]);
			return convertView;
		}

		private static final int VIEW_TYPE_COUNT = 2;
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
	}

	/**
	 * Holds a row's child views; getView uses only line1, line2 and icon.
	 */
	static class ViewHolder {
		TextView line1;
		TextView line2;
		ImageView icon;
		ImageView play_indicator;
		int position;
	}
	
	@Override
	public Themer getThemer() {
		return mTheme;
	}

}
