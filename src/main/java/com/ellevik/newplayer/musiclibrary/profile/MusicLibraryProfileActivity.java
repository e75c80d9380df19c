/*
 * Shows the profile page for one library item (album, artist, album artist, playlist or genre): a
 * header image above a pager that holds one fragment chosen by content type. onCreate reads the
 * intent extras, builds the views and works out how far the header may scroll. When the launcher
 * sent thumbnail bounds, it grows the header out of that thumbnail before resolveCurrentContent
 * fills the pager. The hosted fragment reports its scrolling through OnTranslationY, which slides
 * the header and fades the bar background, and it hears animation start and end through mCallback.
 * Back reverses the animation, header image changes tint the bars, and window insets are cached
 * for one child listener.
 */
package com.ellevik.newplayer.musiclibrary.profile;

import android.animation.TimeInterpolator;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.MusicLibraryFragmentPagerAdapter;
import com.ellevik.newplayer.anim.TransformatorBIEFTP;
import com.ellevik.newplayer.anim.TransformatorBIESOP;
import com.ellevik.newplayer.anim.TransformatorBIESTLT;
import com.ellevik.newplayer.anim.TransformatorBIESTP;
import com.ellevik.newplayer.anim.TransformatorBIFSOP;
import com.ellevik.newplayer.anim.VPACompat;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.AlbumArtEditDialog;
import com.ellevik.newplayer.dialogs.TimerDialog;
import com.ellevik.newplayer.musiclibrary.MusicServiceActivity;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.FloatingShadow;
import com.ellevik.newplayer.uicomponents.HeaderImageView;
import com.ellevik.newplayer.uicomponents.Tintable;
import com.ellevik.newplayer.uicomponents.WrappedBar;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

