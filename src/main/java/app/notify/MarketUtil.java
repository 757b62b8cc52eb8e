/*
 * Reports whether the Google Play store package is installed on the device.
 */
package app.notify;

import android.content.Context;

public class MarketUtil
{

	public static boolean isMarketInstalled(Context context)
	{
		return AppUtil.isAppInstalled(context, "com.android.vending");
	}
}
