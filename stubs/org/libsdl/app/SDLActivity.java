/*
 * Stand-in for SDL's Android activity and the native game engine behind it, neither of which is
 * rebuilt here. It keeps only the members the app uses. onCreate makes mLayout the content view
 * and starts the "engine" the way SDL would: it logs each of getArguments() on its own line under
 * the tag "SDL", then calls setOrientationBis once, as SDL does when the engine opens its window.
 * An activity that is already finishing does not start the engine.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** The layout that holds the game's surface; subclasses add their overlays to it. */
    protected RelativeLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        for (String argument : getArguments()) {
            Log.i("SDL", argument);
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        setOrientationBis(screen.widthPixels, screen.heightPixels, false, "");
    }

    /** The engine's command-line arguments. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** Asked by the engine when its window opens. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        Log.i("SDL", "setOrientationBis " + w + "x" + h + " " + resizable + " " + hint);
    }
}
