/*
 * Checks the diagnostic log that the app's start writes through MediaStore. Its name follows a
 * stamped pattern under Download/GarriRio, and its first three lines are a header naming that
 * path, a device line and an Android line. A line written later lands in the same file, and the
 * launcher shows the path.
 */
package dev.garririo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagLogTest {

    /**
     * The log file that the app's start made through MediaStore. DiagLog opens it once per
     * process, so it may lie in an earlier test's external storage, beside this test's, where
     * Robolectric's media provider adds a number to the name that DiagLog asked for.
     */
    private static List<String> logLines() throws Exception {
        // The extension is cut so that the prefix also matches a name the media provider numbered,
        // and each match is then confirmed by its first line rather than by its name.
        String asked = new File(DiagLog.displayPath).getName().replace(".txt", "");
        File storage = Environment.getExternalStorageDirectory();
        // Two levels above external storage is the folder that holds each test's sandbox, so each
        // sibling's Download/GarriRio is searched.
        for (File sandbox : storage.getParentFile().getParentFile().listFiles()) {
            File[] logs = new File(sandbox, storage.getName() + "/Download/GarriRio")
                    .listFiles((folder, name) -> name.startsWith(asked));
            if (logs == null) continue;
            for (File log : logs) {
                List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
                if (lines.get(0).equals("Hell's Gate Android log " + DiagLog.displayPath)) return lines;
            }
        }
        throw new AssertionError("no log file for " + DiagLog.displayPath);
    }

    @Test
    public void theAppsStartWritesTheLogFileThatTheLauncherNames() throws Exception {
        assertTrue(DiagLog.displayPath,
                DiagLog.displayPath.matches("Download/GarriRio/garririo-log-\\d{8}-\\d{6}\\.txt"));
        // This is written after the file was opened, so finding it shows that later lines reach
        // the same file.
        DiagLog.line("marker from the test");

        List<String> lines = logLines();
        assertTrue(lines.get(1), lines.get(1).startsWith("Device: "));
        assertTrue(lines.get(2), lines.get(2).startsWith("Android "));
        assertTrue(lines.contains("marker from the test"));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Log file: " + DiagLog.displayPath,
                Screens.view(launcher, TextView.class, "Log file: ").getText());
    }
}
