/*
 * Installs, describes and removes a user-supplied Vulkan driver library kept in the app's internal
 * gpu_driver folder. importFrom reads a bare ELF library or a zip package fully into memory and
 * picks which .so to load. It then wipes the folder, writes each .so and records the library file
 * name and a display label in the settings. library() is the check the other methods and the
 * game's launch arguments rely on: it needs both the stored name and the file on disk. useSystem
 * clears both, and lastRunLostDevice scans the previous run's log for a lost device.
 */
package dev.garririo.android;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Vulkan driver handling. The chosen driver library is copied into
 * app-internal storage and its file name is kept in the settings.
 */
final class GpuDriver {

    private GpuDriver() {}

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "gpu_driver");
    }

    /** The installed custom driver library, or null (system driver). */
    static File library(Context context) {
        String name = GamePaths.prefs(context).getString("gpu_driver_library", "");
        if (name.isEmpty()) {
            return null;
        }
        // The name is resolved only inside gpu_driver, so a stored name whose file was deleted
        // gives null, not a missing path.
        File file = new File(folder(context), name);
        return file.isFile() ? file : null;
    }

    /** Display name: the driver's name+version, or "System driver". */
    static String describe(Context context) {
        File library = library(context);
        // The Custom driver fallback covers a library that is present on disk but stored without a
        // name.
        return library == null ? "System driver"
                : GamePaths.prefs(context).getString("gpu_driver_name", "Custom driver");
    }

    /**
     * True when a custom driver is set and the tail of the last run's log
     * reports a lost graphics device.
     */
    static boolean lastRunLostDevice(Context context) {
        if (library(context) == null) {
            return false;
        }
        // This path must match the --log_file path passed in GarriRioActivity.getArguments.
        File log = new File(GamePaths.root(context), "logs/dantes_inferno.log");
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            // Only the last 64 KiB are read. With a 200 KiB log, start is 136 KiB and the buffer
            // holds 64 KiB, while a shorter log is read whole from offset 0.
            long tail = 64 * 1024;
            long start = Math.max(0, file.length() - tail);
            byte[] buffer = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(buffer);
            String text = new String(buffer, "US-ASCII");
            return text.contains("Graphics device lost");
        } catch (IOException e) {
            return false;
        }
    }

    /** Removes the custom driver, reverting to system Vulkan drivers. */
    static void useSystem(Context context) {
        GamePaths.prefs(context)
                .edit()
                .remove("gpu_driver_library")
                .remove("gpu_driver_name")
                .apply();
        // The settings are cleared first, so library() reports the system driver even if some
        // files cannot be deleted.
        deleteTree(folder(context));
    }

    /**
     * Imports a .so file or a .zip driver package.
     *
     * @return a status message for the user
     */
    static String importFrom(Context context, Uri uri) throws IOException {
        // Keyed by base file name. Everything is read into memory before the disk is touched, so a
        // failed or oversized read leaves the previous driver in place.
        Map<String, byte[]> files = new HashMap<>();
        try (InputStream raw = context.getContentResolver().openInputStream(uri)) {
            if (raw == null) {
                throw new IOException("cannot open the file");
            }
            byte[] header = new byte[4];
            BufferedInputStream input = new BufferedInputStream(raw);
            // mark and reset let the signature be peeked and then read again from the start by the
            // copy or zip reader.
            input.mark(8);
            int read = input.read(header);
            input.reset();
            // A zip is recognised by its first two signature bytes and an ELF library by all four;
            // input shorter than 4 bytes matches neither and is rejected.
            boolean isZip = read == 4 && header[0] == 0x50 && header[1] == 0x4B;
            boolean isElf =
                    read == 4
                            && header[0] == 0x7F
                            && header[1] == 0x45
                            && header[2] == 0x4C
                            && header[3] == 0x46;
            if (isElf) {
                // A bare driver library: store it under a fixed name.
                files.put("vulkan.custom.so", readAll(input, 256 * 1024 * 1024));
            } else if (isZip) {
                try (ZipInputStream zip = new ZipInputStream(input)) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        if (entry.isDirectory()) {
                            continue;
                        }
                        // Folder parts of entry names are dropped, so a/b/libx.so is stored as
                        // libx.so and a later entry with the same base name replaces an earlier
                        // one.
                        String name = new File(entry.getName()).getName();
                        if (name.endsWith(".so") || name.equals("meta.json")) {
                            files.put(name, readAll(zip, 256 * 1024 * 1024));
                        }
                    }
                }
            } else {
                throw new IOException("not a .zip or .so file");
            }
        }

        // Pick the driver library: meta.json wins, then any *vulkan*.so.
        String library = null;
        String label = null;
        byte[] meta = files.get("meta.json");
        if (meta != null) {
            try {
                JSONObject json = new JSONObject(new String(meta, "UTF-8"));
                // libraryName is honoured only when the package contains that file; otherwise the
                // scan below picks one. A malformed meta.json is ignored, and the label then
                // becomes the library name.
                library = json.optString("libraryName", null);
                label = (json.optString("name", "") + " " + json.optString("driverVersion", "")).trim();
            } catch (JSONException ignored) {
            }
        }
        if (library == null || !files.containsKey(library)) {
            library = null;
            for (String name : files.keySet()) {
                // The first .so seen is kept unless a later name contains vulkan. With libfoo.so
                // and vulkan.adreno.so, vulkan.adreno.so wins in either order, but among several
                // vulkan names the last in HashMap order is taken.
                if (name.endsWith(".so") && (library == null || name.contains("vulkan"))) {
                    library = name;
                }
            }
        }
        if (library == null) {
            throw new IOException("no driver library (.so) in the file");
        }
        if (label == null || label.isEmpty()) {
            label = library;
        }

        // Replace any previous driver.
        File dir = folder(context);
        // The old folder is removed first so no libraries from an earlier package remain beside
        // the new ones.
        deleteTree(dir);
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            // meta.json is only used to choose the library and label, and it is not written to
            // disk.
            if (entry.getKey().endsWith(".so")) {
                try (OutputStream out = new FileOutputStream(new File(dir, entry.getKey()))) {
                    out.write(entry.getValue());
                }
            }
        }
        GamePaths.prefs(context)
                .edit()
                .putString("gpu_driver_library", library)
                .putString("gpu_driver_name", label)
                .apply();
        return "GPU driver set to " + label + ". It is used the next time the game starts.";
    }

    /**
     * Copies in 64 KiB chunks and checks the size after each one, so reading stops once more than
     * the limit is buffered; importFrom passes 256 MiB.
     */
    private static byte[] readAll(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            if (out.size() > limit) {
                throw new IOException("file too large");
            }
        }
        return out.toByteArray();
    }

    /**
     * Children are deleted first because File.delete removes only empty folders. For a plain file
     * or a missing path listFiles returns null, so it goes straight to delete.
     */
    private static void deleteTree(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        path.delete();
    }
}
