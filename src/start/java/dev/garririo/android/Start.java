/*
 * The start: Robolectric stands in for Android here, and this does the host's part and no more.
 * Robolectric creates the manifest's application class (App), as Android does; this then opens
 * the activity that the package manager resolves for MAIN/LAUNCHER and prints what its screen
 * shows, one line per view. Run it with: mvn -q test -Dtest=Start
 */
package dev.garririo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println("== " + screen.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /** Prints each shown view that has text, with whether it is enabled or checked. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String state = view instanceof Checkable
                    ? (((Checkable) view).isChecked() ? "checked" : "unchecked")
                    : (view.isEnabled() ? "enabled" : "disabled");
            System.out.println(view.getClass().getSimpleName() + " \""
                    + ((TextView) view).getText() + "\" " + state);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
