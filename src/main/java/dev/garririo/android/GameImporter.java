/*
 * Copies a folder tree picked through the Storage Access Framework into local storage, after
 * finding the folder that holds default.xex within three levels of the pick. importTree builds an
 * instance holding the resolver and tree URI, and run drives the rest: the search, a size pass for
 * the progress total, a copy into a sibling staging directory, then a swap into the destination.
 * Every folder read goes through list(), which queries the provider for child documents. The
 * running byte count and the cancel flag are shared across the recursive copy; a cancel stops
 * copying quietly, and run then removes the partial copy and reports it.
 */
package dev.garririo.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Recursively copies the user's game folder (the one holding default.xex) out of
 * a SAF tree URI into a local destination directory.
 */
final class GameImporter {
    /**
     * Called on the copying thread with the cumulative bytes, the measured total and the current
     * file's display name.
     */
    interface Progress { void onProgress(long bytesDone, long bytesTotal, String current); }

    /**
     * Depth 0 is the picked folder; folders down to three levels below it are checked, none
     * deeper.
     */
    private static final int MAX_SEARCH_DEPTH = 3; // where default.xex may hide under the pick
    /**
     * Query projection; list() reads the columns by these positions, 0 to 3.
     */
    private static final String[] COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE
    };

    private final ContentResolver resolver;
    private final Uri treeUri;

    private GameImporter(Context ctx, Uri treeUri) {
        this.resolver = ctx.getContentResolver();
        this.treeUri = treeUri;
    }

    /**
     * Locates and mirrors the game folder (the one holding default.xex) into {@code dest}.
     * Throws IOException with a user-facing message when there is no default.xex
     * under the selection, or on any copy failure.
     */
    static void importTree(Context ctx, Uri treeUri, File dest, Progress progress, AtomicBoolean cancel)
            throws IOException {
        new GameImporter(ctx, treeUri).run(dest, progress, cancel);
    }

    private void run(File dest, Progress progress, AtomicBoolean cancel) throws IOException {
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        String gameId = findGameRoot(rootId, 0);
        if (gameId == null) {
            throw new IOException("default.xex was not found in the selected folder."
                    + " Pick the extracted game folder (not the ISO).");
        }
        // Unknown sizes count as 0, so done can end up larger than total.
        long total = measure(gameId);
        // Stage next to the destination so the final rename stays on one filesystem.
        File parent = dest.getParentFile();
        if (parent == null) throw new IOException("Invalid destination");
        // For example, a dest named foo stages into foo.importing beside it; a leftover from an
        // earlier run is removed first.
        File staging = new File(parent, dest.getName() + ".importing");
        deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        // A one-element array so the recursive copy calls all add to the same running count.
        long[] done = {0};
        try {
            copyDirectory(gameId, staging, total, done, progress, cancel);
        } catch (IOException | RuntimeException e) {
            deleteRecursively(staging);
            throw e;
        }
        // The copy methods return quietly on cancel, so this check is what turns a cancel into an
        // error, after cleanup.
        if (cancel.get()) { deleteRecursively(staging); throw new IOException("Import cancelled"); }
        // The previous copy is deleted before the rename so the staged tree can take its name.
        deleteRecursively(dest);
        if (!staging.renameTo(dest)) throw new IOException("Cannot move imported files into place");
    }

    /** Depth-first search for the first folder (including {@code docId} itself) that contains default.xex. */
    private String findGameRoot(String docId, int depth) throws IOException {
        List<Entry> children = list(docId);
        for (Entry child : children) {
            // A folder's own files are checked before any subfolder, and subfolders are searched
            // in provider order, so a deep match in an earlier subfolder wins over a shallow one
            // in a later subfolder.
            if (!child.directory && child.name.equalsIgnoreCase("default.xex")) return docId;
        }
        if (depth >= MAX_SEARCH_DEPTH) return null;
        for (Entry child : children) {
            if (child.directory) {
                String found = findGameRoot(child.documentId, depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    private long measure(String docId) throws IOException {
        long total = 0;
        for (Entry e : list(docId)) total += e.directory ? measure(e.documentId) : Math.max(e.size, 0);
        return total;
    }

    private void copyDirectory(String docId, File dest, long total, long[] done, Progress progress,
                               AtomicBoolean cancel) throws IOException {
        for (Entry e : list(docId)) {
            // Checked before each entry; copyFile also checks once per buffer.
            if (cancel.get()) return;
            // A rejected name throws IOException, which aborts the whole import and makes run
            // remove the staging tree.
            String name = sanitize(e.name);
            File target = new File(dest, name);
            if (e.directory) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Cannot create " + target);
                }
                copyDirectory(e.documentId, target, total, done, progress, cancel);
            } else {
                copyFile(e, target, total, done, progress, cancel);
            }
        }
    }

    private void copyFile(Entry e, File target, long total, long[] done, Progress progress,
                          AtomicBoolean cancel) throws IOException {
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, e.documentId);
        // 1 << 20 = 1 MB read buffer.
        byte[] buf = new byte[1 << 20];
        long reported = done[0];
        try (InputStream in = resolver.openInputStream(doc);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("Cannot read " + e.name);
            int n;
            while ((n = in.read(buf)) > 0) {
                // Returns without the final progress call, leaving a partial file for run to
                // delete along with staging.
                if (cancel.get()) return;
                out.write(buf, 0, n);
                done[0] += n;
                // Throttle UI updates: report every 8 MB.
                if (done[0] - reported >= (8 << 20)) {
                    progress.onProgress(done[0], total, e.name);
                    reported = done[0];
                }
            }
        }
        // Runs after both streams close, so every completed file gets one final report.
        progress.onProgress(done[0], total, e.name);
    }

    private List<Entry> list(String docId) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        List<Entry> out = new ArrayList<>();
        try (Cursor c = resolver.query(children, COLUMNS, null, null, null)) {
            if (c == null) throw new IOException("Cannot list the selected folder");
            while (c.moveToNext()) {
                // A child is a directory only when its MIME type equals the DocumentsContract
                // directory type.
                boolean directory = DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(c.getString(2));
                long size = c.isNull(3) ? -1 : c.getLong(3); // directories/size-less report null
                out.add(new Entry(c.getString(0), c.getString(1), directory, size));
            }
        }
        return out;
    }

    private static String sanitize(String name) throws IOException {
        // Display names are untrusted input (a malformed provider could return
        // ../ or /): never let one become a path component.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException("Unsafe file name in game folder: " + name);
        }
        return name;
    }

    /**
     * Children are removed before their parent because File.delete cannot remove a non-empty
     * directory; a null or missing path does nothing.
     */
    static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }

    /**
     * One child row from list(); size is -1 when the provider reports none.
     */
    private static final class Entry {
        final String documentId, name;
        final boolean directory;
        final long size;

        Entry(String documentId, String name, boolean directory, long size) {
            this.documentId = documentId;
            this.name = name;
            this.directory = directory;
            this.size = size;
        }
    }
}
