package dev.garririo.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: finding a screen's views by their text, and starting the game screen. */
final class Screens {

    private Screens() {}

    /** The shown view of this type whose text starts with the given text. */
    static <T extends TextView> T view(Activity activity, Class<T> type, String textStart) {
        T found = find(activity.getWindow().getDecorView(), type, textStart);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " " + textStart);
        return found;
    }

    private static <T extends TextView> T find(View view, Class<T> type, String textStart) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(textStart)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, textStart);
                if (found != null) return found;
            }
        }
        return null;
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
