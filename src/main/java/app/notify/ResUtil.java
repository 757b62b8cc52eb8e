/*
 * Resolves resource IDs by name at run time in the app's own package; the drawable, layout and
 * view-id lookups share one private call.
 */
package app.notify;

import android.content.Context;

public class ResUtil
{

	public static int getDrawableId(Context context, String name)
	{
		return getId(context, name, "drawable");
	}

	public static int getLayoutId(Context context, String name)
	{
		return getId(context, name, "layout");
	}

	public static int getViewId(Context context, String name)
	{
		return getId(context, name, "id");
	}

	private static int getId(Context context, String name, String type)
	{
		// getIdentifier returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
