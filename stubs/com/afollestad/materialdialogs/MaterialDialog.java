/*
 * Builder gathers optional texts, colours, adapter, custom view and callback, and the private
 * constructor turns them into one vertical layout. Colours that are not set fall back to the
 * Theme's primary text colour, and the Theme is LIGHT unless one is chosen.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for the material-dialogs library's MaterialDialog, which no package registry serves. A
 * small replacement on android.app.Dialog with only what this app calls. build() creates every
 * view at once (title, scrolling content text, custom view or list, buttons), so the list and the
 * buttons can be used before the dialog is shown. A button exists only when its text was set; a
 * click calls the callback and then dismisses the dialog.
 */
public class MaterialDialog extends Dialog implements View.OnClickListener {

    public interface SimpleCallback {
        void onPositive(MaterialDialog dialog);
    }

    public interface Callback extends SimpleCallback {
        void onNegative(MaterialDialog dialog);
    }

    private final SimpleCallback mCallback;
    private ListView mListView;
    private TextView mPositiveButton;
    private TextView mNegativeButton;
    private final float mDensity;

    private MaterialDialog(Builder builder) {
        super(builder.mContext);
        mCallback = builder.mCallback;
        mDensity = builder.mContext.getResources().getDisplayMetrics().density;
        Theme theme = builder.mTheme;
        int titleColor = builder.mTitleColor != null ? builder.mTitleColor : theme.primaryTextColor;
        int positiveColor = builder.mPositiveColor != null ? builder.mPositiveColor : theme.primaryTextColor;
        int negativeColor = builder.mNegativeColor != null ? builder.mNegativeColor : theme.primaryTextColor;

        LinearLayout root = new LinearLayout(builder.mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(24), 0, dp(8));
        if (builder.mTitle != null) {
            TextView title = new TextView(builder.mContext);
            title.setText(builder.mTitle);
            title.setTextColor(titleColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(dp(24), 0, dp(24), dp(16));
            root.addView(title);
        }
        // The middle part takes what the title and buttons leave, so long text scrolls.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (builder.mContent != null) {
            TextView content = new TextView(builder.mContext);
            content.setText(builder.mContent);
            content.setTextColor(theme.secondaryTextColor);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setPadding(dp(24), 0, dp(24), dp(16));
            ScrollView scroll = new ScrollView(builder.mContext);
            scroll.addView(content);
            root.addView(scroll, fill);
        }
        if (builder.mCustomView != null) {
            root.addView(builder.mCustomView, fill);
        }
        if (builder.mAdapter != null) {
            mListView = new ListView(builder.mContext);
            mListView.setAdapter(builder.mAdapter);
            root.addView(mListView, fill);
        }
        LinearLayout buttons = new LinearLayout(builder.mContext);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(8), 0, dp(8), 0);
        if (builder.mNegativeText != null) {
            mNegativeButton = makeButton(builder.mNegativeText, negativeColor);
            buttons.addView(mNegativeButton);
        }
        if (builder.mPositiveText != null) {
            mPositiveButton = makeButton(builder.mPositiveText, positiveColor);
            buttons.addView(mPositiveButton);
        }
        root.addView(buttons);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(theme.backgroundColor));
    }

    public ListView getListView() {
        return mListView;
    }

    public View getActionButton(DialogAction which) {
        return which == DialogAction.POSITIVE ? mPositiveButton : mNegativeButton;
    }

    @Override
    public void onClick(View v) {
        if (v == mPositiveButton) {
            mCallback.onPositive(this);
        } else if (mCallback instanceof Callback) {
            ((Callback) mCallback).onNegative(this);
        }
        dismiss();
    }

    /**
     * A flat text button; when disabled its text fades.
     */
    private TextView makeButton(CharSequence text, int color) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setAllCaps(true);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{color & 0x00FFFFFF | 0x42000000, color}));
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(64));
        button.setPadding(dp(8), dp(12), dp(8), dp(12));
        button.setOnClickListener(this);
        return button;
    }

    private int dp(int value) {
        return Math.round(value * mDensity);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private Integer mTitleColor;
        private Integer mPositiveColor;
        private Integer mNegativeColor;
        private Theme mTheme = Theme.LIGHT;
        private ListAdapter mAdapter;
        private View mCustomView;
        private SimpleCallback mCallback;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            return title(mContext.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder titleColor(int color) {
            mTitleColor = color;
            return this;
        }

        public Builder theme(Theme theme) {
            mTheme = theme;
            return this;
        }

        public Builder adapter(ListAdapter adapter) {
            mAdapter = adapter;
            return this;
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder customView(View view) {
            mCustomView = view;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(mContext.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            mPositiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(mContext.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            mNegativeText = text;
            return this;
        }

        public Builder positiveColor(int color) {
            mPositiveColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            mNegativeColor = color;
            return this;
        }

        public Builder callback(SimpleCallback callback) {
            mCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
