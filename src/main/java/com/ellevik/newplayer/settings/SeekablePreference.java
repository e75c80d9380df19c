/*
 * Provides an integer setting edited in a dialog that holds a label and a SeekBar. The bar runs
 * from 0 to max minus min, and a bar position p stands for the stored value min plus p. The label
 * shows that value times a factor, with a text before it and a unit after it. setSeekBar supplies
 * the range, factor and texts and has to be called before the dialog opens. Confirming the dialog
 * persists the chosen value and keeps it within the range.
 */
package com.ellevik.newplayer.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.themes.Themer;

class SeekablePreference extends DialogPreference {

    private int mValue;
    private int mMin;
    private int mMax;
    private int mFactor;
    private SeekBar mSeekBar;
    private String mAppendix;
    private String mPreAmbula;
    private int mTextColor;

    public SeekablePreference(Context context) {
        super(context, null);
        // The context must implement Themer.Themeable or this cast throws ClassCastException; the
        // text colour falls back to text_color_secondary.
        mTextColor = ((Themer.Themeable) context).getThemer().getColor("text_list_secondary", context.getResources().getColor(R.color.text_color_secondary));
    }
    
    public SeekablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextColor = ((Themer.Themeable) context).getThemer().getColor("text_list_secondary", context.getResources().getColor(R.color.text_color_secondary));
    }

    /**
     * Worked example: with min 5, factor 2, preamble "Delay" and appendix " ms", a bar position of
     * 10 shows "Delay: 30 ms", since 2 × (5 + 10) is 30.
     */
    private String format(int val) {
        return new StringBuilder(String.valueOf(mPreAmbula)).append(": ").append(Integer.toString(mFactor * (mMin + val))).append(mAppendix).
                toString();
    }

    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        if ( result ) {
            // Adding mMin turns the bar position back into the stored value; with min 5 and
            // position 10 the persisted value is 15, not the factored 30 shown in the label.
            int i = mSeekBar.getProgress() + mMin;
            // A change listener can refuse the value; then nothing is stored and mValue keeps its
            // old value.
            if ( callChangeListener(i) ) {
                persistInt(i);
                setValue(i);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        float d = getContext().getResources().getDisplayMetrics().density;
        final TextView textView = new TextView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // mValue minus mMin is the starting bar position, so the label and bar match only if
        // mValue already lies within min to max.
        textView.setText(format(mValue - mMin));
        textView.setTextColor(mTextColor);
        textView.setPadding((int) (16 * d), (int) (16 * d), (int) (16 * d), (int) (8 * d));

        mSeekBar = new SeekBar(getContext());
        mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // If setSeekBar was never called, min, max and factor are all 0, which gives a bar with no
        // range and a label value of 0.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mValue - mMin);
        mSeekBar.setPadding((int) (20 * d), 0, (int) (20 * d), (int) (16 * d));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {
                                                    // NO-OP
                                                }

                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {
                                                    // NO-OP
                                                }

                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                    textView.setText(format(progress));
                                                }
                                            }
        );

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(textView);
        linearLayout.addView(mSeekBar);

        builder.setView(linearLayout);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // When the XML gives no default, 100 is used.
        return typedArray.getInt(index, 100);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current mValue (0 on a fresh instance) is the fallback if nothing is
        // stored; neither branch limits the value to min through max.
        mValue = restoreValue ? getPersistedInt(mValue) : ((Integer) defaultValue).intValue();
    }

    public void setSeekBar(int min, int max, int factor, String preambula, String appendix) {
        mMin = min;
        mMax = max;
        mFactor = factor;
        mAppendix = appendix;
        mPreAmbula = preambula;
    }

    public void setValue(int value) {
        // Limits the value to mMin through mMax; with a range of 5 to 50, 70 becomes 50 and 2
        // becomes 5. Only mValue changes here; persisting is done by the caller.
        if ( value > mMax )
            value = mMax;
        mValue = value < mMin ? mMin : value;
    }

}
