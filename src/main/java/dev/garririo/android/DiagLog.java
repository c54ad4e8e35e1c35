/*
 * Writes a diagnostic text file into the shared Downloads collection and feeds several sources
 * into it: direct line() calls, the process's own stdout/stderr through dup2, Java and native
 * crash reports, a logcat child process, and a follower of the game SDK's log file. init() must
 * run first, because it opens the file and starts three daemon threads: the logcat pump, the CPU
 * monitor and the SDK-log follower. Until the file opens, line() drops everything without error.
 * Text writes and the raw SDK-log writes all take the class lock, so output from different threads
 * never interleaves mid-line. The logcat and SDK-log sources share one byte counter, and once it
 * passes the cap both keep only error-level lines.
 */
package dev.garririo.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * On-device diagnostic log.
 *
 * The log is written to the public Download/GarriRio folder through MediaStore.
 * Bulk output (logcat and the SDK log) is copied in full until it reaches 64 MB;
 * past that cap only error/critical lines pass the filter. Stderr/stdout are
 * dup2'd into the same file, a native crash handler is installed, and the
 * previous process exits are logged from getHistoricalProcessExitReasons.
 * A background monitor logs per-thread CPU usage and can sample hot threads.
 */
final class DiagLog {
    /** Public, human-visible location of the log. */
    static String displayPath = "(log unavailable)";

    /**
     * Null until init's MediaStore insert and open succeed; line() treats null as logging switched
     * off.
     */
    private static FileOutputStream out;
    /**
     * Held for the life of the process: its descriptor backs out and is also the target of the
     * dup2 calls in init.
     */
    private static ParcelFileDescriptor pfd;
    /**
     * 64 << 20 = 67,108,864 bytes, compared against bulkBytes by overCap.
     */
    private static final long BULK_CAP = 64L << 20; // bulk app logs stop here; errors always pass
    /**
     * Advanced only by bulk() and tailFile's raw copy, so headers, PERF lines and crash reports
     * never count toward the cap.
     */
    private static volatile long bulkBytes;
    /**
     * Makes sure the cap-reached marker is written only once.
     */
    private static volatile boolean capNoted;
    /**
     * Set only after the native library loaded and installNative returned; perfLoop never calls
     * profileThread while it is false.
     */
    private static volatile boolean nativeReady;
    /**
     * Map each tid to the previous tick's stime and minor-fault counts; perfLoop replaces both
     * maps on every tick and uses them only for pegged-thread details.
     */
    private static Map<String, Long> prevSys = new HashMap<>(), prevFlt = new HashMap<>(); // per-thread deltas

    /**
     * Seeded from the stored preference in init; volatile so perfLoop sees a change made on
     * another thread.
     */
    static volatile boolean profilerEnabled; // in-app toggle: 5 s stack samples of hot threads

    /**
     * Drives the profiling target rotation (modulo 3) and the limits of 6 ordinary and 12 pegged
     * runs.
     */
    private static int profilesTaken;
    /**
     * System.nanoTime() at the start of the last profiling run; compared against 20 s and 30 s
     * gaps.
     */
    private static long lastProfile;
    /**
     * Consecutive ticks in which the chosen target stood at 95% or more; any cooler tick resets it
     * to 0.
     */
    private static int peggedTicks;

    private DiagLog() {}

