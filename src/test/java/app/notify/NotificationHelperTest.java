/*
 * Robolectric tests for NotificationHelper.show, which check posted notifications through the
 * shadow notification manager and the shadow package manager. Each test builds PushMessage values
 * with small helpers, calls show, and then inspects the ticker, extras, icon, inflated custom view
 * and the intent saved in the content PendingIntent. The APK and image cases use files in the
 * bitmap cache. The download cases also use a local HTTP server and drainBackground to wait for
 * the app's executor. resetSettings restores the static PushSettings and the default locale after
 * each test, because that state is shared between tests.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.racergame.racer.GameActivity;
import com.racergame.racer.GameApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest
{

	/**
	 * The Robolectric application is the GameApplication, so its onCreate has already set
	 * BITMAPCACHE and CONFIG before any test runs.
	 */
	private final GameApplication app = (GameApplication) RuntimeEnvironment
			.getApplication();
	private final NotificationHelper helper = new NotificationHelper(app);
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowPackageManager packages = shadowOf(app
			.getPackageManager());

	/**
	 * PushSettings fields are static, so a deadline or interval left by one test would suppress
	 * pushes in the next one. The locale is reset because linksOpenInTheRightStore switches it to
	 * China.
	 */
	@After
	public void resetSettings()
	{
		PushSettings.deadline = null;
		PushSettings.intervalMillis = 0;
		Locale.setDefault(Locale.US);
	}

	/**
	 * Builds a message whose title, text, file name and image URL come from id; e.g. id 4 gives
	 * "Title 4", "Text 4", "promo4" and ".../images/promo4.png".
	 */
	private static PushMessage message(int id, int style, int mode,
			String... urls)
	{
		PushMessage message = new PushMessage();
		message.id = id;
		message.style = style;
		message.mode = mode;
		message.title = "Title " + id;
		message.text = "Text " + id;
		message.urls = urls;
		message.fileName = "promo" + id;
		message.imageUrl = "http://127.0.0.1/images/promo" + id + ".png";
		return message;
	}

	/**
	 * Turns a mode-0 message into an APK push whose file is downloaded from url.
	 */
	private static PushMessage apk(int id, int style, String url)
	{
		PushMessage message = message(id, style, 0);
		message.isApk = true;
		message.url = url;
		return message;
	}

	/**
	 * Returns the Intent wrapped in the notification's content PendingIntent, i.e. what a tap
	 * would launch.
	 */
	private Intent tap(int id)
	{
		return shadowOf(notifications.getNotification(id).contentIntent)
				.getSavedIntent();
	}

	/**
	 * Inflates the notification's custom RemoteViews into a throwaway parent so that its child
	 * views can be read.
	 */
	private View layout(int id)
	{
		return notifications.getNotification(id).contentView.apply(app,
				new FrameLayout(app));
	}

	/**
	 * Looks up a resource id by name in the app package and returns 0 when it is absent, the same
	 * lookup ResUtil performs.
	 */
	private int resource(String type, String name)
	{
		return app.getResources().getIdentifier(name, type,
				app.getPackageName());
	}

	/**
	 * Registers a package with the shadow package manager so that installed-package checks find
	 * it.
	 */
	private void install(String pkg)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		packages.installPackage(info);
	}

	/**
	 * Queues a latch countdown on the app's single-thread executor; when it runs, every task
	 * submitted before it has finished. The test fails if this takes longer than 20 seconds.
	 */
	private void drainBackground() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		app.submit(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void plainNotificationHasTextIconAndTap()
	{
		// Mode 0 is expected to open GameActivity, and iconType 3 to use the app's own launcher
		// icon as the small icon.
		PushMessage game = message(1, 0, 0, "http://example.invalid/a");
		game.iconType = 3;
		helper.show(game);
		Notification notification = notifications.getNotification(1);
		assertEquals("Title 1", notification.tickerText);
		assertEquals("Title 1",
				notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Text 1",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(app.getApplicationInfo().icon, notification.icon);
		assertEquals(GameActivity.class.getName(), tap(1).getComponent()
				.getClassName());

		// Mode 1 is expected to open the first URL as the intent data, and iconType 2 to select
		// the racergame_push_star drawable.
		PushMessage link = message(2, 0, 1, "http://example.invalid/b");
		link.iconType = 2;
		helper.show(link);
		assertEquals(resource("drawable", "racergame_push_star"),
				notifications.getNotification(2).icon);
		assertEquals("http://example.invalid/b", tap(2).getDataString());

		// A mode-1 message with no URLs at all falls back to opening GameActivity.
		helper.show(message(18, 0, 1));
		assertEquals(GameActivity.class.getName(), tap(18).getComponent()
				.getClassName());
	}

	@Test
	public void customLayoutCarriesTextAndFallsBackToPushIcon()
	{
		// Style 1 uses a custom layout with tv_name, tv_explain and iv_icon; with no cached image
		// for promo3.png, the icon is the ic_launcher_push drawable.
		helper.show(message(3, 1, 1, "http://example.invalid/c"));
		View view = layout(3);
		assertEquals("Title 3",
				((TextView) view.findViewById(resource("id", "tv_name")))
						.getText().toString());
		assertEquals("Text 3",
				((TextView) view.findViewById(resource("id", "tv_explain")))
						.getText().toString());
		ImageView icon = view.findViewById(resource("id", "iv_icon"));
		assertEquals(resource("drawable", "ic_launcher_push"),
				shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pushLayoutCarriesTitleAndCachedImage() throws Exception
	{
		// Writes a 7x5 PNG under the cache key derived from the image URL's last path segment,
		// "img-" plus the hash of "promo4.png", so style 2 finds it without any download.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB),
				"png", new File(GameApplication.BITMAPCACHE, "img-"
						+ "promo4.png".hashCode()));
		helper.show(message(4, 2, 1, "http://example.invalid/d"));
		View view = layout(4);
		assertEquals("Title 4",
				((TextView) view.findViewById(resource("id", "textView")))
						.getText().toString());
		ImageView icon = view.findViewById(resource("id", "iv_icon"));
		// A width of 7 shows that the bitmap came from the file just written and not from a
		// drawable.
		assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap()
				.getWidth());
	}

	@Test
	public void linksOpenInTheRightStore()
	{
		// Gives the Play store package a launcher activity so that the helper can target an
		// explicit component in it.
		ComponentName play = new ComponentName("com.android.vending",
				"com.android.vending.Store");
		packages.addActivityIfNotPresent(play);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(play, launcher);
		// com.mobile.indiapp is installed as the alternative store for the later cases.
		install("com.mobile.indiapp");
		String market = "market://details?id=com.example.racer2";

		// With the default marketType and Play present, the tap targets the Play activity
		// explicitly and keeps the market URL as its data.
		helper.show(message(5, 0, 1, market));
		assertEquals(play, tap(5).getComponent());
		assertEquals(market, tap(5).getDataString());

		// marketType 1 sends the link to the indiapp package by package name, with no component
		// set.
		PushMessage nineApps = message(6, 0, 1, market);
		nineApps.marketType = 1;
		helper.show(nineApps);
		assertNull(tap(6).getComponent());
		assertEquals("com.mobile.indiapp", tap(6).getPackage());

		// After Play is removed, the default marketType also falls back to the indiapp package.
		packages.removePackage("com.android.vending");
		helper.show(message(7, 0, 1, market));
		assertNull(tap(7).getComponent());
		assertEquals("com.mobile.indiapp", tap(7).getPackage());

		// Under a Chinese default locale, the second URL is expected instead of the first.
		Locale.setDefault(Locale.CHINA);
		helper.show(message(8, 0, 1, "http://example.invalid/en",
				"http://example.invalid/cn"));
		assertEquals("http://example.invalid/cn", tap(8).getDataString());
	}

	@Test
	public void pushesThatAreNotShown()
	{
		// A deadline that has already passed suppresses the push entirely.
		PushSettings.deadline = "000101";
		helper.show(message(9, 0, 0, "http://example.invalid/e"));
		assertNull(notifications.getNotification(9));
		PushSettings.deadline = null;

		// A push shown just now plus an interval of 3600000 ms, one hour, means the next push is
		// withheld.
		app.getConfiguration().setLastShowTime(System.currentTimeMillis());
		PushSettings.intervalMillis = 3600000;
		helper.show(message(10, 0, 0, "http://example.invalid/f"));
		assertNull(notifications.getNotification(10));
		PushSettings.intervalMillis = 0;

		// A market link to a package that is already installed is not shown.
		install("com.example.installed");
		helper.show(message(11, 0, 1,
				"market://details?id=com.example.installed"));
		assertNull(notifications.getNotification(11));

		// Any installed package in the list suppresses the push; message 13 shows that the empty
		// entry on its own does not.
		PushMessage owned = message(12, 0, 0, "http://example.invalid/g");
		owned.packages = new String[] { "", "com.example.installed" };
		helper.show(owned);
		assertNull(notifications.getNotification(12));

		PushMessage other = message(13, 0, 0, "http://example.invalid/h");
		other.packages = new String[] { "", "com.example.other" };
		helper.show(other);
		assertNotNull(notifications.getNotification(13));
	}

	@Test
	public void apkPushDownloadsThenShowsInstallTap() throws Exception
	{
		final byte[] apk = "apk bytes".getBytes("UTF-8");
		// Port 0 lets the OS pick a free port. The handler serves the APK bytes for /game.apk and
		// a 404 with no body (length -1) for any other path.
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath()
					.equals("/game.apk");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length
					: -1);
			if (found)
			{
				exchange.getResponseBody().write(apk);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			helper.show(apk(14, 0, base + "/game.apk"));
			// The APK is downloaded on the background executor, so the test waits for it before
			// checking the file.
			drainBackground();
			// The download is saved as fileName plus ".apk" in the bitmap cache, e.g. promo14
			// becomes promo14.apk.
			File file = new File(GameApplication.BITMAPCACHE, "promo14.apk");
			assertEquals("apk bytes", new String(
					Files.readAllBytes(file.toPath()), "UTF-8"));
			assertEquals(fileUri(file), tap(14).getDataString());
			assertEquals("application/vnd.android.package-archive",
					tap(14).getType());

			// A 404 leaves no file and posts no notification.
			PushMessage missing = apk(15, 0, base + "/missing.apk");
			helper.show(missing);
			drainBackground();
			assertFalse(new File(GameApplication.BITMAPCACHE, "promo15.apk")
					.exists());
			assertNull(notifications.getNotification(15));

			// Retrying the same message with a working URL now shows it, so a failed download does
			// not block id 15 later.
			missing.url = base + "/game.apk";
			helper.show(missing);
			drainBackground();
			assertNotNull(notifications.getNotification(15));
		} finally
		{
			server.stop(0);
		}

		// With the server stopped, an existing promo16.apk is used directly: the notification
		// appears at once, with no download and no drain.
		File cached = new File(GameApplication.BITMAPCACHE, "promo16.apk");
		new FileOutputStream(cached).close();
		helper.show(apk(16, 1, base + "/gone.apk"));
		assertEquals(fileUri(cached), tap(16).getDataString());
	}

	/**
	 * Builds the same string form that the helper is expected to put in the tap data.
	 */
	private static String fileUri(File file)
	{
		return "file://" + file.getPath();
	}

	@Test
	public void shownPushIsRecorded() throws Exception
	{
		long before = System.currentTimeMillis();
		// For a non-APK push, show posts and records synchronously, so the state can be checked
		// right away.
		helper.show(message(17, 0, 0, "http://example.invalid/j"));
		long shown = app.getConfiguration().getLastShowTime();
		assertTrue(shown >= before);
		// lastShowDate is expected in the form of a four-digit year followed by two-digit fields,
		// separated by slashes and colons.
		assertTrue(app.getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("lastShowDate", "")
				.matches("\\d{4}/\\d\\d/\\d\\d/\\d\\d:\\d\\d:\\d\\d"));
		// CONFIG/cfg is a properties file whose key is the show time in milliseconds and whose
		// value is the message's fileName.
		Properties cfg = new Properties();
		FileInputStream in = new FileInputStream(new File(
				GameApplication.CONFIG, "cfg"));
		cfg.load(in);
		in.close();
		assertEquals(1, cfg.size());
		String time = cfg.stringPropertyNames().iterator().next();
		assertTrue(Long.parseLong(time) >= before);
		assertEquals("promo17", cfg.getProperty(time));
	}
}
