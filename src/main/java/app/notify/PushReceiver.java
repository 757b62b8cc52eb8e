/*
 * Receives a push broadcast, takes the PushMessage from its "message" extra, and queues the work
 * on the application's single-thread executor, because network I/O may not run on the main thread
 * where onReceive is called. On that thread it first downloads the message's image into the bitmap
 * cache and only then builds and shows the notification. The order matters: showing first would
 * find no cached image for the layout.
 */
package app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.racergame.racer.GameApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		final PushMessage message = (PushMessage) intent
				.getSerializableExtra("message");
		((GameApplication) context.getApplicationContext())
				.submit(new Runnable()
				{

					@Override
					public void run()
					{
						cacheImage(message.imageUrl);
						new NotificationHelper(context).show(message);
					}
				});
	}

	// under the key that NotificationHelper reads: "img-" + hash of the file name
	private static void cacheImage(String imageUrl)
	{
		if (imageUrl == null || !imageUrl.startsWith("http://"))
		{
			return;
		}
		// The name is the text after the last slash, e.g. ".../images/car.png" gives "car.png".
		String name = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl)
					.openConnection();
			conn.setConnectTimeout(10000);
			// Any response other than 200 writes nothing, so no error body ends up in the cache.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(new File(
						GameApplication.BITMAPCACHE, "img-" + name.hashCode()));
				byte[] bs = new byte[1024];
				int len;
				while ((len = in.read(bs)) != -1)
				{
					out.write(bs, 0, len);
				}
				out.close();
				in.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
