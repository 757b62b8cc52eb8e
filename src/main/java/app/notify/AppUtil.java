/*
 * Static helpers for the notification code: one checks through the package manager whether a
 * package is installed, and the other loads a bitmap by key from the bitmap cache directory.
 */
package app.notify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.racergame.racer.GameApplication;

import java.io.File;

public class AppUtil
{

	public static boolean isAppInstalled(Context context, String pkg)
	{
		try
		{
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static Bitmap loadBitmap(String key)
	{
		File file = new File(GameApplication.BITMAPCACHE, key);
		// A missing cache file gives null, and the decoder is not called.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
