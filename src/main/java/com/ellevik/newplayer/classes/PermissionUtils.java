/*
 * Answers storage, overlay and settings-write permission questions and opens the system settings
 * screens where the user can grant overlay or settings-write access. When Utils.hasMarshmallow()
 * is false, every check reports access as granted and no settings screen is opened.
 */
package com.ellevik.newplayer.classes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.M)
public final class PermissionUtils
{
	private PermissionUtils() { }
	
	public static final boolean hasStorageAccessPermission(final Context ctx)
	{
		// checkSelfPermission needs API 23, so it is only reached once the Marshmallow check
		// passes.
		if (!Utils.hasMarshmallow())
			return true;
		
		final int res = ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		return res == PackageManager.PERMISSION_GRANTED;
	}
	
	
	public static final boolean hasWindowOverlayPermission(final Context ctx)
	{
		return Utils.hasMarshmallow() ? Settings.canDrawOverlays(ctx) : true;
	}
	
	@SuppressLint("InlinedApi")
	public static final void requestWindowOverlayPermission(final Context ctx)
	{
		// The "package:" URI makes the settings screen open on this app's own entry rather than
		// the full app list.
		final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()));
		// NEW_TASK is required because ctx may be a non-Activity Context, such as a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ctx.startActivity(intent);
	}
	
	@SuppressLint("InlinedApi")
	public static final boolean ensureWriteSettingsPermission(Context ctx)
	{
		if (Utils.hasMarshmallow() && !android.provider.Settings.System.canWrite(ctx)) {
			final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			
			// The user's choice is not reported back here, so callers must call this again later
			// to learn whether access was granted.
			return false;
		}
		
		return true;
	}
}
