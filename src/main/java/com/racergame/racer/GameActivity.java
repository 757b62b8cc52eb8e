// Stand-in for the game's own screen: the launcher activity that a mode-0 push opens.
package com.racergame.racer;

import android.app.Activity;

public class GameActivity extends Activity
{
}
