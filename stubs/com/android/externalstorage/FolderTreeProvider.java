/*
 * Stand-in for the phone's document provider, the host's storage provider behind the system's
 * document picker, which Robolectric does not supply. It serves real folders of this machine as
 * document trees, a document's id being its absolute path, and answers what the app asks through
 * DocumentsContract: a query of one document or of a folder's children, opening a document to
 * read or write, and creating a folder or file. It is a plain ContentProvider, since Robolectric
 * cannot drive android.provider.DocumentsProvider's own query. Tests register it under AUTHORITY,
 * as the phone would; the app's own code and manifest never do.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderTreeProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** DocumentsContract's hidden key for the parent and the created document's URI. */
    private static final String EXTRA_URI = "uri";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children == null) return null;
            for (File child : children) addRow(cursor, projection, child);
        } else if (file.exists()) {
            addRow(cursor, projection, file);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            switch (column) {
                case Document.COLUMN_DOCUMENT_ID:
                    row.add(file.getAbsolutePath());
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    row.add(file.getName());
                    break;
                case Document.COLUMN_MIME_TYPE:
                    row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                    break;
                case Document.COLUMN_SIZE:
                    row.add(file.isDirectory() ? null : file.length());
                    break;
                default:
                    row.add(null);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    /** Answers DocumentsContract.createDocument; a folder or file that can't be made gives null. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable(EXTRA_URI, Uri.class);
        File made = new File(DocumentsContract.getDocumentId(parent),
                extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? made.mkdir() : made.createNewFile();
            if (!created) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle result = new Bundle();
        result.putParcelable(EXTRA_URI,
                DocumentsContract.buildDocumentUriUsingTree(parent, made.getAbsolutePath()));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
