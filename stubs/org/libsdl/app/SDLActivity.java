// Stand-in for SDL's SDLActivity: a plain Activity, which is all IAPActivity needs of it.
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
}
