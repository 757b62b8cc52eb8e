/*
 * End-to-end Robolectric test of the push path: a broadcast carrying a PushMessage reaches
 * PushReceiver, which downloads the image from a local HTTP server and posts a custom-layout
 * notification. The test first idles the main looper so that the broadcast is delivered. It then
 * waits on the app's executor so that the download and the notification have both finished before
 * it reads the posted view.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.racergame.racer.GameApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest
{

	@Test
	public void pushBroadcastShowsCustomNotificationWithDownloadedImage()
			throws Exception
	{
		// Encodes a 7x5 PNG in memory to use as the server's response body.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB),
				"png", png);
		final byte[] body = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", 0), 0);
		server.createContext("/images/car.png", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			GameApplication app = (GameApplication) RuntimeEnvironment
					.getApplication();
			PushMessage message = new PushMessage();
			message.id = 7;
			message.style = 1;
			message.mode = 1;
			message.title = "New track";
			message.text = "Race the desert";
			message.urls = new String[] { "http://example.invalid/desert" };
			message.fileName = "desert";
			message.imageUrl = "http://127.0.0.1:"
					+ server.getAddress().getPort() + "/images/car.png";

			// Setting the app's own package keeps the broadcast inside this app, and the
			// PushMessage travels as the serializable "message" extra.
			app.sendBroadcast(new Intent("com.racergame.racer.PUSH")
					.setPackage(app.getPackageName())
					.putExtra("message", message));
			// Broadcasts are delivered on the main looper; idling it runs onReceive, which only
			// queues the real work.
			shadowOf(Looper.getMainLooper()).idle();
			// The countdown is queued behind the receiver's task on the single-thread executor, so
			// once it runs the image is cached and the notification is posted.
			CountDownLatch done = new CountDownLatch(1);
			app.submit(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));

			Notification notification = shadowOf(
					(NotificationManager) app
							.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(7);
			View view = notification.contentView.apply(app,
					new FrameLayout(app));
			assertEquals("New track", ((TextView) view.findViewById(ResUtil
					.getViewId(app, "tv_name"))).getText().toString());
			assertEquals("Race the desert", ((TextView) view
					.findViewById(ResUtil.getViewId(app, "tv_explain")))
					.getText().toString());
			// A size of 7 by 5 confirms that iv_icon shows the downloaded image and not a fallback
			// drawable.
			BitmapDrawable image = (BitmapDrawable) ((ImageView) view
					.findViewById(ResUtil.getViewId(app, "iv_icon")))
					.getDrawable();
			assertEquals(7, image.getBitmap().getWidth());
			assertEquals(5, image.getBitmap().getHeight());
		} finally
		{
			server.stop(0);
		}
	}
}
