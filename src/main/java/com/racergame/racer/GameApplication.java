/*
 * Application subclass that sets up shared state in onCreate: static paths for the bitmap cache
 * and the private config directory, and a Configuration wrapper over the "config" shared
 * preferences. It also owns a single-thread executor, so submitted tasks run one at a time in
 * submission order. Code that reads BITMAPCACHE or CONFIG depends on onCreate having run, because
 * both are null before then.
 */
package com.racergame.racer;

import android.content.Context;
import android.content.SharedPreferences;

import com.racergame.racer.plugin.BaseApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.notify.AppUtil;

public class GameApplication extends BaseApplication
{

	public static String BITMAPCACHE;
	public static String CONFIG;

	private final ExecutorService executor = Executors
			.newSingleThreadExecutor();
	private Configuration configuration;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// external, so that the package installer can read a downloaded APK
		BITMAPCACHE = getExternalFilesDir("bitmapcache").getPath();
		CONFIG = getDir("config", Context.MODE_PRIVATE).getPath();
		configuration = new Configuration(getSharedPreferences("config",
				Context.MODE_PRIVATE));
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public boolean isInstall(String pkg)
	{
		return AppUtil.isAppInstalled(this, pkg);
	}

	public void submit(Runnable task)
	{
		// Because there is a single worker thread, a task queued after others finishes only after
		// they do.
		executor.submit(task);
	}

	public static class Configuration
	{

		private final SharedPreferences prefs;

		Configuration(SharedPreferences prefs)
		{
			this.prefs = prefs;
		}

		public long getLastShowTime()
		{
			return prefs.getLong("lastShowTime", 0);
		}

		public void setLastShowTime(long time)
		{
			// commit writes synchronously, so a read made right afterwards sees the new value.
			prefs.edit().putLong("lastShowTime", time).commit();
		}

		public void setLastShowDate(String date)
		{
			prefs.edit().putString("lastShowDate", date).commit();
		}
	}
}
