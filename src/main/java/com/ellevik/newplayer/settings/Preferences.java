/*
 * Hosts the settings headers from pref_heads in a themed PreferenceActivity, with a Toolbar in
 * place of the platform action bar. A Themer created in onCreate supplies colours, drawables and
 * view theming. setContentView wraps every layout in a toolbar wrapper, and onCreateView passes
 * each inflated non-fragment view through ThemeableViewsHelper. Between onStart and onStop the
 * activity binds to the music service and reports itself as foreground. The requested orientation
 * follows PrefsHolder and is checked again on each resume.
 */
package com.ellevik.newplayer.settings;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.themes.ThemeableViewsHelper;
import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class Preferences extends PreferenceActivity implements ServiceConnection, Themer.Themeable {

    Themer theme;
    private int mOrientation = -1;
    private ThemeableViewsHelper mVh;
    private PrefsHolder mSettings;
    private Toolbar mActionBar;
    /**
     * Set once the window background has been themed, so later onStart calls on the same instance
     * skip that work.
     */
    private boolean isThemed;
    private MusicUtils.ServiceToken mToken;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme and the translucent-bar request come before super.onCreate so the window is
        // created with them. Both tint flags come from PrefsHolder, which returns false for them
        // below KitKat.
        theme = new Themer(this);
        mVh = new ThemeableViewsHelper(this, theme);
        theme.setCommTheme(this);
        mSettings = PrefsHolder.getInstance(this);
        Utils.requestTranslucentUi(this,mSettings.enableSbTint(), mSettings.enablenNbTint());

        super.onCreate(savedInstanceState);

        mOrientation = mSettings.getPreferedOrientation();
        setRequestedOrientation(mOrientation);

        Utils.tintRecentScreen(this, theme.getColor("action_bar_dark"));
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_heads, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The orientation setting may have changed since the last resume; the request is repeated
        // only when the value differs.
        if (mOrientation != mSettings.getPreferedOrientation()) {
            mOrientation = mSettings.getPreferedOrientation();
            setRequestedOrientation(mOrientation);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onStop() {
        super.onStop();
        // Undoes the binding and the foreground report made in onStart, so each start and stop
        // pair stays balanced.
        MusicUtils.unbindFromService(mToken);
        MusicUtils.notifyForegroundStateChanged(this, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (!isThemed) {
            if (Utils.hasLollipop()) {
                
                // On Lollipop and later, any background on the list's parent is removed so the
                // themed window background set next shows through.
                View listParent = (View) getListView().getParent();
                if(listParent != null && listParent.getBackground() != null){
                    listParent.setBackgroundResource(0);
                }
            } 
            
            theme.themeWindowBackgroundComm(this);
            isThemed = true;
        }
        
        MusicUtils.notifyForegroundStateChanged(this, true);
        // The token is kept only so onStop can unbind; both connection callbacks are empty.
        mToken = MusicUtils.bindToService(this, this);        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        // The toolbar's up button arrives under this id and is handled as a back press.
        case android.R.id.home:
            onBackPressed();
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);

        }
        return consumed;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {


    }
    
    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent so the wrapper becomes the whole content view; the requested
        // layout is then inflated into its content_wrapper child and attached there.
        ViewGroup container = (ViewGroup) LayoutInflater.from(Preferences.this).inflate(
                R.layout.toolbar_content_wrapper, null, false);
        // mActionBar stays null until this runs, which is why both setTitle overrides check it
        // before use.
        mActionBar = (Toolbar) container.findViewById(R.id.toolbar);
        mActionBar.setTitle(getTitle());
        mActionBar.setTitleTextColor(Color.WHITE);
        mActionBar.setNavigationIcon(theme.getDrawable("up"));
        mActionBar.setBackgroundColor(theme.getColor("action_bar_dark"));
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.this.onBackPressed();
            }
        });

        ViewGroup contentWrapper = (ViewGroup) container.findViewById(R.id.content_wrapper);
        LayoutInflater.from(Preferences.this).inflate(layoutResID, contentWrapper, true);

        super.setContentView(container);

    }
    
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // Only "fragment" tags go to the platform; every other tag is built and themed by
            // ThemeableViewsHelper.
            return "fragment".equals(name)
                    ? super.onCreateView(parent, name, context, attrs)
                    : mVh.createAndThemeViewPref(name, context, attrs);
    }
    
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    @Override
    public Themer getThemer() {
        return theme;
    }
}
