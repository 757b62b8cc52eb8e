/*
 * Decides whether a push message may be shown, then posts it as a system notification in one of
 * three styles. show() first runs isShowable() (deadline, minimum interval, already-installed
 * targets). For APK messages it requires the package file in the bitmap cache directory; if the
 * file is missing, it downloads it through app.submit and then calls show() again. After posting,
 * it stores the last show time in the app configuration. The static downloading map, icon arrays
 * and date formats are shared by every instance. The context passed in must belong to a
 * GameApplication, or the fields the show methods use stay unset.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.racergame.racer.GameApplication;
import com.racergame.racer.plugin.BaseApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class NotificationHelper
{

	/**
	 * Its fixed-width two-digit fields make plain string comparison in isShowable follow calendar
	 * order. It is static, so every instance shares it.
	 */
	private static DateFormat dayFormat = new SimpleDateFormat("yyMMdd");
	/**
	 * Formats the last show time into the string saved with setLastShowDate.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
	private NotificationManager notificationManager;
	protected GameApplication app;

	/**
	 * Maps a message to whether its APK download is in progress. Lookups rely on PushMessage
	 * equality. It is created once in the constructor and wrapped as a synchronized map.
	 */
	public static Map<PushMessage, Boolean> downloading;

	/**
	 * Filled once by the first constructor. If the star drawable is absent it is an empty array,
	 * and iconType 2 then keeps the default star_on icon.
	 */
	public static Integer[] starIcons = null;
	/**
	 * Pool from which iconType 0 and 1 pick an icon at random.
	 */
	public static final int[] defaultIcons = new int[]
	{ android.R.drawable.star_on, android.R.drawable.ic_input_add };

	private Context context;
	/**
	 * Style codes that show() compares against message.style to choose showPlain, showCustom or
	 * showPush. An unmatched style posts nothing, but the show time is still updated.
	 */
	public static int typeNormal = 0;
	public static int typeLayout = 1;
	public static int typePushLayout = 2;

	public NotificationHelper(Context context)
	{
		// Only a GameApplication context sets app, context and notificationManager. Every show
		// path dereferences them, so that is a precondition for use.
		if (context.getApplicationContext() instanceof GameApplication)
		{
			this.app = (GameApplication) context.getApplicationContext();
			this.context = context;
			this.notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// The first instance creates the shared map, and later instances reuse it so that
		// in-progress downloads stay visible across helpers.
		if (downloading == null)
		{
			downloading = Collections
					.synchronizedMap(new HashMap<PushMessage, Boolean>());
		}
		if (starIcons == null)
		{
			List<Integer> icons = new ArrayList<Integer>();
			int drawId = ResUtil.getDrawableId(context, "racergame_push_star");
			// A zero id is treated as a missing resource and left out of the star list.
			if (drawId != 0)
			{
				icons.add(drawId);
			}

			starIcons = icons.toArray(new Integer[0]);
		}
	}

	/**
	 * Applies three gates in order and returns at the first failure: the deadline has not passed,
	 * enough time has elapsed since the last show, and no target package is already installed.
	 */
	private boolean isShowable(PushMessage message)
	{
		// exceed deadline?
		String today = dayFormat.format(new Date());

		// A null or empty deadline means no limit. Otherwise the message passes when today's
		// yyMMdd string sorts at or before the deadline, so the deadline day itself still passes.
		if (PushSettings.deadline == null || "".equals(PushSettings.deadline)
				|| (today.compareTo(PushSettings.deadline) <= 0))
		{

		} else
		{
			return false;
		}

		// exceed interval?
		long lastShown = app.getConfiguration().getLastShowTime();
		// Example: intervalMillis 3600000 with a last show 1800000 ms ago gives 1800000 < 3600000,
		// so the message is held back.
		if (System.currentTimeMillis() - lastShown < PushSettings.intervalMillis)
		{
			return false;
		}

		// target is showable?
		if (message.urls != null && message.urls.length > 0)
		{
			for (int i = 0; i < message.urls.length; i++)
			{
				if (message.urls[i].startsWith("market://details?id="))
				{
					String targetPackage = message.urls[i]
							.substring("market://details?id=".length());
					if (app.isInstall(targetPackage))
					{
						return false;
					}
				}
			}
		}

		if (message.packages != null)
		{

			// Blank entries are skipped. Any installed package listed here suppresses the message.
			for (int i = 0; i < message.packages.length; i++)
			{
				if (TextUtils.isEmpty(message.packages[i]))
				{
					continue;
				}
				if (app.isInstall(message.packages[i]))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Builds a notification with the legacy fields and setLatestEventInfo. It chooses the icon
	 * from iconType and the tap target from isApk, mode, urls and marketType.
	 */
	private void showPlain(PushMessage message)
	{
		Notification notification = new Notification();

		// This is the icon used when iconType matches no branch, or when iconType is 2 and the
		// star list is empty.
		notification.icon = android.R.drawable.star_on;

		if (message.iconType == 0)
		{
			String pck = app.getPackageName();
			try
			{
				// The lookup result is not used. The finally block picks a random default icon
				// whether or not the lookup throws.
				app.getPackageManager().getPackageInfo(pck, 0);

			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			} finally
			{
				Random r = new Random();

				notification.icon = defaultIcons[r
						.nextInt(defaultIcons.length)];
			}
		} else if (message.iconType == 1)
		{
			// random default icon

			Random r = new Random();

			notification.icon = defaultIcons[r.nextInt(defaultIcons.length)];

		} else if (message.iconType == 2)
		{

			// stars
			if (starIcons != null && starIcons.length > 0)
			{
				int numStars = starIcons.length;
				Random r = new Random();

				notification.icon = starIcons[r.nextInt(numStars)];
			}

		} else if (message.iconType == 3)
		{
			// application icon

			String pck = app.getPackageName();
			PackageInfo info = null;
			try
			{
				info = app.getPackageManager().getPackageInfo(pck, 0);
				// Uses the app's own launcher icon. If the lookup fails, star_on stays.
				notification.icon = info.applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

		}

		notification.tickerText = message.title;
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_SOUND;
		// The notification clears itself when tapped and requests the LED. DEFAULT_SOUND plays the
		// default sound.
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		Intent intent = null;

		if (message.isApk)
		{
			// This path matches the one show() checks and the downloader writes, so the intent
			// opens the downloaded package for installation.
			String filePath = GameApplication.BITMAPCACHE + File.separator
					+ message.fileName + ".apk";
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + new File(filePath)),
					"application/vnd.android.package-archive");

		} else
		{
			// Mode 1 needs urls to be non-null. With an empty array, or in any other mode, the
			// app's own launch intent is used.
			if (message.mode == 1 && message.urls.length > 0)
			{

				if (TextUtils.isEmpty(message.urls[0])
						|| !message.urls[0].startsWith("market://"))
				{
					// A non-market first URL under the zh_CN default locale is swapped for the
					// second URL when one exists. Example: urls {a, b} opens b; urls {a} opens a.
					if (Locale.getDefault().equals(Locale.CHINA))
					{
						if (message.urls.length >= 2)
						{
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(message.urls[1]));
						} else
						{
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(message.urls[0]));
						}

					} else
					{
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(message.urls[0]));
					}
				} else
				{
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(message.urls[0]));

					// For marketType 0, com.android.vending is preferred and the second package
					// checked is the fallback. For marketType 1, only that second package is
					// tried. For other values, or when neither is installed, the system resolves
					// the market URI.
					if (message.marketType == 0)
					{
						if (MarketUtil
								.isMarketInstalled(BaseApplication.getInstance()))
						{
							intent.setComponent(app.getPackageManager()
									.getLaunchIntentForPackage(
											"com.android.vending")
									.getComponent());
						} else if (AppUtil.isAppInstalled(
								BaseApplication.getInstance(),
								"com.mobile.indiapp"))
						{
							intent.setPackage("com.mobile.indiapp");
						}
					} else if (message.marketType == 1)
					{
						if (AppUtil.isAppInstalled(
								BaseApplication.getInstance(),
								"com.mobile.indiapp"))
						{
							intent.setPackage("com.mobile.indiapp");
						}
					}

				}

			} else
			{
				intent = app.getPackageManager()
						.getLaunchIntentForPackage(app.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same request code and
		// matching intent, so the newest target wins.
		notification.contentIntent = PendingIntent.getActivity(context, 100,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// 相当于将信息塞进notification里面,使得调用notify的时候可以显示出这些信息
		notification.setLatestEventInfo(context, message.title, message.text,
				notification.contentIntent);

		// Posting with message.id replaces any notification already shown under the same id.
		notificationManager.notify(message.id, notification);

	}

	/**
	 * Adds an entry keyed by the current epoch milliseconds, with the message file name as the
	 * value, to the cfg properties file in the config directory. It loads existing entries first,
	 * then rewrites the whole file. Two calls within the same millisecond share a key, and the
	 * second overwrites the first. Failures are only printed.
	 */
	public void recordShown(PushMessage message)
	{
		File file = new File(GameApplication.CONFIG + File.separator + "cfg");

		try
		{
			if (file.exists())
			{
				InputStream is = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(is);
				is.close();

				long time = System.currentTimeMillis();
				prop.setProperty(time + "", message.fileName);
				FileOutputStream os = new FileOutputStream(file);
				prop.store(os, "");
				os.close();
			} else
			{
				Properties prop = new Properties();
				long time = System.currentTimeMillis();
				prop.setProperty(time + "", message.fileName);
				FileOutputStream os = new FileOutputStream(file);
				prop.store(os, "cfg");
				os.close();
			}

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void show(final PushMessage message)
	{
		// Every path, including the re-entry after a download, passes this gate again, so the
		// interval and installed checks are reapplied once the download finishes.
		if (!isShowable(message))
		{
			return;
		}

		if (message.isApk)
		{

			String filePath = GameApplication.BITMAPCACHE + File.separator
					+ message.fileName + ".apk";
			File f = new File(filePath);
			if (f.exists())
			{
				// The cached APK is present, so the message is posted now. Only the non-APK branch
				// below calls recordShown.
				if (message.style == typeNormal)
				{
					showPlain(message);
				} else if (typeLayout == message.style)
				{
					showCustom(message);
				} else if (typePushLayout == message.style)
				{
					showPush(message);
				}
				app.getConfiguration().setLastShowTime(System.currentTimeMillis());
				long lastShown = app.getConfiguration().getLastShowTime();
				app.getConfiguration().setLastShowDate(
						timeFormat.format(new Date(lastShown)));

			} else
			{
				// A null or false entry means no download is running, so this call claims it. A
				// true entry means another call is already downloading, so this one returns and
				// leaves that download to post the notification.
				if (downloading.get(message) == null
						|| !downloading.get(message))
				{
					downloading.put(message, true);
				} else
				{
					return;
				}
				app.submit(new Runnable()
				{

					@Override
					public void run()
					{
						// Only plain http URLs are fetched. For any other URL the runnable does
						// nothing.
						if (!TextUtils.isEmpty(message.url)
								&& message.url.startsWith("http://"))
						{
							HttpURLConnection conn = null;
							InputStream in = null;
							FileOutputStream outputStream = null;
							BufferedInputStream bufferedInputStream = null;
							boolean success = false;
							try
							{

								conn = (HttpURLConnection) new URL(message.url)
										.openConnection();
								// The connect timeout is 10 seconds. Only an HTTP 200 response
								// writes the file.
								conn.setConnectTimeout(10000);
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
								{
									in = conn.getInputStream();
									outputStream = new FileOutputStream(
											GameApplication.BITMAPCACHE
													+ File.separator
													+ message.fileName + ".apk");
									bufferedInputStream = new BufferedInputStream(
											in);

									byte[] bs = new byte[1024];
									int len = 0;
									// Copies the response in 1024-byte chunks until read returns
									// -1, which marks the end of the stream.
									while ((len = bufferedInputStream.read(bs)) != -1)
									{
										outputStream.write(bs, 0, len);
									}
									outputStream.flush();
									outputStream.close();
									in.close();
									success = true;
								}
								// A non-200 response leaves success false, so the partial file is
								// removed and the runnable stops without posting.
								if (!success)
								{

									File f = new File(
											GameApplication.BITMAPCACHE
													+ File.separator
													+ message.fileName + ".apk");
									try
									{
										f.delete();
									} catch (Exception e)
									{
									}
									return;
								}

							} catch (MalformedURLException e)
							{
								e.printStackTrace();
								File f = new File(GameApplication.BITMAPCACHE
										+ File.separator + message.fileName
										+ ".apk");
								try
								{
									f.delete();
								} catch (Exception e1)
								{
								}
								return;

							} catch (IOException e)
							{
								e.printStackTrace();
								File f = new File(GameApplication.BITMAPCACHE
										+ File.separator + message.fileName
										+ ".apk");
								try
								{
									f.delete();
								} catch (Exception e1)
								{
								}
								return;

							} finally
							{
								// Runs after any early return or exception. On failure it resets
								// the flag so a later show() can retry, and deletes any partial
								// file.
								if (!success)
								{
									downloading.put(message, false);
									File f = new File(
											GameApplication.BITMAPCACHE
													+ File.separator
													+ message.fileName + ".apk");
									try
									{
										f.delete();
									} catch (Exception e)
									{
									}
								}
							}

							// On success the flag is cleared and show() runs again, now finding
							// the file and taking the posting branch.
							downloading.put(message, false);
							show(message);

						}
					}
				});

			}

		} else
		{
			if (message.style == typeNormal)
			{
				showPlain(message);
			} else if (typeLayout == message.style)
			{
				showCustom(message);
			} else if (typePushLayout == message.style)
			{
				showPush(message);
			}
			// The time is written and then read back, so the stored date string is formatted from
			// the exact stored value.
			app.getConfiguration().setLastShowTime(System.currentTimeMillis());
			long lastShown = app.getConfiguration().getLastShowTime();
			app.getConfiguration().setLastShowDate(timeFormat.format(new Date(lastShown)));

			recordShown(message);
		}

	}

	/**
	 * Posts a notification whose content is the racergame_notification layout with title and text.
	 * Icon selection matches showPlain. Unlike showPlain, an empty urls array falls back to
	 * launching the app rather than requiring URLs.
	 */
	public void showCustom(PushMessage message)
	{
		Notification notification = new Notification();
		RemoteViews view = new RemoteViews(context.getPackageName(),
				ResUtil.getLayoutId(context, "racergame_notification"));

		notification.contentView = view;

		notification.icon = android.R.drawable.star_on;
		if (message.iconType == 0)
		{

			String pck = app.getPackageName();
			try
			{
				app.getPackageManager().getPackageInfo(pck, 0);
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			} finally
			{

				Random r = new Random();

				notification.icon = defaultIcons[r
						.nextInt(defaultIcons.length)];
			}
		} else if (message.iconType == 1)
		{
			// random default icon

			Random r = new Random();

			notification.icon = defaultIcons[r.nextInt(defaultIcons.length)];

		} else if (message.iconType == 2)
		{

			// stars
			if (starIcons != null && starIcons.length > 0)
			{
				int numStars = starIcons.length;
				Random r = new Random();

				notification.icon = starIcons[r.nextInt(numStars)];
			}

		} else if (message.iconType == 3)
		{
			// application icon

			String pck = app.getPackageName();
			PackageInfo info = null;
			try
			{
				info = app.getPackageManager().getPackageInfo(pck, 0);
				notification.icon = info.applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

		}

		notification.tickerText = message.title;

		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		view.setTextViewText(ResUtil.getViewId(context, "tv_name"),
				message.title);
		view.setTextViewText(ResUtil.getViewId(context, "tv_explain"),
				message.text);
		// cache key of the image, taken from its file name when there is one
		String key = "img-" + message.imageUrl.hashCode();
		// Example: imageUrl "a/b/pic.png" has its last slash at index 3, so the key becomes "img-"
		// plus the hash of "pic.png". With no slash, or a slash only at index 0, the whole URL is
		// hashed.
		int slash = message.imageUrl.lastIndexOf('/');
		if (slash > 0)
		{
			key = "img-" + message.imageUrl.substring(slash + 1).hashCode();
		}

		Bitmap bitmap = null;

		// A cached bitmap is looked up only in mode 1. Other modes, or a failed load, fall through
		// to a bundled drawable.
		if (message.mode == 1)
		{
			try
			{
				bitmap = AppUtil.loadBitmap(key);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (bitmap != null)
		{
			view.setImageViewBitmap(
					ResUtil.getViewId(context, "iv_icon"), bitmap);

		} else
		{
			// Tries ic_launcher_push first, then the application icon. If both fail, id stays 0.
			int id = ResUtil.getDrawableId(context, "ic_launcher_push");
			if (id == 0)
			{
				String pck = app.getPackageName();
				PackageInfo info = null;
				try
				{
					info = app.getPackageManager().getPackageInfo(pck, 0);
					id = info.applicationInfo.icon;
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			view.setImageViewResource(
					ResUtil.getViewId(context, "iv_icon"), id);
		}
		Intent intent = null;

		if (message.isApk)
		{

			String filePath = GameApplication.BITMAPCACHE + File.separator
					+ message.fileName + ".apk";
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + new File(filePath)),
					"application/vnd.android.package-archive");

		} else
		{
			// Only a non-empty urls array with mode 1 leads to a URL intent. Every other case
			// opens the app's launch intent with NEW_TASK.
			if (message.urls.length > 0)
			{
				if (message.mode == 1)
				{
					if (TextUtils.isEmpty(message.urls[0])
							|| !message.urls[0].startsWith("market://"))
					{
						if (Locale.getDefault().equals(Locale.CHINA))
						{
							if (message.urls.length >= 2)
							{
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(message.urls[1]));
							} else
							{
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(message.urls[0]));
							}

						} else
						{
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(message.urls[0]));
						}
					} else
					{
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(message.urls[0]));

						if (message.marketType == 0)
						{
							if (MarketUtil.isMarketInstalled(BaseApplication
									.getInstance()))
							{
								intent.setComponent(app
										.getPackageManager()
										.getLaunchIntentForPackage(
												"com.android.vending")
										.getComponent());
							} else if (AppUtil.isAppInstalled(BaseApplication
									.getInstance(), "com.mobile.indiapp"))
							{
								intent.setPackage("com.mobile.indiapp");
							}
						} else if (message.marketType == 1)
						{
							if (AppUtil.isAppInstalled(BaseApplication
									.getInstance(), "com.mobile.indiapp"))
							{
								intent.setPackage("com.mobile.indiapp");
							}
						}

					}
				} else
				{
					intent = this.app.getPackageManager()
							.getLaunchIntentForPackage(app.getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				}
			} else
			{
				intent = this.app.getPackageManager()
						.getLaunchIntentForPackage(app.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		// Request code 0 with flags 0 returns an existing PendingIntent when an equal intent
		// already exists, so its target is reused rather than replaced.
		notification.contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		notificationManager.notify(message.id, notification);
	}

	/**
	 * Same flow as showCustom, but it uses the racergame_push_notify layout and sets only the
	 * title text. Non-market URL intents also get FLAG_ACTIVITY_NEW_TASK.
	 */
	public void showPush(PushMessage message)
	{
		Notification notification = new Notification();
		RemoteViews view = new RemoteViews(context.getPackageName(),
				ResUtil.getLayoutId(context, "racergame_push_notify"));

		notification.contentView = view;

		notification.icon = android.R.drawable.star_on;
		if (message.iconType == 0)
		{
			String pck = app.getPackageName();
			try
			{
				app.getPackageManager().getPackageInfo(pck, 0);

			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			} finally
			{
				Random r = new Random();

				notification.icon = defaultIcons[r
						.nextInt(defaultIcons.length)];
			}
		} else if (message.iconType == 1)
		{
			Random r = new Random();
			notification.icon = defaultIcons[r.nextInt(defaultIcons.length)];
		} else if (message.iconType == 2)
		{
			// stars
			if (starIcons != null && starIcons.length > 0)
			{
				int numStars = starIcons.length;
				Random r = new Random();
				notification.icon = starIcons[r.nextInt(numStars)];
			}
		} else if (message.iconType == 3)
		{
			String pck = app.getPackageName();
			PackageInfo info = null;
			try
			{
				info = app.getPackageManager().getPackageInfo(pck, 0);
				notification.icon = info.applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		notification.tickerText = message.title;

		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		// This layout receives only the title. message.text is not shown.
		view.setTextViewText(ResUtil.getViewId(context, "textView"),
				message.title);
		String key = "img-" + message.imageUrl.hashCode();
		int slash = message.imageUrl.lastIndexOf('/');
		if (slash > 0)
		{
			key = "img-" + message.imageUrl.substring(slash + 1).hashCode();
		}

		Bitmap bitmap = null;

		if (message.mode == 1)
		{
			try
			{
				bitmap = AppUtil.loadBitmap(key);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (bitmap != null)
		{
			view.setImageViewBitmap(
					ResUtil.getViewId(context, "iv_icon"), bitmap);

		} else
		{
			int id = ResUtil.getDrawableId(context, "ic_launcher_push");
			if (id == 0)
			{
				String pck = app.getPackageName();
				PackageInfo info = null;
				try
				{
					info = app.getPackageManager().getPackageInfo(pck, 0);
					id = info.applicationInfo.icon;
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			view.setImageViewResource(
					ResUtil.getViewId(context, "iv_icon"), id);
		}
		Intent intent = null;

		if (message.isApk)
		{
			String filePath = GameApplication.BITMAPCACHE + File.separator
					+ message.fileName + ".apk";
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + new File(filePath)),
					"application/vnd.android.package-archive");

		} else
		{
			if (message.urls.length > 0)
			{
				if (message.mode == 1)
				{
					if (TextUtils.isEmpty(message.urls[0])
							|| !message.urls[0].startsWith("market://"))
					{

						// Follows the same locale rule as the other methods, choosing the second
						// URL under zh_CN when it exists. Each choice also adds
						// FLAG_ACTIVITY_NEW_TASK.
						if (Locale.getDefault().equals(Locale.CHINA))
						{
							if (message.urls.length >= 2)
							{
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(message.urls[1]));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							} else
							{
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(message.urls[0]));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}

						} else
						{
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(message.urls[0]));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
					} else
					{
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(message.urls[0]));

						if (message.marketType == 0)
						{
							if (MarketUtil.isMarketInstalled(BaseApplication
									.getInstance()))
							{
								intent.setComponent(app
										.getPackageManager()
										.getLaunchIntentForPackage(
												"com.android.vending")
										.getComponent());
							} else if (AppUtil.isAppInstalled(BaseApplication
									.getInstance(), "com.mobile.indiapp"))
							{
								intent.setPackage("com.mobile.indiapp");
							}
						} else if (message.marketType == 1)
						{
							if (AppUtil.isAppInstalled(BaseApplication
									.getInstance(), "com.mobile.indiapp"))
							{
								intent.setPackage("com.mobile.indiapp");
							}
						}

					}
				} else
				{
					intent = this.app.getPackageManager()
							.getLaunchIntentForPackage(app.getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			} else
			{
				intent = this.app.getPackageManager()
						.getLaunchIntentForPackage(app.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		// Uses request code 0 and flags 0, as showCustom does, so a matching existing
		// PendingIntent is reused.
		notification.contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		notificationManager.notify(message.id, notification);
	}
}
