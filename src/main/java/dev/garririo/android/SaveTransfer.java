/*
 * Moves save folders between the app's userData directory and a folder tree the user picks through
 * the Storage Access Framework. Each static entry point builds a fresh instance holding the
 * resolver and tree URI, so its files counter, used in the result message, starts at zero for
 * every call. Import finds the title folder in the tree, moves any existing local saves aside,
 * copies into a staging folder and renames it into place. Export creates a timestamped folder in
 * the tree and copies each profile's title folder under that profile's name. Failures surface as
 * IOException messages written for the user.
 */
package dev.garririo.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Imports Dante's Inferno saves from a folder of the user's choosing, or exports the
 * current ones to a folder as a backup.
 *
 * <p>Saves copied straight off an Xbox 360 are single STFS files, which this does not
 * unpack: the user extracts them on a PC first.
 */
final class SaveTransfer {

    /**
     * Name of the title folder that is searched for in the picked tree and kept under each local
     * profile folder.
     */
    static final String TITLE_ID = "454108CF";
    // Fallback only: an existing 16-hex-digit profile folder under userData is used
    // when there is one.
    static final String DEFAULT_XUID = "B13EBABEBABEBABE";
    /**
     * Depth limit for findDir. The root call is depth 0 and each level adds one, so a folder up to
     * seven levels below the picked one can be found.
     */
    private static final int MAX_SEARCH_DEPTH = 6;

