// Stand-in for the device's storage documents provider (authority
// com.android.externalstorage.documents): serves the folder of this machine that the run puts in
// root, with document ids "primary:<path below root>", for child queries and file opens.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	public static File root;

	private static File file(Uri u)
	{
		String id = DocumentsContract.getDocumentId(u);
		return new File(root, id.substring(id.indexOf(':') + 1));
	}

	@Override public boolean onCreate() { return true; }

	// the children of the document that a tree child uri names
	@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort)
	{
		String id = DocumentsContract.getDocumentId(u);
		MatrixCursor c = new MatrixCursor(cols);
		File[] kids = file(u).listFiles();
		if (kids != null) for (File k : kids)
		{
			MatrixCursor.RowBuilder row = c.newRow();
			row.add(Document.COLUMN_DOCUMENT_ID, id + "/" + k.getName());
			row.add(Document.COLUMN_DISPLAY_NAME, k.getName());
			row.add(Document.COLUMN_MIME_TYPE,
				k.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
			row.add(Document.COLUMN_SIZE, k.length());
		}
		return c;
	}

	@Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * Always null here, where the real provider reports each document's MIME type.
	 */
	@Override public String getType(Uri u) { return null; }
	/**
	 * Writes do nothing here; Android's DocumentsProvider throws UnsupportedOperationException for
	 * insert, update and delete.
	 */
	@Override public Uri insert(Uri u, ContentValues v) { return null; }
	@Override public int delete(Uri u, String s, String[] a) { return 0; }
	@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
