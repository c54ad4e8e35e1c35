/*
 * Checks the launcher against stored state. The status line and Play follow whether a game is
 * imported, and each setting control is saved on click and shows up in the next game start's
 * arguments. The profiler box switches a running flag and its preference. Views are found through
 * Screens by the text they start with.
 */
package dev.garririo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private LauncherActivity open() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void statusAndPlayFollowTheImportedGameAndPlayStartsTheGameScreen() throws Exception {
        LauncherActivity launcher = open();
        // With nothing imported the status says so, and Play stays disabled.
        assertEquals("No game imported yet.", Screens.view(launcher, TextView.class, "No game").getText());
        assertFalse(Screens.view(launcher, Button.class, "Play").isEnabled());

        Screens.importGame(context);
        // A new launcher is opened so that the status is read after the import.
        launcher = open();
        Screens.view(launcher, TextView.class, "Game imported. Ready to play.");
        Button play = Screens.view(launcher, Button.class, "Play");
        assertTrue(play.isEnabled());
        play.performClick();
        assertEquals(GarriRioActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySettingIsStoredAtOnceAndReachesTheNextGameStart() throws Exception {
        Screens.importGame(context);
        LauncherActivity launcher = open();
        // Each click flips a box from its default; for example, Lock to 30 turns the refresh rate
        // argument from 60 to 30.
        for (String box : new String[] {"Show FPS", "Lock to 30", "Faster rendering",
                "Fast memory", "Diagnostics: log GPU"}) {
            Screens.view(launcher, CheckBox.class, box).performClick();
        }
        Screens.view(launcher, RadioButton.class, "21:9").performClick();
        Screens.view(launcher, RadioButton.class, "SGSR 2").performClick();
        Screens.view(launcher, RadioButton.class, "Sharp").performClick();

        // 21:9 gives 21 / 9 = 2.3333 to four places.
        List<String> args = Screens.startGame();
        for (String setting : new String[] {"--show_fps_overlay=true",
                "--video_mode_refresh_rate=30", "--vulkan_dynamic_rendering=false",
                "--protection_shadow=true", "--gpu_timing=true",
                "--ultrawide_target_aspect=2.3333", "--present_effect=sgsr2",
                "--present_sgsr_edge_sharpness=3.0"}) {
            assertTrue(setting + " in " + args, args.contains(setting));
        }

        // The other options of each row, each on a fresh launcher as a user would come back.
        String[][] choices = {{"16:9", "--ultrawide_target_aspect=0.0000"},
                {"20:9", "--ultrawide_target_aspect=2.2222"},
                {"SGSR", "--present_effect=sgsr"}, {"Bilinear", "--present_effect=bilinear"},
                {"Soft", "--present_sgsr_edge_sharpness=1.5"},
                {"Normal", "--present_sgsr_edge_sharpness=2.0"}};
        for (String[] choice : choices) {
            // A fresh launcher for each choice shows that the click was stored, not only held by
            // the old screen. Reopening after the start shows the choice still selected.
            RadioButton option = Screens.view(open(), RadioButton.class, choice[0]);
            option.performClick();
            assertTrue(choice[1], Screens.startGame().contains(choice[1]));
            assertTrue(Screens.view(open(), RadioButton.class, choice[0]).isChecked());
        }
    }

    @Test
    public void autoAspectOnATallScreenKeeps16By9() throws Exception {
        Screens.importGame(context);
        // Nothing is chosen, and on this test's default screen the argument is 0.0000, the 16:9
        // value, where the 900 by 400 dp landscape tests got 2.2500.
        assertTrue(Screens.startGame().contains("--ultrawide_target_aspect=0.0000"));
    }

    @Test
    public void profilerBoxSwitchesTheRunningMonitor() {
        CheckBox profiler = Screens.view(open(), CheckBox.class, "Diagnostics: profile");
        profiler.performClick();
        assertTrue(DiagLog.profilerEnabled);
        // Each getBoolean default is the opposite of the expected value, so the check passes only
        // if the key was written.
        assertTrue(GamePaths.prefs(context).getBoolean("profiler", false));
        profiler.performClick();
        assertFalse(DiagLog.profilerEnabled);
        assertFalse(GamePaths.prefs(context).getBoolean("profiler", true));
    }
}