    /**
     * Column order matters: list() reads columns by index, so rows come out as {id, name, mime}
     * and isDir checks index 2.
     */
    private static final String[] COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
    };

    private final ContentResolver resolver;
    private final Uri treeUri;
    /**
     * Counts files copied in either direction; both result messages report it.
     */
    private int files;

    private SaveTransfer(Context context, Uri treeUri) {
        this.resolver = context.getContentResolver();
        this.treeUri = treeUri;
    }

    /** Copies a picked folder's saves into the game's profile. */
    static String importSaves(Context context, Uri treeUri) throws IOException {
        return new SaveTransfer(context, treeUri).runImport(context);
    }

    /** Copies the current saves into a new folder inside the picked one. */
    static String exportSaves(Context context, Uri treeUri) throws IOException {
        return new SaveTransfer(context, treeUri).runExport(context);
    }

    private String runImport(Context context) throws IOException {
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        // Uses the picked folder itself when it is named TITLE_ID or already contains a 00000001
        // folder. Otherwise it searches the tree for a folder named TITLE_ID, and the first match
        // wins.
        String sourceId = TITLE_ID.equalsIgnoreCase(displayName(rootId)) || hasChildDir(rootId, "00000001")
                ? rootId : findDir(rootId, TITLE_ID, 0);
        if (sourceId == null) {
            throw new IOException("No Dante's Inferno saves found. Pick a folder that contains"
                    + " a \"" + TITLE_ID + "\" folder (for example Xenia's \"content\" folder"
                    + " or the PC version's userdata folder). Saves copied straight off an"
                    + " Xbox 360 (single STFS files) need to be extracted first.");
        }

        File base = GamePaths.userData(context);
        // Reuse an existing profile folder; fall back to the default xuid when there
        // is none.
        String xuid = DEFAULT_XUID;
        // listFiles gives null when base is missing or unreadable, which keeps the default.
        // Otherwise the first 16-hex-digit folder holding a TITLE_ID directory wins. Listing order
        // is not guaranteed, so with several such profiles the file system decides.
        File[] users = base.listFiles();
        if (users != null) {
            for (File user : users) {
                if (user.getName().matches("[0-9A-Fa-f]{16}")
                        && new File(user, TITLE_ID).isDirectory()) {
                    xuid = user.getName();
                    break;
                }
            }
        }
        File dest = new File(new File(base, xuid), TITLE_ID);
        if (dest.exists()) {
            // Never delete the old saves: move them aside in case the import is wrong.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File backup = new File(new File(base, "save-backups"), stamp);
            if (!backup.mkdirs() || !dest.renameTo(new File(backup, TITLE_ID))) {
                throw new IOException("Could not back up the existing saves");
            }
        }

        // Copy into a staging folder and move it into place only on success, so an
        // interrupted import can never leave a half-written profile behind.
        File staging = new File(base, TITLE_ID + ".importing");
        // Clears leftovers from an earlier interrupted import before copying.
        GameImporter.deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        try {
            copyIn(sourceId, staging);
        } catch (IOException | RuntimeException failure) {
            GameImporter.deleteRecursively(staging);
            throw failure;
        }
        File destParent = dest.getParentFile();
        if (destParent != null) destParent.mkdirs();
        // If this rename fails, the staged copy stays where it is and is cleared by the next
        // import.
        if (!staging.renameTo(dest)) throw new IOException("Cannot move imported saves into place");
        return "Imported " + files + " save file(s).";
    }

    /** Copies every profile's saves into a new folder inside the one the user picked. */
    private String runExport(Context context) throws IOException {
        File base = GamePaths.userData(context);
        List<File> saves = new ArrayList<>();
        File[] users = base.listFiles();
        if (users != null) {
            for (File user : users) {
                File titleDir = new File(user, TITLE_ID);
                // A folder named save-backups never counts as a profile, even if it holds a
                // TITLE_ID folder.
                if (user.isDirectory() && titleDir.isDirectory() && !user.getName().equals("save-backups")) {
                    saves.add(titleDir);
                }
            }
        }
        if (saves.isEmpty()) throw new IOException("There are no saves to export yet.");

        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // createDocument needs a document URI, so the tree's root document URI is built from the
        // tree URI.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        // One backup folder per export, so exporting twice never mixes two snapshots.
        Uri backup = createDir(parent, "GarriRio-saves-" + stamp);
        for (File save : saves) {
            // Mirrors the local layout under the new folder: the profile folder name, then
            // TITLE_ID, then that profile's files.
            Uri userDir = createDir(backup, save.getParentFile().getName());
            copyOut(save, createDir(userDir, TITLE_ID));
        }
        return "Exported " + files + " save file(s) to GarriRio-saves-" + stamp + ".";
    }

    /** Depth-limited search for a descendant folder named {@code name}. */
    private String findDir(String parentId, String name, int depth) throws IOException {
        List<String[]> children = list(parentId);
        for (String[] child : children) {
            if (isDir(child) && name.equalsIgnoreCase(child[1])) return child[0];
        }
        if (depth >= MAX_SEARCH_DEPTH) return null;
        for (String[] child : children) {
            if (isDir(child)) {
                String found = findDir(child[0], name, depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean hasChildDir(String parentId, String name) throws IOException {
        for (String[] child : list(parentId)) {
            if (isDir(child) && name.equalsIgnoreCase(child[1])) return true;
        }
        return false;
    }

    private String displayName(String docId) {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        try (Cursor cursor = resolver.query(docUri,
                new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // A null cursor, an empty result or a provider error all give an empty name, which
            // simply fails the TITLE_ID comparison.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    // --- imports: tree -> local files ---

    private void copyIn(String dirId, File localDir) throws IOException {
        for (String[] child : list(dirId)) {
            // Names come from the document provider and go through sanitize before being joined to
            // the local path.
            File target = new File(localDir, sanitize(child[1]));
            if (isDir(child)) {
                // A folder that already exists is reused rather than treated as an error.
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Cannot create " + target);
                }
                copyIn(child[0], target);
            } else {
                Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, child[0]);
                try (InputStream in = resolver.openInputStream(fileUri);
                     OutputStream out = new FileOutputStream(target)) {
                    // A null stream is treated as unreadable. The target file already exists empty
                    // by then and is removed with the staging folder when the error propagates.
                    if (in == null) throw new IOException("Cannot read " + child[1]);
                    pipe(in, out);
                }
                // Counted only after the file has been fully copied.
                files++;
            }
        }
    }

    /** The children of a folder document id, as {@code {id, name, mime}} rows. */
    private List<String[]> list(String docId) throws IOException {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        List<String[]> children = new ArrayList<>();
        try (Cursor cursor = resolver.query(childrenUri, COLUMNS, null, null, null)) {
            // A null cursor means the provider could not list the folder; an empty cursor gives an
            // empty list.
            if (cursor == null) throw new IOException("Cannot list the selected folder");
            while (cursor.moveToNext()) {
                children.add(new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }
        return children;
    }

    private static boolean isDir(String[] child) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2]);
    }

    // --- exports: local files -> tree ---

    private Uri createDir(Uri parent, String name) throws IOException {
        Uri dir = DocumentsContract.createDocument(resolver, parent,
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (dir == null) throw new IOException("Cannot create folder " + name);
        return dir;
    }

    private void copyOut(File localDir, Uri targetDir) throws IOException {
        File[] children = localDir.listFiles();
        // A local folder that cannot be listed is skipped silently instead of failing the export.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                copyOut(child, createDir(targetDir, child.getName()));
            } else {
                Uri fileUri = DocumentsContract.createDocument(resolver, targetDir,
                        "application/octet-stream", child.getName());
                if (fileUri == null) throw new IOException("Cannot create " + child.getName());
                try (InputStream in = new FileInputStream(child);
                     OutputStream out = resolver.openOutputStream(fileUri)) {
                    if (out == null) throw new IOException("Cannot write " + child.getName());
                    pipe(in, out);
                }
                files++;
            }
        }
    }

    // --- plumbing ---

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read reports the end of the stream.
        byte[] buffer = new byte[64 * 1024];
        int length;
        while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
    }

    /**
     * Keeps one path component (a document name from the picked tree) from
     * escaping the destination folder.
     */
    private static String sanitize(String name) throws IOException {
        // Rejects empty names, "." and "..", and any name containing a slash or NUL, so each child
        // name stays a single component inside its local folder. One rejected name aborts the
        // whole import.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException("Unsafe file name in save folder: " + name);
        }
        return name;
    }
}