public class MusicLibraryProfileActivity extends MusicServiceActivity
        implements Utils.TranslationListener,
        HeaderImageView.OnDrawableChangeListener,
        Themer.Themeable,
        Utils.onInsetsChangedListener {

    /**
     * Request code for the image picker started in selectNewPhoto; onActivityResult hands only
     * results with this code to the header.
     */
    private static final int NEW_PHOTO = 1;

    private Bundle mArguments;
    private String mContentId, mProfileName, mProfileSubName, mType, mPlaceholderId;
    private Themer mTheme;
    private PrefsHolder mSettings;
    /**
     * mIsBigLand is true only when the layout is both wide and big. mAnimate is true when the
     * launcher sent anim_orientation, and mAnimating is set while the enter animation runs.
     */
    private boolean mIsLand, mIsBigLand, mAnimate, mAnimating;
    /**
     * Orientation at launch; onBackPressed compares it with the current one, because the thumbnail
     * coordinates in the extras only match that orientation.
     */
    private int mOriginalOrientation;

    HeaderImageView mHeaderImager;
    ViewPager mPager;
    WrappedBar mNavBar;
    Toolbar mABV;
    Tintable mImmersiveHelper;
    View mTopShade, mHeader;
    FloatingShadow mFlyingShadows;
    /**
     * Only one child listener is kept; addChildInsetsListener replaces any earlier one.
     */
    onChildInsetsListener mInsetsConsumer;
    /**
     * Last insets received, kept so a child that registers later still gets them.
     */
    Rect mInsets;

    /**
     * Most negative header translationY, so at most the action bar height of the header stays
     * visible; -1 means not yet known, and OnTranslationY then derives it from the header height.
     */
    private int mMinHeaderTranslation = -1;
    MusicLibraryFragmentPagerAdapter mPagerAdapter;
    
    private Utils.ProfileFragmentInterface mCallback;
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
    private static final TimeInterpolator sAccelerator = new AccelerateInterpolator();
    private int mOrientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mTheme = new Themer(this);
        mSettings = PrefsHolder.getInstance(this);

        // Runs before super.onCreate and setContentView, so whatever it sets on the window is in
        // place before the layout is inflated.
        Utils.requestTranslucentUi(this, mSettings.enableSbTint(), mSettings.enablenNbTint());

        super.onCreate(savedInstanceState);

        mIsLand = getResources().getBoolean(R.bool.wide_layots);
        mIsBigLand = getResources().getBoolean(R.bool.is_big) && mIsLand;
        mOrientation = mSettings.getPreferedOrientation();

        Bundle b = getIntent().getExtras();

        // The extras bundle is used without a null check, so the launching intent must carry it.
        mContentId = b.getString("contentid");
        mProfileName = b.getString("profilename");
        mProfileSubName = b.getString(("profilesubname"));
        mType = b.getString("content_type");
        mPlaceholderId = b.getString("placeholder_id");
        // Only the key's presence enables the animation; getInt returns 0 when the key is absent.
        mAnimate = b.containsKey("anim_orientation");
        mOriginalOrientation = b.getInt("anim_orientation");

        setRequestedOrientation(mOrientation);

        // Turns off the system transition so the custom enter animation is the only one shown.
        if (mAnimate) {
            overridePendingTransition(0, 0);
        }

        setContentView(R.layout.music_profile);
        
        mImmersiveHelper = (Tintable) findViewById(R.id.immersive_helper);
        mTopShade = findViewById(R.id.header_shadow);
        mNavBar = (WrappedBar) findViewById(R.id.bb_wrapper);
        mHeaderImager = (HeaderImageView) findViewById(R.id.content_header_image);
        mPager = (ViewPager) findViewById(R.id.pager);
        mFlyingShadows = (FloatingShadow) findViewById(R.id.floating_content);
        mHeader = findViewById(R.id.content_header);

        mTheme.themeProfilePage(mPager);

        mABV = (Toolbar) findViewById(R.id.toolbar);

        mABV.setPopupTheme(mTheme.isThemeDark()
                ? R.style.ThemeOverlay_AppCompat_Dark
                : R.style.ThemeOverlay_AppCompat_Light);

        setSupportActionBar(mABV);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTheme.themeActionBarUp(getSupportActionBar());

        mHeaderImager.setOnDrawableChangeListener(this);

        View contentMain = findViewById(R.id.content_main);
        if(contentMain instanceof Utils.InsetsProvider){
            ((Utils.InsetsProvider) contentMain).setOnInsetsChangedListener(this);
        }

        // Header travel is its height minus the action bar: in wide layouts the height is
        // pr_img_size, otherwise the screen width. Example: width 1080, action bar 168, gives
        // -912.
        mMinHeaderTranslation = -(mIsLand ? getResources()
                .getDimensionPixelSize(R.dimen.pr_img_size) : getResources().getDisplayMetrics().widthPixels)
                + Utils.getActionBarHeight(this);

        // Runs only on a fresh start, not when the activity is recreated from saved state.
        if(savedInstanceState == null && mAnimate){

            MusicUtils.setNavigatingInside();
            mAnimating = true;
            // Hides the bar background, and the next lines hide the pager, shade, nav bar and
            // toolbar, so the animation steps can fade them back in.
            mImmersiveHelper.setVisibilityLevel(0);

            final int thumbnailTop = b.getInt("anim_bmtop");
            final int thumbnailLeft = b.getInt("anim_bmleft");
            final int thumbnailWidth = b.getInt("anim_bmwidth");
            final int thumbnailHeight = b.getInt("anim_bmheight");

            mPager.setVisibility(View.INVISIBLE);
            mTopShade.setAlpha(0);
            if(mNavBar != null && mNavBar.isEnabled()){
                mNavBar.setAlpha(0);
            }
            if(mABV != null){
                mABV.setAlpha(0);
            }

            // Waits for pre-draw because before layout the header has no screen position or size
            // to measure against.
            Utils.doInPreDraw(mHeader, new Runnable() {

                @Override
                public void run() {
                    final int[] dockedLocation = new int[2];
                    mHeader.getLocationOnScreen(dockedLocation);

                    // Places the header exactly over the thumbnail. Example: thumbnail at (40,
                    // 600) sized 270x270, header docked at (0, 0) sized 1080x1080, gives
                    // translation (40, 600) and scale 0.25; the pivot at 0,0 keeps the scaled
                    // header's top-left corner on that point.
                    final int LeftDelta = thumbnailLeft - dockedLocation[0];
                    final int TopDelta = thumbnailTop - dockedLocation[1];

                    float WidthScale = (float) thumbnailWidth / mHeader.getWidth();
                    float HeightScale = (float) thumbnailHeight / mHeader.getHeight();

                    mHeader.setPivotX(0);
                    mHeader.setPivotY(0);
                    mHeader.setScaleX(WidthScale);
                    mHeader.setScaleY(HeightScale);
                    mHeader.setTranslationX(LeftDelta);
                    mHeader.setTranslationY(TopDelta);

                    // On Jelly Bean and later the animation starts at once; on older versions it
                    // is posted to run after the current pass.
                    if(MusicUtils.hasJellyBean()) {
                        runEnterAnimation();
                    }else {
                        mHeader.post(new Runnable() {

                            @Override
                            public void run() {
                                runEnterAnimation();
                            }
                        });
                    }
                }
            });

        }

        resolveCurrentContent();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps the last attached fragment that implements the interface; if the enter animation
        // is already running it is told so straight away.
        if(fragment instanceof Utils.ProfileFragmentInterface){
            mCallback = (Utils.ProfileFragmentInterface) fragment;
            if(mAnimating){
                mCallback.dispatchAnimationStart();
            }
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // The animation is kept only when the orientation has not changed since launch.
        mAnimate &= getResources().getConfiguration().orientation == mOriginalOrientation;
        if(mAnimate){
            runExitAnimation(new Runnable() {

                @Override
                public void run() {
                    // Once the header has shrunk back onto the thumbnail, it and its shadow are
                    // hidden before the activity finishes.
                    mHeader.setVisibility(View.INVISIBLE);
                    mFlyingShadows.setVisibility(View.INVISIBLE);
                    MusicUtils.setNavigatingInside();
                    finish();
                }
            });
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Also suppresses the system close transition when the custom animation is in use.
        if (mAnimate) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDataUpdate(Intent i) {
        // A finished image download for this page reloads the header image.
        if ("com.ellevik.newplayer.download.requested_imagedownloaded".equals(i.getAction()) && mHeaderImager != null) {
            mHeaderImager.updateHeader();
        }
        super.onDataUpdate(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()){
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.change_artwork:
            AlbumArtEditDialog ContextDialog = AlbumArtEditDialog.newInstance(mProfileName);
            ContextDialog.show(getSupportFragmentManager(), "albart_context_menu");
            break;
        case R.id.sleeptimer:
            TimerDialog timer = new TimerDialog();
            timer.show(getSupportFragmentManager(), "sleep_timer_dialog");
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void OnTranslationY(AbsListView AbsList) {

        // In the big landscape layout the header stays fixed and ignores list scrolling.
        if(!mIsBigLand){

            final View c = AbsList.getChildAt(0);
            if (c == null) {
                return;
            }
            final int firstVisiblePosition = AbsList.getFirstVisiblePosition();
            final int top = c.getTop();
            // Estimates scroll distance by treating every row as tall as the first visible child,
            // adding the header height once the first row has left the screen. Example: position
            // 2, row height 200, top -50, header 1000, gives 50 + 400 + 1000 = 1450.
            final int headerOffset = firstVisiblePosition >= 1 ? mHeader.getHeight() : 0;
            final int scrolly = -top + firstVisiblePosition * c.getHeight() + headerOffset;

            // Fallback when the bound was not set; it stays -1 while the header has not been
            // measured.
            if(mMinHeaderTranslation == -1){
                mMinHeaderTranslation = mHeader.getHeight() != 0 ? -mHeader.getHeight()
                        + Utils.getActionBarHeight(this) : -1;
            }

            // Clamps upward movement. With bound -912, scrolly 300 gives -300 and scrolly 1450
            // gives -912.
            int translation = Math.max(-scrolly, mMinHeaderTranslation);

            mHeader.setTranslationY(translation);
            // Bar background only shows over the last fifth of the header's travel
            float ratio = Utils.clamp(mHeader.getTranslationY()
                    / mMinHeaderTranslation, 0.0f, 1.0f);
            // Maps ratio to level: 0.8 gives 0, 0.9 gives 0.5, 1.0 gives 1.
            float level = Utils.clamp(5.0f * ratio - 4.0f, 0.0f, 1.0f);
            mImmersiveHelper.setVisibilityLevel(level);
        }
    }

    /**
     * Step one moves the header from its thumbnail pose back to identity in 416 ms while the
     * floating shadow follows it. Step two then slides the pager in over 250 ms from the left (big
     * landscape) or from above, fading it in while a transformator brings back the shade, toolbar
     * and bars.
     */
    public void runEnterAnimation(){

        mFlyingShadows.setSource(mHeader);

        VPACompat stepOne = VPACompat.withView(mHeader);

        stepOne.setInterpolator(sDecelerator).setDuration(416)
            .scaleX(1).scaleY(1).withLayer().translationX(0).translationY(0)
                .withTransformator(new TransformatorBIESOP(mFlyingShadows)).withEndAction(new Runnable() {

                @Override
                public void run() {

                    mHeaderImager.processPostEvents();
                    // Uses the fragment stored by onAttachFragment, so a profile fragment must be
                    // attached by the time step one ends.
                    mCallback.dispatchAnimationEnd();
                    if(mIsBigLand){
                        // Starts the pager one full width to the left, or one full height above,
                        // so it slides into place.
                        mPager.setTranslationX(-mPager.getWidth());
                    }else {
                        mPager.setTranslationY(-mPager.getHeight());
                    }
                    mPager.setAlpha(0);
                    mPager.setVisibility(View.VISIBLE);

                    VPACompat stepTwo = VPACompat.withView(mPager);

                    stepTwo.setInterpolator(sDecelerator).setDuration(250)
                        .alpha(1);

                    if(mIsBigLand){
                        stepTwo.translationX(0).withTransformator(
                                new TransformatorBIESTLT(mTopShade, mABV, mImmersiveHelper));
                    }else {
                        stepTwo.translationY(0).withTransformator(
                                new TransformatorBIESTP(mTopShade, mABV, mNavBar));
                    }

                    stepTwo.withEndAction(new Runnable() {

                        @Override
                        public void run() {
                            // Detaches the shadow and resets the header to identity, so later
                            // scroll translations start from a clean state.
                            mFlyingShadows.setSource(null);
                            mHeader.setScaleX(1);
                            mHeader.setScaleY(1);
                            mHeader.setTranslationY(0);
                            mHeader.setTranslationX(0);
                            mHeaderImager.setOnDrawableChangeListener(MusicLibraryProfileActivity.this);
                        }
                    });                    
                }
            });
    }
    
    /**
     * Reverses the enter animation: the pager fades and slides out first, then the header shrinks
     * onto the thumbnail bounds from the extras and endAction runs.
     */
    public void runExitAnimation(final Runnable endAction){
        Bundle b = getIntent().getExtras();

        final int thumbnailTop = b.getInt("anim_bmtop");
        final int thumbnailLeft = b.getInt("anim_bmleft");
        final int thumbnailWidth = b.getInt("anim_bmwidth");
        final int thumbnailHeight = b.getInt("anim_bmheight");

        mCallback.dispatchAnimationStart();

        mHeader.setPivotX(0);
        mHeader.setPivotY(0);

        final int[] dockedLocation = new int[2];
        mHeader.getLocationOnScreen(dockedLocation);

        final float StartYposition = mHeader.getTranslationY();

        // getLocationOnScreen includes the current scroll translation, so that translation is
        // added back. Example: layout top 100, translated -300 so on screen at -200, thumbnail top
        // 600, gives 600 + 200 - 300 = 500, which equals 600 - 100.
        final int DeltaY = (int) (thumbnailTop - dockedLocation[1] + StartYposition);

        final float EndWidthScale = (float) thumbnailWidth / mHeader.getWidth();
        final float EndHeightScale = (float) thumbnailHeight / mHeader.getHeight();

        // Step one mirrors enter step two but uses an accelerating interpolator.
        VPACompat stepOne = VPACompat.withView(mPager).setDuration(250)
        .alpha(0).setInterpolator(sAccelerator);

        if(mIsBigLand){
            stepOne.translationX(-mPager.getWidth());
        }else {
            stepOne.translationY(-mPager.getHeight());
        }

        stepOne.withTransformator(new TransformatorBIFSOP(mTopShade, mABV,
                mImmersiveHelper, mNavBar)).withEndAction(new Runnable() {

                @Override
                public void run() {

                    mPager.setVisibility(View.INVISIBLE);
                    VPACompat stepTwo = VPACompat.withView(mHeader);

                    stepTwo.setInterpolator(sAccelerator).setDuration(416).scaleX(EndWidthScale)
                    .scaleY(EndHeightScale).translationX(thumbnailLeft).translationY(DeltaY)
                    .withLayer().withTransformator(new TransformatorBIEFTP(mFlyingShadows))
                    .withEndAction(endAction);

                }
            });

        // Attaches the floating shadow to the header so it tracks the header during step two.
        mFlyingShadows.setSource(mHeader);
        mFlyingShadows.setShadowDepth(0.999f);
        mFlyingShadows.setShadowDepth(1f);
    }

    /**
     * Sets the title and fills the pager with one fragment chosen by mType, passing the content id
     * under the key that fragment reads. An unmatched type leaves the adapter empty.
     */
    private void resolveCurrentContent() {

        getSupportActionBar().setTitle(mProfileName);

        mPagerAdapter = new MusicLibraryFragmentPagerAdapter(this);

        if(mType.equals("Album")){
            mArguments = new Bundle();
            mArguments.putString("albumid", mContentId);
            mPagerAdapter.add(DisplayTrackFragment.class.getName(), 0, mArguments);
        }else if(mType.equals("Artist") || mType.equals("AlbumArtist")){
            mArguments = new Bundle();
            mArguments.putString("content_type", mType);
            mArguments.putString("artistid", mContentId);
            mPagerAdapter.add(AlbumsOfArtistFragment.class.getName(), 0, mArguments);
        }else if(mType.equals("Playlist")){
            mArguments = new Bundle();
            mArguments.putString("playlist", mContentId);
            mPagerAdapter.add(PlaylistTrackFragment.class.getName(), 0, mArguments);
        }else if(mType.equals("Genre")){
            mArguments = new Bundle();
            mArguments.putString("genreid", mContentId);
            mPagerAdapter.add(AlbumsOfGenreFragment.class.getName(), 0, mArguments);
        }
        mPager.setAdapter(mPagerAdapter);

        // Passes mAnimating so the header knows whether the enter animation is under way.
        mHeaderImager.setContent(mType, mProfileName, mProfileSubName, mContentId, mPlaceholderId, mAnimating);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == NEW_PHOTO){
            mHeaderImager.parseResult(resultCode, data);
        }
    }

    /**
     * Starts a web search: albums search name and sub-name joined by a space, artists and album
     * artists search the name alone; other types do nothing.
     */
    public void googleSearch(){
        if(mType.equals("Album")) {
            String query = mProfileName + " " + mProfileSubName;
            Intent googleSearch = new Intent(Intent.ACTION_WEB_SEARCH);
            googleSearch.putExtra(SearchManager.QUERY, query);
            startActivity(googleSearch);
        }else if(mType.equals("Artist") || mType.equals("AlbumArtist")) {
            Intent googleSearch = new Intent(Intent.ACTION_WEB_SEARCH);
            googleSearch.putExtra(SearchManager.QUERY, mProfileName);
            startActivity(googleSearch);
        }
    }

    /**
     * Starts a cover download only when online, with a toast either way. Albums pass sub-name then
     * name with the content id; artists pass the name, null and the content id; album artists pass
     * the name, null and "-1".
     */
    public void fetchAlbumArt(){
        if(mType.equals("Album")){
            if(Utils.isOnline(getApplicationContext())) {
                MusicUtils.showToast(this, R.string.working_download);
                Utils.DownloadAlbumCover(this, mProfileSubName, mProfileName, mContentId);
            }else {
                MusicUtils.showToast(this, R.string.network_error_title);
            }
        }else if(mType.equals("Artist")){
            if(Utils.isOnline(getApplicationContext())) {
                MusicUtils.showToast(this, R.string.working_download);
                Utils.DownloadAlbumCover(this, mProfileName, null, mContentId);
            }else {
                MusicUtils.showToast(this, R.string.network_error_title);
            }
        }else if(mType.equals("AlbumArtist")){
            if(Utils.isOnline(getApplicationContext())){
                MusicUtils.showToast(this, R.string.working_download);
                Utils.DownloadAlbumCover(this, mProfileName, null, "-1");
            }else {
                MusicUtils.showToast(this, R.string.network_error_title);
            }
        }
    }

    /**
     * Opens a content picker for any image type; the result comes back to onActivityResult under
     * NEW_PHOTO.
     */
    public void selectNewPhoto(){
        Intent fallback = new Intent(Intent.ACTION_GET_CONTENT, null);
        fallback.setType("image/*");
        startActivityForResult(fallback, NEW_PHOTO);
    }

    public void selectOldPhoto() {
        mHeaderImager.selectOldPhoto();
    }

    @Override
    public void OnDrawableChange(PalettureDrawable image) {
        // With profile colours on, the header image's colour (DKGRAY passed as argument) tints the
        // bar background, the recents entry and an enabled nav bar; otherwise only the recents
        // entry gets the theme's dark bar colour.
        if(mSettings.enableProfileColors()){

            int tint = image.getBestDarkColor(Color.DKGRAY);
            mImmersiveHelper.setBgColor(tint);
            Utils.tintRecentScreen(this, tint);
            if(mNavBar != null && mNavBar.isEnabled()){
                mNavBar.setBackgroundColor(tint);
            }
        }else {
            Utils.tintRecentScreen(this, mTheme.getColor("action_bar_dark"));
        }
    }

    @Override
    public Themer getThemer() {
        return mTheme;
    }

    @Override
    public void onInsetsChanged(Rect rect) {
        // Applies only on KitKat and later; the top inset pads the toolbar down below the status
        // bar.
        if(Utils.hasKitKat()){
            mABV.setPadding(0, rect.top, 0, 0);

            // Insets are stored only outside big landscape, and forwarded only in the narrow
            // layout.
            if(!mIsBigLand) {
                if(mInsets == null){
                    mInsets = new Rect();
                }
                mInsets.set(rect);
                if (!mIsLand && mInsetsConsumer != null) {
                    mInsetsConsumer.applyInsets(mInsets);
                }
            }
        }
    }

    /**
     * Implemented by a child view or fragment that wants the window insets forwarded from this
     * activity.
     */
    interface onChildInsetsListener{
        void applyInsets(Rect rect);
    }

    /**
     * If insets are already known and the layout is narrow, they are applied at once, so a late
     * listener does not miss them.
     */
    void addChildInsetsListener(onChildInsetsListener l){
        mInsetsConsumer = l;
        if(mInsets != null && !mIsLand){
            l.applyInsets(mInsets);
        }
    }

}
