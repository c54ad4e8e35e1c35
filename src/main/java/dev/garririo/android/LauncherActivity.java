/*
 * Builds the launcher screen in code as one scrolling column: game-folder import, a Play button,
 * settings that read and write GamePaths.prefs as they change, GPU driver choice, and save import
 * and export. Each long task (game import, driver import, save transfer) runs on its own named
 * thread. A button or onActivityResult starts it once the system picker returns, and it reports
 * back through the main-thread Handler, since views are only touched on that thread. The importing
 * flag and refresh() together keep the other buttons disabled while a game import runs, and leave
 * the status line to that import.
 */
package dev.garririo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The launch screen: import the user-supplied game files, then start the game.
 * The user extracts their game disc (for example with extract-xiso on a PC) and picks
 * the extracted folder here.
 */
public class LauncherActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the four picker results apart. They must
     * stay distinct, or a returned folder would be handled as the wrong kind of import.
     */
    private static final int REQUEST_PICK_FOLDER = 1;
    private static final int REQUEST_IMPORT_SAVES = 2;
    private static final int REQUEST_EXPORT_SAVES = 3;
    private static final int REQUEST_IMPORT_DRIVER = 4;

    /**
     * Bound to the main looper so worker threads can post progress and results back to the thread
     * that owns the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cancel flag handed to GameImporter for the running import. The Cancel button sets it, and
     * startImport clears it before each new import, so an old cancel never stops the next one.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private TextView status;
    private TextView driverLabel;
    private ProgressBar progressBar;
    private Button importButton;
    private Button playButton;
    private Button cancelButton;
    private Button importSavesButton;
    private Button exportSavesButton;
    /**
     * True from startImport until the import thread's final post. refresh() reads it to disable
     * the other buttons and to leave the status text to the progress callback.
     */
    private volatile boolean importing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFF000000);
        // 24 density-independent pixels converted to physical pixels: at a density of 2.75 this is
        // (int) 66.0 = 66 px. Half of it spaces several rows below.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Hell's Gate");
        title.setTextSize(28);
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        TextView info = new TextView(this);
        info.setText("Bring your own copy of the game: extract your Xbox 360 disc image on"
                + " a PC (for example with extract-xiso), copy the extracted folder to this"
                + " device, then import the folder that contains default.xex.");
        info.setTextColor(0xFFCCCCCC);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, pad / 2, 0, pad / 2);
        layout.addView(info);

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setGravity(Gravity.CENTER);
        layout.addView(status);

        // Where the diagnostic log is written (see DiagLog).
        TextView logInfo = new TextView(this);
        logInfo.setTextColor(0xFF888888);
        logInfo.setGravity(Gravity.CENTER);
        logInfo.setText("Log file: " + DiagLog.displayPath);
        layout.addView(logInfo);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives the bar a resolution of a tenth of a percent; the import
        // callback scales copied/total into this range.
        progressBar.setMax(1000);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        importButton = new Button(this);
        importButton.setText("Import game folder");
        importButton.setOnClickListener(v -> pickFolder());
        layout.addView(importButton);

        playButton = new Button(this);
        playButton.setText("Play");
        // Starts the game screen. refresh() enables this button only once a game is imported and
        // no import is running.
        playButton.setOnClickListener(v ->
                startActivity(new Intent(this, GarriRioActivity.class)));
        layout.addView(playButton);

        CheckBox showFps = new CheckBox(this);
        showFps.setText("Show FPS counter in game");
        showFps.setTextColor(0xFFFFFFFF);
        // Each checkbox is set from its stored value (default false) before its listener is
        // attached, so building the screen writes nothing back. Later toggles are saved at once
        // with apply().
        showFps.setChecked(GamePaths.prefs(this).getBoolean("show_fps", false));
        showFps.setOnCheckedChangeListener((b, on) ->
                GamePaths.prefs(this).edit().putBoolean("show_fps", on).apply());
        layout.addView(showFps);

        CheckBox lock30 = new CheckBox(this);
        lock30.setText("Lock to 30 fps (steadier and cooler; menu animations run slower)");
        lock30.setTextColor(0xFFFFFFFF);
        lock30.setChecked(GamePaths.prefs(this).getBoolean("lock_30fps", false));
        lock30.setOnCheckedChangeListener((b, on) ->
                GamePaths.prefs(this).edit().putBoolean("lock_30fps", on).apply());
        layout.addView(lock30);

        // Each radio row stores the chosen option's text under its key. The last argument is the
        // option shown as selected when nothing has been stored yet.
        addChoice(layout, pad, "Aspect ratio (wider than 16:9 widens the view to fill the screen)",
                "aspect", GamePaths.ASPECT_OPTIONS, GamePaths.ASPECT_AUTO);

        addChoice(layout, pad, "Upscaler (SGSR 2 is temporal: steadier edges; SGSR is"
                + " sharper)", "upscaler", GamePaths.UPSCALER_OPTIONS, GamePaths.UPSCALER_OFF);

        addChoice(layout, pad, "SGSR sharpness", "sgsr_sharpness",
                GamePaths.SHARPNESS_OPTIONS, GamePaths.SHARPNESS_DEFAULT);

        driverLabel = new TextView(this);
        driverLabel.setTextColor(0xFFFFFFFF);
        driverLabel.setPadding(0, pad / 2, 0, 0);
        layout.addView(driverLabel);

        LinearLayout driverButtons = new LinearLayout(this);
        driverButtons.setOrientation(LinearLayout.HORIZONTAL);
        Button importDriverButton = new Button(this);
        importDriverButton.setText("Import driver (.zip)");
        // Opens a single document of any type. The result returns to onActivityResult under
        // REQUEST_IMPORT_DRIVER, where GpuDriver.importFrom reads it off the main thread.
        importDriverButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_IMPORT_DRIVER);
        });
        driverButtons.addView(importDriverButton);
        Button useSystemButton = new Button(this);
        useSystemButton.setText("Use system driver");
        useSystemButton.setOnClickListener(v -> {
            // Switches back to the system driver, then redraws the driver label and the status
            // line, which also reports GpuDriver's last-run crash state.
            GpuDriver.useSystem(this);
            updateDriverLabel();
            refresh();
        });
        driverButtons.addView(useSystemButton);
        layout.addView(driverButtons);
        // Called once here so the label shows the current driver before any button is pressed.
        updateDriverLabel();

        // Turnip debug flags (TU_DEBUG), stored without whitespace. Empty means none.
        // They only take effect with the imported Turnip driver, not the system driver.
        TextView debugLabel = new TextView(this);
        debugLabel.setText("Turnip debug flags (TU_DEBUG, custom driver only; e.g. sysmem,"
                + " nolrz, noubwc, syncdraw; comma-separated; empty for none)");
        debugLabel.setTextColor(0xFF888888);
        layout.addView(debugLabel);
        EditText debugFlags = new EditText(this);
        debugFlags.setSingleLine(true);
        debugFlags.setTextColor(0xFFFFFFFF);
        debugFlags.setHint("none");
        debugFlags.setHintTextColor(0xFF444444);
        debugFlags.setText(GamePaths.prefs(this).getString("tu_debug", ""));
        debugFlags.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Every edit is saved with all whitespace removed, so " sysmem, nolrz " is stored
                // as "sysmem,nolrz".
                GamePaths.prefs(LauncherActivity.this).edit()
                        .putString("tu_debug", s.toString().replaceAll("\\s", "")).apply();
            }
        });
        layout.addView(debugFlags);

        CheckBox classicRenderPasses = new CheckBox(this);
        classicRenderPasses.setText("Faster rendering (experimental: classic render passes;"
                + " may cause wrong colours or freezes)");
        classicRenderPasses.setTextColor(0xFFFFFFFF);
        classicRenderPasses.setChecked(GamePaths.prefs(this).getBoolean("classic_render_passes", false));
        classicRenderPasses.setOnCheckedChangeListener((b, on) ->
                GamePaths.prefs(this).edit().putBoolean("classic_render_passes", on).apply());
        layout.addView(classicRenderPasses);

        // Opt-in: faster memory tracking, but it currently causes graphics glitches.
        CheckBox protectionShadow = new CheckBox(this);
        protectionShadow.setText("Fast memory tracking (experimental: big speed-up, but"
                + " currently causes graphics glitches)");
        protectionShadow.setTextColor(0xFFFFFFFF);
        protectionShadow.setChecked(GamePaths.prefs(this).getBoolean("protection_shadow", false));
        protectionShadow.setOnCheckedChangeListener((b, on) ->
                GamePaths.prefs(this).edit().putBoolean("protection_shadow", on).apply());
        layout.addView(protectionShadow);

        // Opt-in thread profiling, for bug reports.
        CheckBox profiler = new CheckBox(this);
        profiler.setText("Diagnostics: profile slow threads (for bug reports only)");
        profiler.setTextColor(0xFF888888);
        profiler.setChecked(GamePaths.prefs(this).getBoolean("profiler", false));
        // Also switches DiagLog's running monitor, which reads the stored setting only at start.
        profiler.setOnCheckedChangeListener((b, on) -> {
            DiagLog.profilerEnabled = on;
            GamePaths.prefs(this).edit().putBoolean("profiler", on).apply();
        });
        layout.addView(profiler);

        // Opt-in per-render-pass GPU timing in the log, for bug reports.
        CheckBox gpuTiming = new CheckBox(this);
        gpuTiming.setText("Diagnostics: log GPU time per render pass (for bug reports only)");
        gpuTiming.setTextColor(0xFF888888);
        gpuTiming.setChecked(GamePaths.prefs(this).getBoolean("gpu_timing", false));
        gpuTiming.setOnCheckedChangeListener((b, on) ->
                GamePaths.prefs(this).edit().putBoolean("gpu_timing", on).apply());
        layout.addView(gpuTiming);

        importSavesButton = new Button(this);
        importSavesButton.setText("Import saves");
        // Both save buttons open a folder picker. onActivityResult tells import from export by the
        // request code and runs SaveTransfer on a worker thread.
        importSavesButton.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_IMPORT_SAVES));
        layout.addView(importSavesButton);

        exportSavesButton = new Button(this);
        exportSavesButton.setText("Export saves (backup)");
        exportSavesButton.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_EXPORT_SAVES));
        layout.addView(exportSavesButton);

        cancelButton = new Button(this);
        cancelButton.setText("Cancel import");
        cancelButton.setVisibility(View.GONE);
        // Only raises the flag. The import thread ends on its own, and its final post hides this
        // button and restores the screen.
        cancelButton.setOnClickListener(v -> cancelled.set(true));
        layout.addView(cancelButton);

        // Scrollable, so the bottom rows stay reachable on small screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF000000);
        // Fill viewport lets the centred column stretch to the full screen height when it is
        // shorter than the screen.
        scroll.setFillViewport(true);
        scroll.addView(layout);
        setContentView(scroll);
        // Sets the first enabled states and status text. refresh() dereferences the button and
        // status fields, so it can only run after they are all created.
        refresh();
    }

    /**
     * Recomputes button states from two facts: whether a game is imported and whether an import is
     * running. For example, imported but importing leaves Play disabled. The status text is
     * rewritten only when no import runs, so a refresh during an import keeps the progress text.
     * Outside imports, a GPU hang recorded for the last run adds a hint naming the current driver.
     */
    private void refresh() {
        boolean imported = GamePaths.isGameImported(this);
        playButton.setEnabled(imported && !importing);
        importButton.setEnabled(!importing);
        importSavesButton.setEnabled(!importing);
        exportSavesButton.setEnabled(!importing);
        if (!importing) {
            String text = imported ? "Game imported. Ready to play." : "No game imported yet.";
            if (GpuDriver.lastRunLostDevice(this)) {
                text += "\nThe last run crashed: the GPU driver (" + GpuDriver.describe(this)
                        + ") hung the GPU. If it happens again, tap Use system driver.";
            }
            status.setText(text);
        }
    }

    /**
     * A labelled row of radio buttons backed by a SharedPreferences string.
     */
    private void addChoice(LinearLayout layout, int pad, String label, String key,
            String[] options, String dflt) {
        TextView heading = new TextView(this);
        heading.setText(label);
        heading.setTextColor(0xFFFFFFFF);
        heading.setPadding(0, pad / 2, 0, 0);
        layout.addView(heading);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        // Falls back to dflt when the key was never stored. A stored value that matches no option
        // leaves every button unchecked.
        String current = GamePaths.prefs(this).getString(key, dflt);
        for (final String opt : options) {
            RadioButton button = new RadioButton(this);
            button.setText(opt);
            button.setTextColor(0xFFFFFFFF);
            // Each button gets a fresh view id, which the RadioGroup needs to keep exactly one
            // button checked.
            button.setId(View.generateViewId());
            group.addView(button);
            // Checked before the listener is attached, so restoring the saved choice does not
            // write it back.
            if (opt.equals(current)) button.setChecked(true);
            button.setOnCheckedChangeListener((b, on) -> {
                // Checking one button unchecks the previous one, which also fires its listener
                // with on false. The guard makes sure only the newly chosen option is stored.
                if (on) GamePaths.prefs(this).edit().putString(key, opt).apply();
            });
        }
        layout.addView(group);
    }

    private void updateDriverLabel() {
        driverLabel.setText("GPU driver: " + GpuDriver.describe(this)
                + "\n(Turnip is Mesa's open-source Adreno driver: import its .zip to try"
                + " it. If the game won't start or draws wrongly, tap Use system driver.)");
    }

    private void pickFolder() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without a URI are ignored for every request code, so
        // nothing below sees a null tree.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        if (requestCode == REQUEST_PICK_FOLDER) {
            startImport(tree);
            return;
        }
        if (requestCode == REQUEST_IMPORT_DRIVER) {
            status.setText("Importing GPU driver...");
            // Reads the driver archive off the main thread. Any exception becomes the status
            // message instead of escaping the thread, and the outcome is also written to the
            // diagnostic log.
            new Thread(() -> {
                String message;
                try {
                    message = GpuDriver.importFrom(this, tree);
                } catch (Exception e) {
                    message = "Driver import failed: "
                            + (e.getMessage() != null ? e.getMessage() : e.toString());
                }
                DiagLog.line("GPU driver: " + message);
                final String finalMessage = message;
                // Posted back because both the status and the label are views. The label is
                // rebuilt so it reflects the driver state after the import.
                ui.post(() -> {
                    status.setText(finalMessage);
                    updateDriverLabel();
                });
            }, "driver-import").start();
            return;
        }
        if (requestCode == REQUEST_IMPORT_SAVES || requestCode == REQUEST_EXPORT_SAVES) {
            // Import and export share one thread body; the request code picks the SaveTransfer
            // call and the failure prefix.
            boolean export = requestCode == REQUEST_EXPORT_SAVES;
            status.setText(export ? "Exporting saves..." : "Importing saves...");
            new Thread(() -> {
                String message;
                try {
                    message = export
                            ? SaveTransfer.exportSaves(this, tree)
                            : SaveTransfer.importSaves(this, tree);
                } catch (Exception e) {
                    message = (export ? "Export failed: " : "Import failed: ")
                            + (e.getMessage() != null ? e.getMessage() : e.toString());
                }
                DiagLog.line("Saves: " + message);
                final String finalMessage = message;
                // Only the status line changes afterwards; button states are left as they were.
                ui.post(() -> status.setText(finalMessage));
            }, "save-transfer").start();
        }
    }

    /**
     * Puts the screen into import mode before the worker starts. It sets the flag, clears the
     * cancel flag, keeps the screen awake for the copy, shows the progress bar from zero, and
     * calls refresh() to disable the other buttons.
     */
    private void startImport(Uri tree) {
        importing = true;
        cancelled.set(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        cancelButton.setVisibility(View.VISIBLE);
        status.setText("Scanning folder...");
        refresh();
        // The destination is resolved on the main thread before the worker starts and is captured
        // by the lambda.
        File dest = GamePaths.game(this);
        new Thread(() -> {
            String error = null;
            try {
                // Each progress report is posted to the main thread because it updates views.
                // Sizes are shown in MB by shifting right 20 bits, so 3,145,728 bytes shows as 3;
                // a quarter of the total copied puts the bar at 250.
                GameImporter.importTree(this, tree, dest, (copied, total, name) ->
                        ui.post(() -> {
                            // A total of zero skips the bar update, so the scaling never divides
                            // by zero.
                            if (total > 0) {
                                progressBar.setProgress((int) (1000 * copied / total));
                            }
                            status.setText(String.format("Copying %s\n%d / %d MB",
                                    name, copied >> 20, total >> 20));
                        }), cancelled);
            } catch (Exception e) {
                // Exceptions without a message fall back to toString, so the status line never
                // reads "null".
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String finalError = error;
            // Always posted, whether importTree returned or threw, so the screen always leaves
            // import mode. refresh() runs before the error text is set, so the failure message is
            // not overwritten.
            ui.post(() -> {
                importing = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                refresh();
                if (finalError != null) {
                    status.setText("Import failed: " + finalError);
                }
            });
        }, "game-import").start();
    }
}
