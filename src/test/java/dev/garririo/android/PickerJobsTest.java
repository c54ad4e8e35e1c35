/*
 * Runs the launcher's import and export jobs end to end against a document provider registered
 * under FolderTreeProvider's authority, with files laid out in a temporary folder. Each test opens
 * a launcher and clicks a picker button. It answers the picker with a tree or document URI whose
 * id is the file's absolute path. The job runs on a worker thread and posts its status to the main
 * thread, so awaitStatus idles the main looper until a success or failure prefix appears. A text
 * watcher keeps every status text so that progress lines can be checked later, and the provider's
 * gate lets one test hold a copy in the middle of a file.
 */
package dev.garririo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.externalstorage.FolderTreeProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher's picker jobs, with the document-tree stand-in registered as the phone would. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    /** The stand-in provider, holding the opening of one named file until the test lets it go. */
    public static class GatedProvider extends FolderTreeProvider {
        /**
         * Set by the test thread and read by the worker's openFile, hence volatile, and reset in
         * each test's setup.
         */
        static volatile String gate;
        /**
         * Counted down when the worker opens the gated file, so the test knows the copy is under
         * way.
         */
        static final CountDownLatch reached = new CountDownLatch(1);
        /**
         * The test counts this down when it has acted; a wait that gets no release gives up after
         * 20 seconds, and the open then goes on.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // This matches the last path segment of the id; for example, an id ending in /big.bin
            // matches the gate big.bin.
            if (DocumentsContract.getDocumentId(uri).endsWith("/" + gate)) {
                reached.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupted wait fails the open as a missing file, the checked exception
                    // that openFile declares.
                    throw new FileNotFoundException("interrupted");
                }
            }
            return super.openFile(uri, mode);
        }
    }

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<LauncherActivity> screen;
    private LauncherActivity launcher;
    private TextView status;
    /** Every text the status line showed, in order. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void registerDocumentProvider() {
        // The provider is registered before each test so that the URIs built in pick() resolve
        // through it, and clearing the gate lets tests that set none run without a hold.
        Robolectric.setupContentProvider(GatedProvider.class, FolderTreeProvider.AUTHORITY);
        GatedProvider.gate = null;
    }

    private void open() {
        screen = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = screen.get();
        // The status line is found by its opening words, which depend on whether a game is already
        // imported.
        status = Screens.view(launcher, TextView.class,
                GamePaths.isGameImported(context) ? "Game imported" : "No game");
        // Every change is recorded because a progress text is replaced before awaitStatus can see
        // it.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
    }

    /** Clicks the button, checks the picker it opens, and hands back the picked document. */
    private void pick(String button, String action, File picked, boolean tree) {
        Screens.view(launcher, Button.class, button).performClick();
        // No picker runs; its request is read back, and a result is delivered directly.
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        String id = picked.getAbsolutePath();
        // Folder pickers get a tree URI and file pickers a document URI, each with the absolute
        // path as its document id.
        Uri uri = tree ? DocumentsContract.buildTreeDocumentUri(FolderTreeProvider.AUTHORITY, id)
                : DocumentsContract.buildDocumentUri(FolderTreeProvider.AUTHORITY, id);
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Lets the worker thread finish and post to the screen; returns the status it ends on. */
    private String awaitStatus(String... prefixes) throws InterruptedException {
        // This polls for up to 20 seconds, and each pass runs what the worker posted before
        // checking the prefixes.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Failure prefixes are passed as well, so a failed job ends the wait at once and its
            // message shows in the assertion.
            for (String prefix : prefixes) {
                if (status.getText().toString().startsWith(prefix)) return status.getText().toString();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("status stayed at " + status.getText());
    }

    private static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    // --- job 2: import game folder ---

    @Test
    public void gameFolderTwoLevelsDownIsCopiedWholeWithProgress() throws Exception {
        File pick = temp.newFolder("pick");
        write(new File(pick, "readme.txt"), "not the game".getBytes(StandardCharsets.UTF_8));
        File root = new File(pick, "disc/game");
        // 9 << 20 is 9,437,184 bytes, 9 MB in the progress text, and the i * 31 pattern makes a
        // shifted or missing chunk change the content.
        byte[] big = new byte[9 << 20];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        write(new File(root, "default.xex"), new byte[] {'X', 'E', 'X', '2', 1});
        write(new File(root, "big.bin"), big);
        write(new File(root, "media/intro.bik"), new byte[] {7, 8, 9});
        open();

        pick("Import game folder", Intent.ACTION_OPEN_DOCUMENT_TREE, pick, true);
        assertEquals("Game imported. Ready to play.", awaitStatus("Game imported", "Import failed"));

        // The recorder caught the progress text for big.bin at 8 of 9 MB.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Copying big.bin\n8 / 9 MB")));
        File game = GamePaths.game(context);
        // Only the contents of disc/game arrive, and readme.txt in the picked folder above it is
        // not copied.
        assertArrayEquals(new String[] {"big.bin", "default.xex", "media"}, sorted(game.list()));
        assertArrayEquals(big, read(new File(game, "big.bin")));
        assertArrayEquals(new byte[] {7, 8, 9}, read(new File(game, "media/intro.bik")));
        assertTrue(Screens.view(launcher, Button.class, "Play").isEnabled());
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void aFolderWithoutReachableDefaultXexFailsAndKeepsTheEarlierGame() throws Exception {
        // An earlier game is in place first, so the test can show that a failed import leaves it.
        Screens.importGame(context);
        File pick = temp.newFolder("pick");
        write(new File(pick, "notes.txt"), new byte[] {1});
        // Four levels down is one past where the importer looks.
        write(new File(pick, "a/b/c/d/default.xex"), new byte[] {1});
        open();

        pick("Import game folder", Intent.ACTION_OPEN_DOCUMENT_TREE, pick, true);
        assertEquals("Import failed: default.xex was not found in the selected folder."
                + " Pick the extracted game folder (not the ISO).", awaitStatus("Import failed", "Game"));
        // default.xex still holds the earlier import's bytes.
        assertArrayEquals(new byte[] {'X', 'E', 'X', '2'},
                read(new File(GamePaths.game(context), "default.xex")));
        assertTrue(Screens.view(launcher, Button.class, "Play").isEnabled());
    }

    @Test
    public void cancelDuringTheCopyFailsAndLeavesTheEarlierGameAsItWas() throws Exception {
        Screens.importGame(context);
        File pick = temp.newFolder("pick");
        write(new File(pick, "default.xex"), new byte[] {'N', 'E', 'W'});
        write(new File(pick, "big.bin"), new byte[9 << 20]);
        // The worker's copy blocks in opening big.bin until the test releases it.
        GatedProvider.gate = "big.bin";
        open();

        pick("Import game folder", Intent.ACTION_OPEN_DOCUMENT_TREE, pick, true);
        // This returns once the worker is inside the copy.
        assertTrue(GatedProvider.reached.await(20, TimeUnit.SECONDS));
        // A phone turned during the copy still shows the running import, and can cancel it.
        launcher = Screens.turn(screen);
        assertFalse(Screens.view(launcher, Button.class, "Import game folder").isEnabled());
        Screens.view(launcher, Button.class, "Cancel import").performClick();
        // The release comes after the cancel click, so the worker finds the import cancelled when
        // it continues.
        GatedProvider.release.countDown();

        assertEquals("Import failed: Import cancelled", awaitStatus("Import failed", "Game"));
        File game = GamePaths.game(context);
        // The earlier game is unchanged, and no game.importing folder is left beside it.
        assertArrayEquals(new String[] {"default.xex"}, game.list());
        assertArrayEquals(new byte[] {'X', 'E', 'X', '2'}, read(new File(game, "default.xex")));
        assertFalse(new File(game.getParentFile(), "game.importing").exists());
    }

    // --- job 5: GPU driver ---

    @Test
    public void driverZipWithMetaInstallsReachesTheGameAndGivesWayToTheSystemDriver() throws Exception {
        Screens.importGame(context);
        File zip = temp.newFile("turnip.zip");
        // The zip holds a meta.json naming the library, a name and a driver version, followed by
        // the library itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write(("{\"libraryName\": \"libvulkan_freedreno.so\", \"name\": \"Turnip\","
                    + " \"driverVersion\": \"v25.1\"}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write(new byte[] {0x7F, 'E', 'L', 'F', 2});
        }
        open();
        TextView label = Screens.view(launcher, TextView.class, "GPU driver: ");

        pick("Import driver (.zip)", Intent.ACTION_OPEN_DOCUMENT, zip, false);
        assertEquals("GPU driver set to Turnip v25.1. It is used the next time the game starts.",
                awaitStatus("GPU driver set", "Driver import failed"));
        // The label's first line names the driver from meta.json.
        assertTrue(label.getText().toString().startsWith("GPU driver: Turnip v25.1\n"));

        // The spaces are dropped: " sysmem, nolrz " reaches the engine as sysmem,nolrz.
        Screens.view(launcher, EditText.class, "").setText(" sysmem, nolrz ");
        File library = new File(context.getFilesDir(), "gpu_driver/libvulkan_freedreno.so");
        List<String> args = Screens.startGame();
        // The custom driver argument points at the library unpacked under files/gpu_driver.
        assertTrue(args.toString(), args.contains("--vulkan_custom_driver=" + library.getAbsolutePath()));
        assertTrue(args.contains("--vulkan_custom_driver_tu_debug=sysmem,nolrz"));

        // A lost device in the last run's engine log adds the crash hint to the launcher's status.
        write(new File(GamePaths.root(context), "logs/dantes_inferno.log"),
                "[error] [gpu] Graphics device lost\n".getBytes(StandardCharsets.US_ASCII));
        // A new launcher reads the engine log, where the lost device adds a crash hint naming the
        // driver.
        open();
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(
                "Game imported. Ready to play.\nThe last run crashed: the GPU driver (Turnip v25.1)"));

        // Going back to the system driver clears the hint, and the next start passes no custom
        // driver.
        Screens.view(launcher, Button.class, "Use system driver").performClick();
        assertEquals("Game imported. Ready to play.", status.getText().toString());
        assertTrue(Screens.view(launcher, TextView.class, "GPU driver: ").getText().toString()
                .startsWith("GPU driver: System driver\n"));
        assertFalse(Screens.startGame().toString().contains("--vulkan_custom_driver"));
    }

    @Test
    public void aBareLibraryInstallsUnderAFixedNameAndOtherFilesAreRefused() throws Exception {
        File so = write(new File(temp.getRoot(), "libvulkan_custom.so"), new byte[] {0x7F, 'E', 'L', 'F', 1});
        File text = write(new File(temp.getRoot(), "driver.txt"), "plain text".getBytes(StandardCharsets.US_ASCII));
        open();

        pick("Import driver (.zip)", Intent.ACTION_OPEN_DOCUMENT, so, false);
        awaitStatus("GPU driver set", "Driver import failed");
        // A bare .so is stored as gpu_driver/vulkan.custom.so whatever its picked name, and its
        // bytes are unchanged.
        assertArrayEquals(read(so), read(new File(context.getFilesDir(), "gpu_driver/vulkan.custom.so")));
        assertTrue(Screens.view(launcher, TextView.class, "GPU driver: ").getText().toString()
                .startsWith("GPU driver: vulkan.custom.so\n"));

        pick("Import driver (.zip)", Intent.ACTION_OPEN_DOCUMENT, text, false);
        // A file that is neither .zip nor .so is refused with this message.
        assertEquals("Driver import failed: not a .zip or .so file",
                awaitStatus("GPU driver set", "Driver import failed"));
    }

    // --- job 6: saves ---

    @Test
    public void savesImportIntoTheProfileAndExportIntoANewStampedFolder() throws Exception {
        File userData = GamePaths.userData(context);
        // An existing save in the profile folder, which the import must move aside.
        File profile = new File(userData, "E0000123456789AB/454108CF");
        write(new File(profile, "old.sav"), new byte[] {1});
        File pick = temp.newFolder("pick");
        // The saves lie below a 454108CF folder, as content/454108CF/00000001.
        write(new File(pick, "content/454108CF/00000001/slot1.dat"), new byte[] {2, 2});
        write(new File(pick, "content/454108CF/00000001/slot2.dat"), new byte[] {3});
        open();

        pick("Import saves", Intent.ACTION_OPEN_DOCUMENT_TREE, pick, true);
        // Both .dat files count, and the 00000001 folder arrives in the profile.
        assertEquals("Imported 2 save file(s).", awaitStatus("Imported", "Import failed"));
        assertArrayEquals(new byte[] {2, 2}, read(new File(profile, "00000001/slot1.dat")));
        // The old save is gone from the profile but kept under 454108CF in the single folder under
        // save-backups.
        assertFalse(new File(profile, "old.sav").exists());
        File[] backups = new File(userData, "save-backups").listFiles();
        assertEquals(1, backups.length);
        assertArrayEquals(new byte[] {1}, read(new File(backups[0], "454108CF/old.sav")));

        File exportTo = temp.newFolder("backup");
        pick("Export saves (backup)", Intent.ACTION_OPEN_DOCUMENT_TREE, exportTo, true);
        String message = awaitStatus("Exported", "Export failed");
        String[] made = exportTo.list();
        assertEquals(1, made.length);
        // Export makes one new folder with an eight-digit and a six-digit stamp and copies the
        // profile path below it.
        assertTrue(made[0].matches("GarriRio-saves-\\d{8}-\\d{6}"));
        assertEquals("Exported 2 save file(s) to " + made[0] + ".", message);
        File exported = new File(exportTo, made[0] + "/E0000123456789AB/454108CF/00000001");
        assertArrayEquals(new byte[] {3}, read(new File(exported, "slot2.dat")));
    }

    @Test
    public void saveJobsWithNoSavesSaySo() throws Exception {
        File empty = temp.newFolder("empty");
        // The folder has a file but no 454108CF folder, and userData holds no saves in this test.
        write(new File(empty, "other/notes.txt"), new byte[] {1});
        open();

        pick("Export saves (backup)", Intent.ACTION_OPEN_DOCUMENT_TREE, empty, true);
        assertEquals("Export failed: There are no saves to export yet.", awaitStatus("Export failed", "Exported"));

        pick("Import saves", Intent.ACTION_OPEN_DOCUMENT_TREE, empty, true);
        assertTrue(awaitStatus("Import failed", "Imported").startsWith("Import failed: No Dante's Inferno saves found."
                + " Pick a folder that contains a \"454108CF\" folder"));
    }
}
