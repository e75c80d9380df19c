/*
 * Saves a SharedPreferences editor with apply where the Editor type has that method, and with
 * commit otherwise. The reflective lookup runs once, when the class loads, and sApplyMethod keeps
 * the result for every later call.
 */
package com.ellevik.newplayer.classes;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {

	   private static final Method sApplyMethod = findApplyMethod();

	   private static Method findApplyMethod() {
	        try {
	            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
	            return cls.getMethod("apply");
	        } catch (NoSuchMethodException unused) {
	            // fall through
	        }
	        return null;
	    }

	    public static void apply(SharedPreferences.Editor editor) {
	        // If the reflective call throws, control falls through and the same editor is
	        // committed instead.
	        if (sApplyMethod != null) {
	            try {
	                sApplyMethod.invoke(editor);
	                return;
	            } catch (InvocationTargetException unused) {
	                // fall through
	            } catch (IllegalAccessException unused) {
	                // fall through
	            }
	        }
	        editor.commit();
	    }

}