    /**
     * The order matters: the file must exist before the header, dup2 and the crash handlers use
     * it, and the threads start last so their output follows the header. A failed open leaves out
     * null and returns early, so a later call tries again.
     */
    static synchronized void init(Context ctx) {
        if (out != null) return; // already initialized
        try {
            // The second-resolution timestamp gives each launch its own new file instead of
            // appending to an old one.
            String name = "garririo-log-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt";
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/GarriRio");
            // A null URI becomes an exception so the single catch below handles every open failure
            // the same way.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("MediaStore insert failed");
            pfd = resolver.openFileDescriptor(uri, "w");
            out = new FileOutputStream(pfd.getFileDescriptor());
            displayPath = "Download/GarriRio/" + name;
        } catch (Throwable t) {
            // Only the reason is kept; none of the redirection, crash handlers or threads below
            // are set up.
            displayPath = "(log unavailable: " + t + ")";
            return;
        }
        line("Hell's Gate Android log " + displayPath);
        line("Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE
                + ", " + Build.HARDWARE + ", SoC " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "?") + ")");
        line("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), ABIs " + Arrays.toString(Build.SUPPORTED_ABIS));
        line("Page size: " + Os.sysconf(OsConstants._SC_PAGESIZE));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // >> 20 turns the byte counts into MB.
        line("RAM total " + (mi.totalMem >> 20) + " MB, avail " + (mi.availMem >> 20) + " MB");
        previousExits(ctx);
        // stdout and stderr both into the log
        try {
            FileDescriptor fd = pfd.getFileDescriptor();
            // Descriptors 1 and 2 now point at the log file, so anything native code prints lands
            // in it too; those bytes bypass line()'s lock and the cap.
            Os.dup2(fd, 1);
            Os.dup2(fd, 2);
        } catch (Throwable t) {
            line("dup2 failed: " + t);
        }
        try {
            // Loading and installing share one try: if the library fails to load, installNative is
            // never called and nativeReady stays false.
            System.loadLibrary("crashlog");
            installNative();
            nativeReady = true;
            line("Native crash handler installed");
        } catch (Throwable t) {
            line("Native crash handler unavailable: " + t);
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Writes the trace first, then hands off to the handler that was there before, so the
        // platform's usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            line("=== JAVA CRASH in " + t.getName() + " ===\n" + sw);
            if (previous != null) previous.uncaughtException(t, e);
        });
        Thread pump = new Thread(DiagLog::pumpLogcat, "diag-logcat");
        pump.setDaemon(true);
        pump.start();
        profilerEnabled = GamePaths.prefs(ctx).getBoolean("profiler", false);
        line("Profiler " + (profilerEnabled ? "enabled" : "disabled"));
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        Thread perf = new Thread(() -> perfLoop(pm), "diag-perf");
        perf.setDaemon(true);
        perf.start();
        // The file need not exist yet; tailFile polls until it appears.
        File sdkLog = new File(GamePaths.root(ctx), "logs/dantes_inferno.log");
        Thread sdk = new Thread(() -> tailFile(sdkLog), "diag-sdklog");
        sdk.setDaemon(true);
        sdk.start();
    }

    /** Logs the last recorded process exits (API 30+). */
    private static void previousExits(Context ctx) {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            // A pid of 0 asks for every process of this package, and at most 5 records come back.
            List<ApplicationExitInfo> exits = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5);
            line("--- previous process exits (newest first) ---");
            for (ApplicationExitInfo info : exits) {
                // PSS and RSS are reported in kB, so >> 10 gives MB.
                line(new Date(info.getTimestamp()) + " reason=" + info.getReason() + " status=" + info.getStatus()
                        + " importance=" + info.getImportance() + " pss=" + (info.getPss() >> 10) + "MB rss="
                        + (info.getRss() >> 10) + "MB desc=" + info.getDescription() + " ("
                        + reasonName(info.getReason()) + ")");
            }
            line("--- end previous exits ---");
        } catch (Throwable t) {
            line("exit info unavailable: " + t);
        }
    }

    /** Readable name for an ApplicationExitInfo reason code. */
    private static String reasonName(int reason) {
        // Any code not listed prints as OTHER; the numeric reason is logged next to it anyway.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY_KILL";
            case ApplicationExitInfo.REASON_CRASH: return "JAVA_CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE_CRASH";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INIT_FAILURE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCES";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            default: return "OTHER";
        }
    }

    /** on-device CPU monitor every 5 s: per-thread jiffy deltas from /proc/self/task/(tid)/stat */
    private static void perfLoop(PowerManager pm) {
        // Clock ticks per second, used to turn jiffy deltas into CPU seconds.
        long hz = Os.sysconf(OsConstants._SC_CLK_TCK);
        Map<String, Long> prev = new HashMap<>();
        long prevT = System.nanoTime();
        while (true) {
            // An interrupt is the only way this loop ends.
            try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            Map<String, Long> cur = new HashMap<>(), sys = new HashMap<>(), flt = new HashMap<>();
            Map<String, String> state = new HashMap<>(), names = new HashMap<>();
            File[] tasks = new File("/proc/self/task").listFiles();
            // A null listing skips the tick without touching prev or prevT, so the next delta
            // spans a longer dt.
            if (tasks == null) continue;
            for (File task : tasks) {
                try {
                    String stat = new String(Files.readAllBytes(new File(task, "stat").toPath()), StandardCharsets.US_ASCII);
                    int open = stat.indexOf('(');
                    int close = stat.lastIndexOf(')'); // comm may itself contain ')'
                    String name = stat.substring(open + 1, close);
                    // Past ") " the fields start at the state: rest[0] is the state, rest[7]
                    // minflt, rest[11] utime and rest[12] stime (stat fields 3, 10, 14 and 15).
                    String[] rest = stat.substring(close + 2).split(" ");
                    long u = Long.parseLong(rest[11]) + Long.parseLong(rest[12]); // utime + stime
                    cur.put(task.getName(), u);
                    names.put(task.getName(), name);
                    sys.put(task.getName(), Long.parseLong(rest[12])); // stime
                    flt.put(task.getName(), Long.parseLong(rest[7]));  // minflt
                    state.put(task.getName(), rest[0]); // R=running, S=sleeping, D=uninterruptible
                } catch (Throwable ignored) { /* thread exited meanwhile */ }
            }
            long now = System.nanoTime();
            // Uses the measured wall time rather than the nominal 5 s, so a late wakeup does not
            // inflate the percentages.
            double dt = (now - prevT) / 1e9;
            List<Object[]> hot = new ArrayList<>(); // pct, name, tid
            double totalPct = 0;
            for (Map.Entry<String, Long> e : cur.entrySet()) {
                Long p = prev.get(e.getKey());
                // A thread that appeared since the last tick has no baseline and is skipped; on
                // the first tick every thread is, so nothing is reported.
                if (p == null) continue;
                // Example: with hz 100, a thread that gained 250 jiffies over dt 5 s gives 250 ×
                // 100 / 100 / 5 = 50% of one core.
                double pct = (e.getValue() - p) * 100.0 / hz / dt;
                totalPct += pct;
                // Only threads at 3% or more become candidates for the top list and profiling;
                // totalPct still sums every thread.
                if (pct >= 3) hot.add(new Object[]{pct, names.get(e.getKey()), e.getKey()});
            }
            StringBuilder perThread = new StringBuilder(); // enriched details for threads at 90% or more
            for (Object[] h : hot) {
                if ((double) h[0] < 90) continue;
                String tid = (String) h[2];
                Long sp = prevSys.get(tid), cs = sys.get(tid);
                // -1 marks a missing baseline, such as a thread first seen this tick.
                double sysPct = (sp != null && cs != null) ? (cs - sp) * 100.0 / hz / dt : -1;
                Long pf = prevFlt.get(tid), nf = flt.get(tid);
                // Minor faults per second; the (long) cast below prints -1 when there is no
                // baseline.
                double minflt = (pf != null && nf != null) ? (nf - pf) / dt : -1;
                perThread.append(String.format(Locale.US, " [%s/%s state=%s kernel=%.0f%% minflt/s=%d syscall=%s wchan=%s %s]",
                        h[1], tid, state.get(tid), sysPct, (long) minflt,
                        readSmall("/proc/self/task/" + tid + "/syscall"),
                        readSmall("/proc/self/task/" + tid + "/wchan"),
                        statusFields("/proc/self/task/" + tid + "/status")));
            }
            // Replaced only after the loop above, so that loop compares against the previous
            // tick's counts.
            prevSys = sys;
            prevFlt = flt;
            if (perThread.length() > 0) line("PERF: pegged threads:" + perThread);
            // Logs when any thread is at 3% or more or the total is 5% or more.
            if (!hot.isEmpty() || !(totalPct < 5)) { // idle ticks are too quiet to log
                // Sorted by percentage, descending.
                hot.sort((a, b) -> Double.compare((Double) b[0], (Double) a[0]));
                StringBuilder msg = new StringBuilder();
                msg.append(String.format(Locale.US, "PERF: process CPU %.0f%% (100%% = one core)", totalPct));
                if (pm != null)
                    msg.append(", thermal ").append(pm.getCurrentThermalStatus());
                msg.append(" | top threads:");
                for (int i = 0; i < Math.min(8, hot.size()); i++) {
                    Object[] h = hot.get(i);
                    msg.append(String.format(Locale.US, " %s/%s %.0f%%", h[1], h[2], (double) h[0]));
                }
                line(msg.toString());
                // profile target rotates: the hottest thread, then the GPU thread, then the audio thread
                Object[] target = hot.isEmpty() ? null : hot.get(0);
                // Phase 0 keeps the hottest thread; phases 1 and 2 switch to the first hot thread
                // whose name starts with the prefix, and stay on the hottest when none matches.
                int ph = profilesTaken % 3;
                String wantPrefix = ph == 1 ? "GPU Commands" : ph == 2 ? "Audio Worker" : null;
                if (target != null && wantPrefix != null) {
                    for (Object[] h : hot) {
                        if (((String) h[1]).startsWith(wantPrefix)) { target = h; break; }
                    }
                }
                // Tracks the chosen target, so in phases 1 and 2 the streak follows that thread,
                // not the hottest one.
                peggedTicks = target != null && (double) target[0] >= 95 ? peggedTicks + 1 : 0;
                // Pegged path: two ticks in a row at 95% or more, fewer than 12 runs in total, and
                // more than 20 s since the last run.
                boolean pegged = peggedTicks >= 2 && profilesTaken < 12
                        && System.nanoTime() - lastProfile > 20_000_000_000L;
                // Ordinary path: target at 70% or more or a phase 1/2 target, fewer than 6 runs,
                // more than 30 s apart; both paths need the toggle, a target and nativeReady.
                // Example: profilesTaken 1 gives phase 1, so a GPU thread at 10% qualifies.
                if (profilerEnabled && target != null && (pegged
                        || ((double) target[0] >= 70 || wantPrefix != null)
                        && profilesTaken < 6 && System.nanoTime() - lastProfile > 30_000_000_000L) && nativeReady) {
                    profilesTaken++;
                    // Counted before the call, so a run that throws still counts toward the
                    // limits.
                    lastProfile = System.nanoTime();
                    line("PERF: profiling thread " + target[1] + "/" + target[2] + " for 5 s");
                    try {
                        // The tid is the /proc/self/task directory name parsed to int; the call
                        // runs on this monitor thread, so the next tick waits until it returns.
                        profileThread(Integer.parseInt((String) target[2]), 5000);
                    } catch (Throwable t) { line("profiler unavailable: " + t); }
                }
            }
            prev = cur;
            prevT = now;
        }
    }

    /**
     * Resolved from the crashlog library that init loads just before calling it.
     */
    private static native void installNative();
    private static native void profileThread(int tid, int ms);

    /** signal masks + context-switch counters (pegged threads only) */
    private static String statusFields(String path) {
        StringBuilder sb = new StringBuilder();
        try {
            // Keeps the pending, shared-pending and blocked signal masks and both context-switch
            // counters, e.g. "voluntary_ctxt_switches:\t12" becomes "voluntaryCs:12".
            for (String l : Files.readAllLines(Paths.get(path)))
                if (l.startsWith("SigPnd") || l.startsWith("ShdPnd") || l.startsWith("SigBlk")
                        || l.startsWith("voluntary_ctxt") || l.startsWith("nonvoluntary_ctxt"))
                    sb.append(l.replace("\t", "").replace("_ctxt_switches", "Cs")).append(' ');
        } catch (Throwable t) {
            return "status n/a";
        }
        return sb.toString().trim();
    }

    /** small procfs file, trimmed and cut to 120 chars; "n/a" when unreadable */
    private static String readSmall(String path) {
        try {
            String s = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).trim();
            return s.length() > 120 ? s.substring(0, 120) : s;
        } catch (Throwable t) {
            return "n/a";
        }
    }

    /**
     * Dumps the tail of the previous run's SDK log, then follows the current
     * run's log live.
     */
    private static void tailFile(File f) {
        // Starting at the current length means the live loop copies only what is written after
        // startup; older content is handled by the one-time dump below.
        long pos = f.exists() ? f.length() : 0;
        if (pos > 0) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // 256 << 10 = 262,144 bytes; e.g. a 1,000,000-byte file is read from offset
                // 737,856, while a smaller file is dumped whole.
                long from = Math.max(0, pos - (256 << 10));
                raf.seek(from);
                byte[] b = new byte[(int) (pos - from)];
                raf.readFully(b);
                line("--- previous run SDK log (last " + b.length + " bytes of " + f + ") ---");
                // Raw bytes go straight to out under the same lock line() uses, and this dump does
                // not count toward bulkBytes.
                synchronized (DiagLog.class) { if (out != null) out.write(b); }
                line("--- end previous run SDK log; live SDK log follows ---");
            } catch (Throwable t) {
                line("previous SDK log unreadable: " + t);
            }
        }
        byte[] buf = new byte[16384];
        // Holds a partial line between reads; it is used only past the cap, since the raw copy
        // needs no line boundaries.
        ByteArrayOutputStream pending = new ByteArrayOutputStream(); // across-read line assembly
        while (true) {
            try {
                if (f.exists()) {
                    if (f.length() < pos) pos = 0; // file was truncated or recreated: start over
                    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                        raf.seek(pos);
                        int n;
                        // pos advances in both branches, so filtered-out bytes are never read
                        // again.
                        while ((n = raf.read(buf)) > 0) {
                            if (!overCap()) {
                                synchronized (DiagLog.class) { if (out != null) out.write(buf, 0, n); }
                                bulkBytes += n;
                            } else {
                                filterTail(buf, n, pending);
                            }
                            pos += n;
                        }
                    }
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                // Any other failure, such as the file vanishing mid-read, backs off 500 ms and
                // retries with pos kept.
                try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            }
        }
    }

    /**
     * Checked per chunk or line rather than per byte, so the first write to cross the cap is kept
     * in full and bulkBytes can end above 64 MB.
     */
    private static boolean overCap() {
        if (bulkBytes < BULK_CAP) return false;
        if (!capNoted) {
            capNoted = true;
            line("--- log reached " + (BULK_CAP >> 20) + " MB: from here only error/critical lines are copied ---");
        }
        return true;
    }

    private static void pumpLogcat() {
        try {
            // "*:I" keeps info level and above; stderr is merged so logcat's own error messages
            // reach the log too.
            Process p = new ProcessBuilder("logcat", "-v", "threadtime", "*:I")
                    .redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String l;
            while ((l = r.readLine()) != null) {
                if (l.contains("Access denied finding property")) continue; // noisy property-access denials
                if (overCap()) {
                    // A line of 31 characters or fewer gets level 0 and is dropped once past the
                    // cap.
                    char level = l.length() > 31 ? l.charAt(31) : 0; // threadtime: level column
                    if (level != 'E' && level != 'F') continue;    // past the cap: errors and fatals only
                }
                // Lines that get here still add to bulkBytes, including E/F lines past the cap.
                bulk(l);
            }
        } catch (Throwable t) {
            line("logcat pump stopped: " + t);
        }
    }

    /** for bulk output: subject to the 64 MB cap */
    private static void bulk(String s) {
        bulkBytes += s.length() + 1; // approximate: chars plus the newline
        line(s);
    }

    /**
     * Splits on '\n', putting bytes left over from earlier reads in front of the first line; only
     * lines holding "] [error] [" or "] [critical] [" are written, and a trailing piece without a
     * newline stays in pending.
     */
    private static void filterTail(byte[] buf, int len, ByteArrayOutputStream pending) {
        int start = 0;
        for (int i = 0; i < len; i++) {
            if (buf[i] == '\n') {
                pending.write(buf, start, i - start);
                String l = new String(pending.toByteArray(), StandardCharsets.UTF_8);
                pending.reset();
                if (l.contains("] [error] [") || l.contains("] [critical] [")) line(l);
                start = i + 1;
            }
        }
        pending.write(buf, start, len - start);
        // a stray huge line would otherwise grow this without bound
        if (pending.size() > (64 << 10)) pending.reset();
    }

    /**
     * The single text sink for every source, on the same class lock as tailFile's raw writes;
     * write errors are swallowed so logging never throws into its callers.
     */
    static synchronized void line(String s) {
        if (out == null) return;
        try { out.write((s + "\n").getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignored) {}
    }
}
