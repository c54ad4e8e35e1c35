package dev.garririo.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: finding a screen's views by their text, and starting the game screen. */
final class Screens {

    private Screens() {}

    /** The shown view of this type whose text starts with the given text. */
    static <T extends TextView> T view(Activity activity, Class<T> type, String textStart) {
        View found = find(activity.getWindow().getDecorView(), view -> type.isInstance(view)
                && ((TextView) view).getText().toString().startsWith(textStart));
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " " + textStart);
        return type.cast(found);
    }

    /** The first view in the tree under root, depth first, that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Turns the phone a quarter turn while the screen is shown; returns the screen shown after it. */
    static <T extends Activity> T turn(ActivityController<T> screen) {
        Configuration now = screen.get().getResources().getConfiguration();
        Configuration turned = new Configuration(now);
        turned.orientation = now.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        turned.screenWidthDp = now.screenHeightDp;
        turned.screenHeightDp = now.screenWidthDp;
        return screen.configurationChange(turned).get();
    }

    /** Puts a game folder with default.xex in place, as a finished import leaves it. */
    static void importGame(Context context) throws IOException {
        File game = GamePaths.game(context);
        game.mkdirs();
        Files.write(new File(game, "default.xex").toPath(), new byte[] {'X', 'E', 'X', '2'});
    }

    /** Starts the game screen as Play does and returns the arguments the engine received. */
    static List<String> startGame() {
        ShadowLog.clear();
        Robolectric.buildActivity(GarriRioActivity.class).setup();
        List<String> args = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            if (item.msg.startsWith("--")) args.add(item.msg);
        }
        return args;
    }
}
