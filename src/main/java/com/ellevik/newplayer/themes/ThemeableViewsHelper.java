/*
 * Creates views by reflection from a tag name and applies Themer styling to them, with one styling
 * set for preference screens and another for the equalizer screen. Short tag names are resolved
 * through a static name map filled by the first instance. Each class's (Context, AttributeSet)
 * constructor is cached in a static map, so both maps are shared by all instances. When a name
 * can't be resolved or a view can't be built, the result is null.
 */
package com.ellevik.newplayer.themes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellevik.newplayer.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ThemeableViewsHelper{
	
	public ThemeableViewsHelper(Context ctx, Themer theme) {
		mResources = ctx.getResources();
		mTheme = theme;
		
		// The static map is filled once, by the first instance, and reused after that.
		if (sClassNamesMap.isEmpty()) {
			initClasses();
		}
	}
	
	private static final Class[] CONSTRUCTOR_SIGNATURE = new Class[] {
        Context.class, AttributeSet.class
    };
	
	private final Resources mResources;
	private Themer mTheme;
	
	public View createAndThemeViewPref(String name, Context context, AttributeSet attrs) {
	     View v = instantiateView(name, context, attrs);
	     // CheckBox is a TextView subclass, so it is tested first; other TextView kinds, such as
	     // Button and CheckedTextView, get the preference text styling.
	     if(v instanceof CheckBox) {
	    	 mTheme.ThemeCheckBox((CheckBox)v, mResources.getDrawableForDensity(
	    			 R.drawable.theme_btn_check, mTheme.getDencity()));
	     }else if(v instanceof TextView) {
	    	 mTheme.ThemeTextViewPref((TextView)v);
	     }        
	     return v;
	}
	
	public View createAndThemeViewEQ(String name, Context context, AttributeSet attrs) {
		View v = instantiateView(name, context, attrs);
		return ThemeViewEQ(v);
	}
	
	public View ThemeViewEQ(View v) {
		// CheckBox and EditText both extend TextView, so they must be matched before it. A null
		// view matches no branch and is returned as null.
		if(v instanceof CheckBox) {
   	     mTheme.ThemeCheckBox((CheckBox)v, mResources.getDrawableForDensity(
   	    		R.drawable.theme_btn_check, mTheme.getDencity()));
		}else if(v instanceof EditText) {
	      	mTheme.ThemeEditTextCmpt((EditText)v);
		}else if(v instanceof TextView) {
	      	mTheme.ThemeTextViewComm((TextView)v);
		}else if(v instanceof Spinner) {
	    	mTheme.ThemeSpinner((Spinner)v, mResources.getDrawableForDensity(
	    			 R.drawable.base_theme_spinner, mTheme.getDencity()));
		}else if(v instanceof SeekBar) {
	    	 mTheme.ThemeSeekBar((SeekBar)v, mResources.getDrawableForDensity(
	    			R.drawable.progress_horizontal_alpha, mTheme.getDencity()), 
		mResources.getDrawableForDensity(R.drawable.seek_thumb_alpha, mTheme.getDencity()));
		}
		
		return v;
	}
	
	public View instantiateView(String name, Context context, AttributeSet attrs) {
		View view = null;
	
	    // A name without a dot is a short tag. A short name missing from the map becomes null and
	    // builds no view: "LinearLayout" gives null, while "android.widget.LinearLayout" is loaded
	    // directly.
	    if (-1 == name.indexOf('.')) {
	        name = sClassNamesMap.get(name);
	    }
			
		if (name != null) {
			Constructor constructor = sConstructorMap.get(name);
			try {
				// The first use of a class loads it and caches its two-argument constructor, so
				// later uses skip the reflective lookup.
				if (constructor == null) {
					Class<?> klass = context.getClassLoader()
						.loadClass(name);
					constructor = klass.getConstructor(CONSTRUCTOR_SIGNATURE);
					sConstructorMap.put(name, constructor);
				} 
				// Any failure in loading or construction is caught, leaving view null.
				view = (View) constructor.newInstance(context, attrs);
		    } catch (ClassNotFoundException e) {
		
		    } catch (NoSuchMethodException e) {
		
		    } catch (InstantiationException e) {
		
			} catch (IllegalAccessException e) {
		
			} catch (IllegalArgumentException e) {
		
			} catch (InvocationTargetException e) {
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		  
		}
		return view;
	};
	
	
	private static final HashMap<String, Constructor> sConstructorMap =
		        new HashMap<String, Constructor>();
	  
	private static final HashMap<String, String> sClassNamesMap =
		    new HashMap<String, String>();


	/**
	 * Seven short names mapped to the fully qualified widget classes that the themed factories
	 * handle.
	 */
	private void initClasses(){
		sClassNamesMap.put("TextView", TextView.class.getName());
		sClassNamesMap.put("CheckBox", CheckBox.class.getName());
		sClassNamesMap.put("Button", Button.class.getName());
		sClassNamesMap.put("CheckedTextView", CheckedTextView.class.getName());
		sClassNamesMap.put("Spinner", Spinner.class.getName());
		sClassNamesMap.put("SeekBar", SeekBar.class.getName());
		sClassNamesMap.put("ImageButton", ImageButton.class.getName());
	}
}
