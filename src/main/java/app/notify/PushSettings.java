package app.notify;

public class PushSettings
{

	// last day to show pushes (yyMMdd), none when empty
	public static String deadline = null;
	public static long intervalMillis = 0;
}
