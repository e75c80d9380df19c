/*
 * Loads a theme from the package named in the default shared preferences, or from the app's own
 * resources if that package cannot be opened, and applies its colors, drawables and dimensions to
 * views, action bars, list views and activities. The constructor reads the package name, resolves
 * its Resources, reads the isDarkTheme flag and caches the text and tint colors. Every lookup goes
 * through getIdentifier on mResources and mThemePackage, so a name missing from the theme gives a
 * fallback color, dimension or flag, or a null drawable. The theme methods only read that state,
 * and the nested Themeable interface lets an activity expose its Themer.
 */
package com.ellevik.newplayer.themes;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.uicomponents.PagerSlidingTabStrip;
import com.ellevik.newplayer.uicomponents.drawables.RotatorBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Each instance captures the theme when it is built: a later setThemePackageName call changes only
 * the stored preference, not this instance's mResources, package or cached colors.
 */
@TargetApi(8)
public class Themer {

    /**
     * Used if no package name for the default theme can be found
     */
    public final static String DEFAULT_PACKAGE = "com.ellevik.newplayer";

    /**
     * These three values are matched against a TextView's default text color in ThemeTextViewComm.
     * They share the RGB 0x263237 and differ only in alpha: 0xFF, 0xDD and 0xCC.
     */
    public static final int defPrimColor = 0xFF263237;
    public static final int defSecColor = 0xDD263237;
    public static final int defTertColor = 0xCC263237;
    /**
     * Used to persist the package name of the current theme
     */
    public static final String PACKAGE_NAME = "theme_package_name";

    private final SharedPreferences mPreferences;
    private final  int SCREEN_DENCITY;
    private final PackageManager mPackageManager;
    /**
     * Resolved once in the constructor from text_color_primary, text_color_secondary,
     * text_color_tertiary and tint, each falling back to mCurrentThemeColor.
     */
    private final int mTertiaryTextColor, mSecondaryTextColor, mPrimaryTextColor, mTint;
    /**
     * The app's own action_bar_dark color, used as the fallback whenever a theme color cannot be
     * resolved.
     */
    private final int mCurrentThemeColor;
    /**
     * Not final because the constructor resets it to DEFAULT_PACKAGE when the stored package's
     * resources cannot be loaded.
     */
    private String mThemePackage;

    /**
     * Stays false unless the theme resources load and define isDarkTheme as true.
     */
    private boolean mIsDark;

    private Resources mResources;

    /**
     * Field order matters: mPreferences must be set before getThemePackageName runs, and
     * mCurrentThemeColor before the color lookups at the end.
     */
    public Themer(final Context context) {

        SCREEN_DENCITY = context.getResources().getDisplayMetrics().densityDpi;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mThemePackage = getThemePackageName();
        mPackageManager = context.getPackageManager();
        mCurrentThemeColor  = context.getResources().getColor(R.color.action_bar_dark);

        try {
            // getResourcesForApplication throws if the package is not installed, which sends
            // control to the catch block below.
            mResources = mPackageManager.getResourcesForApplication(mThemePackage);
            mIsDark = getBoolean("isDarkTheme" , false);

        } catch (Exception e) {
            // The stored preference and mThemePackage are reset to the default, and mIsDark
            // stays false.
            mThemePackage = DEFAULT_PACKAGE;
            setThemePackageName(DEFAULT_PACKAGE);
            mResources = context.getResources();
        }


        // These lookups run after the try/catch, so they use whichever resources and package were
        // finally chosen.
        mPrimaryTextColor = getColor("text_color_primary", mCurrentThemeColor);
        mSecondaryTextColor = getColor("text_color_secondary", mCurrentThemeColor);
        mTertiaryTextColor = getColor("text_color_tertiary", mCurrentThemeColor);
        mTint = getColor("tint" , mCurrentThemeColor);
    }

