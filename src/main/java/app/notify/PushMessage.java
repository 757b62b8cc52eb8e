/*
 * Serializable push payload, carried as the "message" extra of a broadcast; its public fields are
 * filled in by the sender and read when the notification is built.
 */
package app.notify;

import java.io.Serializable;

public class PushMessage implements Serializable
{

	private static final long serialVersionUID = 1L;

	public int id;
	public String title;
	public String text;
	public int iconType;
	public int style;
	public int mode;
	public int marketType;
	public String[] urls;
	public String[] packages;
	public boolean isApk;
	public String url;
	public String fileName;
	public String imageUrl;
}