    public void setThemePackageName(final String packageName) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PACKAGE_NAME, packageName);
        // apply() commits the edit asynchronously.
        editor.apply();
    }

    /**
     * @return The package name of the current theme, {@link #DEFAULT_PACKAGE}
     *         if chosen
     */
    public final String getThemePackageName() {
        return mPreferences.getString(PACKAGE_NAME, DEFAULT_PACKAGE);
    }

    public final int getDencity(){
        return SCREEN_DENCITY;
    }

    public final int getTertiaryTextColor(){
        return mTertiaryTextColor;
    }

    /**
     *
     * @param resourceName the name of the color in the xml color resource.
     * @return the color specified in the theme resources, or the default action bar color
     * if it can't be resolved from the provided theme.
     */
    public int getColor(final String resourceName) {
        // getIdentifier returns 0 for an unknown name, and getColor(0) then throws
        // NotFoundException, which is swallowed. For example, a theme without
        // tabs_background_color yields mCurrentThemeColor.
        final int resourceId = mResources.getIdentifier(resourceName, "color", mThemePackage);
        int color = mCurrentThemeColor;
        try {
            color = mResources.getColor(resourceId);
        } catch (Resources.NotFoundException e) {
            ;
        }

        return color;
    }

    /**
     *
     * @param resourceName the name of the drawable in the theme resources.
     * @return the drawable, null if not
     * found
     */
    public Drawable getDrawable(final String resourceName) {
        // Resolved at the screen density captured in the constructor. A missing name leaves the
        // result null, so callers receive null rather than an exception.
        final int resourceId = mResources.getIdentifier(resourceName, "drawable", mThemePackage);
        Drawable drawable = null;

        try {
            drawable = mResources.getDrawableForDensity(resourceId, SCREEN_DENCITY);
        } catch (Resources.NotFoundException e) {
            ;
        }

        return drawable;
    }

    public Bitmap getBitmap(final String resourceName){
        Bitmap ret = null;
        Drawable d = getDrawable(resourceName);
        // Any other Drawable subclass, or a missing resource, gives null.
        if (d instanceof BitmapDrawable)
            ret = ((BitmapDrawable) d).getBitmap();
        return ret;
    }

    /**
     *  @param resourceName the name of the color in the xml color resource.
     * @param defcolor the defaultColor to use in case no color was found in the given resources.
     * @return the color Specified in the resources , and def of it cant be found.
     */
    public int getColor(final String resourceName , final int defcolor) {
        final int resourceId = mResources.getIdentifier(resourceName, "color", mThemePackage);
        int color = defcolor;
        try {
            color = mResources.getColor(resourceId);
        } catch (Resources.NotFoundException e) {
            ;
        }

        return color;
    }

    /**
     *
     * @param resourceName the name of the dimension in the xml dimension resource.
     * @param def the default value in case of failure.
     * @return the pixel size fo the given dimension
     */
    public int getDimensionPixelSize(final String resourceName , int def){

        final int resourceId = mResources.getIdentifier(resourceName , "dimen" , mThemePackage);

        try {
            // The resource is converted to whole pixels for the current display. An unknown name
            // keeps the caller's def.
            def = mResources.getDimensionPixelSize(resourceId);
        } catch (Resources.NotFoundException e) {
            Log.d(getClass().getSimpleName(), "dimension");
        }
        return def;
    }


    public boolean getBoolean(final String resourceName , boolean def){
        final int resourceId = mResources.getIdentifier(resourceName , "bool" , mThemePackage);

        try {
            // An unknown name keeps def, so the constructor's isDarkTheme read falls back to
            // false.
            def = mResources.getBoolean(resourceId);
        } catch (Resources.NotFoundException e) {
            Log.d(getClass().getSimpleName(), "dimension");
        }
        return def;

    }



    @TargetApi(16)
    public void themeWindowBackground(Activity a){
        // Only replaces the decor view background when the theme supplies window_background;
        // otherwise the activity keeps its own.
        Drawable bg = getDrawable("window_background");
        if (bg!=null){
            Utils.setBackgroundDrawableCompat(a.getWindow().getDecorView(), bg);
        }
    }

    @TargetApi(16)
    public void themeWindowBackgroundComm(Activity a){
        // Same as themeWindowBackground, but reads window_background_common.
        Drawable bg = getDrawable("window_background_common");

        if (bg!=null){
            Utils.setBackgroundDrawableCompat(a.getWindow().getDecorView(), bg);
        }
    }

    public void themePagerStrip(PagerSlidingTabStrip tabs) {

                // Uses the one-argument getColor, so a missing color falls back to the app's
                // action bar color.
                tabs.setBackgroundColor(getColor("tabs_background_color"));
                // The underline and the divider share one resource. Both are transparent when it is
                // missing.
                tabs.setUnderlineColor(getColor("tabs_underline_color", Color.TRANSPARENT));
                tabs.setDividerColor(getColor("tabs_underline_color", Color.TRANSPARENT));
                // The indicator and text default to white with 0xBB alpha when the theme does not
                // define them.
                tabs.setIndicatorColor(getColor("tabs_indicator_color", 0xBBffffff));
                tabs.setTextColor(getColor("tabs_text_color", 0xBBffffff));


    }

    public void themeActionBar(ActionBar abc) {

        // Both ActionBar overloads do the same thing, one for the platform ActionBar and one for
        // the support ActionBar.
        final int abcolor = getColor("action_bar_dark" , mCurrentThemeColor);

        abc.setBackgroundDrawable(new ColorDrawable(abcolor));


    }

    public void themeActionBar(android.support.v7.app.ActionBar abc) {

        final int abcolor = getColor("action_bar_dark" , mCurrentThemeColor);

        abc.setBackgroundDrawable(new ColorDrawable(abcolor));


    }

    public void themeActionBarUp(ActionBar abc) {



            // When MusicUtils.hasJellyBeanMR2 is false, the theme's up drawable becomes the action
            // bar icon. Otherwise it becomes the home-as-up indicator.
            if(!MusicUtils.hasJellyBeanMR2()) {
                abc.setIcon(getDrawable("up"));
            }
            else{

                // Below Lollipop, the icon is replaced by one_px_transparent from the app's own
                // resources, not the theme's.
                if (!Utils.hasLollipop())
                    abc.setIcon(abc.getThemedContext().getResources().getDrawable(R.drawable.one_px_transparent));
                abc.setHomeAsUpIndicator(getDrawable("up"));
                abc.setDisplayShowTitleEnabled(true);

            }


    }

    public void themeToolbar(Toolbar bar){
        bar.setNavigationIcon(getDrawable("up"));
    }

    public void themeActionBarUp(android.support.v7.app.ActionBar abc) {

         abc.setHomeAsUpIndicator(getDrawable("up"));

    }


    @TargetApi(16)
    public void themeProfilePage(View v){

        Utils.setBackgroundDrawableCompat(v, getDrawable("base_theme_background_light"));
    }

    public void tintDrawable(Drawable d) {
        // SRC_IN keeps the drawable's alpha and replaces its color with mTint. The filter is set
        // on the Drawable object passed in.
        d.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
    }

    public void ThemeTextViewPref(TextView tv){


                // Preference rows are recognised by the platform title and summary ids. Any other
                // id falls back to matching by default text color.
                switch (tv.getId()) {

                    case android.R.id.title:
                        tv.setTextColor(mPrimaryTextColor);
                        break;
                    case android.R.id.summary:
                        tv.setTextColor(mSecondaryTextColor);
                        break;

                    default:
                        ThemeTextViewComm(tv);
                        break;

                }



    }

    public void ThemeTextViewComm(TextView tv){


                // Only an exact match recolors the view. For example, 0xDD263237 gets
                // mSecondaryTextColor, while 0xEE263237 is left untouched.
                switch (tv.getTextColors().getDefaultColor()) {
                    case defPrimColor:
                        tv.setTextColor(mPrimaryTextColor);
                        break;
                    case defSecColor:
                        tv.setTextColor(mSecondaryTextColor);
                        break;
                    case defTertColor:
                        tv.setTextColor(mTertiaryTextColor);
                        break;
                    default:
                        break;
                }


    }

    public void ThemeEditTextCmpt(EditText editText){
        // The background comes from the app's own resources, not the theme's, and is tinted before
        // it is set.
        final Drawable d = editText.getContext().getResources().getDrawable(R.drawable.abc_edit_text_material);
        d.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
        editText.setBackground(d);
        editText.setTextColor(mPrimaryTextColor);
        editText.setHintTextColor(mSecondaryTextColor);
    }


    public void ThemeEditTextComm(EditText tv){

            Drawable bg = tv.getBackground();
            // The existing filter is cleared before the tint is reapplied to the view's current
            // background.
            bg.clearColorFilter();
            bg.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);


    }

    public void ThemeCheckBox(CheckBox cb , Drawable d){
        cb.setTextColor(mPrimaryTextColor);
        // The caller supplies the button drawable, which is tinted before it is installed.
        d.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
        cb.setButtonDrawable(d);
    }

    @TargetApi(16)
    public void ThemeSpinner(Spinner sp , Drawable d){

        // The caller's drawable is tinted and then used as the spinner background.
        d.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);

        Utils.setBackgroundDrawableCompat(sp , d);
    }

    public void ThemeSeekBar(SeekBar sb , Drawable p , Drawable t){

        // The progress and thumb drawables are both tinted with the same mTint.
        p.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
        t.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);

        sb.setProgressDrawable(p);
        sb.setThumb(t);
    }

    public void themeOverFlow(Activity a){
        String overflow = a.getString(R.string.marked_overflow);
        final ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        ArrayList<View> Views = new ArrayList<>();
        // The overflow button is found by searching the whole decor view for a content description
        // equal to marked_overflow. Only the first match is recolored, and it is cast to
        // ImageButton.
        decor.findViewsWithText(Views, overflow, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (Views.isEmpty())
            Log.d(getClass().getSimpleName(),"failed to find overflow");
        else{
            ImageButton Overflow = (ImageButton) Views.get(0);
            Overflow.setImageDrawable(getDrawable("ic_overflow_white_16"));
        }
    }

    @TargetApi(21)
    public void themeListSelectorL(AbsListView lv){
        // The runtime check guards RippleDrawable, which needs API 21. The white ColorDrawable is
        // the ripple mask, so the ripple stays within the item bounds, and there is no content
        // layer.
        if (Utils.hasLollipop()){

            final RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(getColor("ripple_selector_color")),
                    null,
                    new ColorDrawable(Color.WHITE));

            lv.setDrawSelectorOnTop(true);
            lv.setSelector(ripple);

        }

    }

    @TargetApi(16)
    public void themeListView(ListView lv){

            // Background, divider, divider height and fast-scroll thumb are set in turn. The
            // height defaults to 0 when list_divider_height is missing.
            Utils.setBackgroundDrawableCompat(lv, getDrawable("base_theme_background_list"));
            lv.setDivider(getDrawable("list_divider"));
            lv.setDividerHeight(getDimensionPixelSize("list_divider_height", 0));
            Drawable d = lv.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_mtrl_alpha);
            tintDrawable(d);
            themeFastScrollerThumb(lv , d);

    }
    @TargetApi(16)
    public void themeListViewNp(ListView lv){

            // Same steps as themeListView, but using the queue-specific names
            // queue_background_light, qlist_divider and list_divider_height_np.
            Utils.setBackgroundDrawableCompat(lv , getDrawable("queue_background_light"));
            lv.setDivider(getDrawable("qlist_divider"));
            lv.setDividerHeight(getDimensionPixelSize("list_divider_height_np", 0));
            Drawable d = lv.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_mtrl_alpha);
            tintDrawable(d);
            themeFastScrollerThumb(lv , d);
        }


    public void themeListViewItemBg(View item){

        Utils.setBackgroundDrawableCompat(item, getDrawable("item_list_bg"));

    }

    public void themeListViewItemBgNp(View item){

        Utils.setBackgroundDrawableCompat(item, getDrawable("song_list"));

    }


    /**
     * A convenience overload that tints the app's default thumb drawable and passes it to the
     * reflective overload.
     */
    public void themeFastScrollerThumb(AbsListView v){

        Drawable d = v.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_mtrl_alpha);

            tintDrawable(d);



        themeFastScrollerThumb(v , d);
    }

    /**
     * Replaces the fast scroller thumb through reflection on the platform's private fields.
     */
    public void themeFastScrollerThumb(AbsListView v , Drawable d) {



        // Any reflection failure is caught and printed, and the list keeps its thumb. Failures
        // include a missing field, a null fast scroller or a failed cast.
        try {

            final boolean isl = Utils.hasLollipop();

            if (d != null) {
                Field f;
                // The field holding the fast scroller is mFastScroll on Lollipop and later, and
                // mFastScroller before.
                if (isl)
                    f = AbsListView.class.getDeclaredField("mFastScroll");
                else
                f = AbsListView.class.getDeclaredField("mFastScroller");

                f.setAccessible(true);
                Object o = f.get(v);
                // Before KitKat the thumb is the Drawable field mThumbDrawable, which is
                // overwritten. From KitKat it is the ImageView mThumbImage, whose image is
                // replaced.
                if (!Utils.hasKitKat()) {
                    f = f.getType().getDeclaredField("mThumbDrawable");
                    f.setAccessible(true);
                    Drawable drawable = (Drawable) f.get(o);
                    f.set(o, d);
                }
                else{
                    f = f.getType().getDeclaredField("mThumbImage");
                    f.setAccessible(true);
                    ImageView iv = (ImageView) f.get(o);
                    iv.setImageDrawable(d);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RotatorBitmapDrawable getQueueButton(Context c) {
        final Resources res = c.getResources();

        // This may be null if the theme lacks ic_ab_queue_enabled or defines it as something other
        // than a bitmap. It is passed through unchanged.
        Bitmap Queueimage = getBitmap("ic_ab_queue_enabled");

        return new RotatorBitmapDrawable(res, Queueimage);


    }

    public void themeLibraryScreen(ActionBarActivity a){
        // themeLibraryScreen and themeLibrary apply identical steps: one finds views through the
        // activity, the other through a root view.
        Drawable wbg = getDrawable("window_background");
        if (wbg!=null){
            final View cv = a.findViewById(R.id.pager);

                Utils.setBackgroundDrawableCompat(cv, wbg);

        }

        // lib_content is colored with the theme's action_bar_dark, or with the app color when the
        // theme lacks it.
        a.findViewById(R.id.lib_content).setBackgroundColor(getColor("action_bar_dark", mCurrentThemeColor));


        View nb = a.findViewById(R.id.np_bar);
        Drawable nbbg = getDrawable("bars_bottom_bg");
        Utils.setBackgroundDrawableCompat(nb, nbbg);


        ImageView bs = (ImageView)a.findViewById(R.id.bottom_shadow);

        Drawable bsd = getDrawable("shadow_bottom_light");
        bs.setImageDrawable(bsd);
    }

    public void themeLibrary(View root) {

        Drawable wbg = getDrawable("window_background");
        if (wbg != null) {
            final View cv = root.findViewById(R.id.pager);


                Utils.setBackgroundDrawableCompat(cv, wbg);

        }

        root.findViewById(R.id.lib_content).setBackgroundColor(getColor("action_bar_dark", mCurrentThemeColor));


        View nb = root.findViewById(R.id.np_bar);
        Drawable nbbg = getDrawable("bars_bottom_bg");
        Utils.setBackgroundDrawableCompat(nb, nbbg);


        ImageView bs = (ImageView) root.findViewById(R.id.bottom_shadow);

        Drawable bsd = getDrawable("shadow_bottom_light");
        bs.setImageDrawable(bsd);

    }

    /**
     * Picks the dark or light base style from the theme's isDarkTheme flag first, then colors
     * the action bar and its up icon.
     */
    public void themePrefScreen(Activity a) {

        // setTheme only affects views inflated after the call, so the style is chosen before the
        // action bar is styled.
        if (mIsDark)
            a.setTheme(R.style.BaseThemeDark);
        else
            a.setTheme(R.style.BaseTheme);
        themeActionBar(a.getActionBar());
        themeActionBarUp(a.getActionBar());

    }


    public void setCommTheme(Activity a){
        // Sets the same dark or light base style as themePrefScreen, without touching the action
        // bar.
        if (mIsDark)
            a.setTheme(R.style.BaseThemeDark);
        else
            a.setTheme(R.style.BaseTheme);
    }


    /**
     * @return true if current theme is  a dark theme
     */
    public boolean isThemeDark() {

        return mIsDark;
    }

    public Context makeThemedContext(Context from){
        // The wrapper applies the dark or light base style to anything inflated through it,
        // without changing the style of the from context.
        return new ContextThemeWrapper(from , mIsDark ? R.style.BaseThemeDark : R.style.BaseTheme);
    }

    /**
     * An interface that is to be used by theme-able activities
     */
    public static interface Themeable {

        /**
         * Returns the themer used by the activity
         */
        public Themer getThemer();
    }
}
