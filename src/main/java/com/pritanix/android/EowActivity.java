package com.pritanix.android;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.SDLActivity;

// Android entry point, built on SDL's activity.
public class EowActivity extends SDLActivity
{
	private static final String TAG = "PritaNix";
	private static final int PICK_FOLDER = 0x1004;
	/**
	 * Loaded from the "tree" preference in onCreate. It stays null until a folder has been picked
	 * once.
	 */
	private static Uri sTree; // persisted game folder grant

	@Override protected String[] getLibraries()
	{
		return new String[]{ "SDL3", "main" };
	}

	@Override protected void onCreate(Bundle s)
	{
		super.onCreate(s);
		String u = getPreferences(MODE_PRIVATE).getString("tree", null);
		if (u != null) sTree = Uri.parse(u);
		immersive();
	}

	// Android shows the nav bar again whenever the window loses and
	// regains focus, so re-apply the immersive state periodically for as
	// long as the game is in front.
	private final Runnable mHideBars = new Runnable()
	{
		@Override public void run()
		{
			immersive();
			getWindow().getDecorView().postDelayed(this, 3000);
		}
	};

	@Override protected void onResume()
	{
		super.onResume();
		View v = getWindow().getDecorView();
		v.removeCallbacks(mHideBars);
		// The first pass runs after 1 s, then mHideBars reschedules itself every 3 s. Removing it
		// first keeps a second onResume from starting a second loop.
		v.postDelayed(mHideBars, 1000);
	}

	@Override protected void onPause()
	{
		// stop re-hiding the system bars while the game is in the background
		getWindow().getDecorView().removeCallbacks(mHideBars);
		super.onPause();
	}

	@Override public void onWindowFocusChanged(boolean f)
	{
		super.onWindowFocusChanged(f);
		if (f) immersive();
	}

	private void immersive()
	{
		// hide the system bars; a swipe shows them transiently
		WindowInsetsController c = getWindow().getInsetsController();
		if (c == null) return;
		c.hide(WindowInsets.Type.systemBars());
		c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	// Called from C++. Opens the SAF folder picker; the choice comes back
	// to native code through nativeFolderPicked() below.
	public static void pickGameFolder()
	{
		final EowActivity a = (EowActivity) mSingleton;
		if (a == null) return;
		a.runOnUiThread(() ->
		{
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			// Report null so native code is not left waiting for an answer that never comes.
			try { a.startActivityForResult(i, PICK_FOLDER); }
			catch (Exception e) { Log.e(TAG, "folder picker", e); nativeFolderPicked(null); }
		});
	}

	@Override protected void onActivityResult(int req, int res, Intent data)
	{
		// Other request codes belong to SDL.
		if (req != PICK_FOLDER) { super.onActivityResult(req, res, data); return; }
		Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
		if (u != null)
		{
			try
			{
				// A persisted grant survives app restarts. If it fails, the uri is stored anyway,
				// and the grant from the picker still serves this session.
				getContentResolver().takePersistableUriPermission(u,
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			catch (Exception e) { Log.w(TAG, "no persistable permission", e); }
			sTree = u;
			getPreferences(MODE_PRIVATE).edit().putString("tree", u.toString()).apply();
		}
		// Null when the picker was cancelled or returned no uri.
		nativeFolderPicked(u != null ? describe(u) : null);
	}

	// normalized pretty path (primary:path), null when none chosen
	public static String savedGameFolder()
	{
		return sTree != null ? describe(sTree) : null;
	}

	private static String describe(Uri u)
	{
		String id = DocumentsContract.getTreeDocumentId(u);
		int c = id.indexOf(':');
		// The id "primary:Games/Eow" gives "Games/Eow". An id without a colon is returned whole.
		return c >= 0 ? id.substring(c + 1) : id;
	}

	// Called from C++ to find the game inside the chosen folder. Copies
	// prod.keys and title.keys into outDir and returns the document uri of
	// the biggest package found.
	// Result: "uri:<content uri>" | "nofolder" | "notfound" | "nokeys" | "error:<msg>"
	public static String findGamePackage(String outDir)
	{
		EowActivity a = (EowActivity) mSingleton;
		if (a == null || sTree == null) return "nofolder";
		final ContentResolver r = a.getContentResolver();
		try
		{
			// biggest package in the tree, keys wherever they sit
			Doc rootDoc = new Doc(DocumentsContract.getTreeDocumentId(sTree),
				describe(sTree), true, 0);
			Doc[] out = new Doc[3];
			find(r, rootDoc, 0, out);
			Doc best = out[0], keys = out[1], titles = out[2];
			if (best == null) return "notfound";
			if (keys == null) return "nokeys";
			File d = new File(outDir);
			// mkdirs returns false for an existing folder, so the isDirectory check must come
			// first.
			if (!d.isDirectory() && !d.mkdirs()) return "error:mkdir " + d;
			copy(r, keys, new File(d, "prod.keys"));
			// title.keys is optional, while prod.keys is required above.
			if (titles != null) copy(r, titles, new File(d, "title.keys"));
			// Built through the tree so the persisted tree grant covers opening it later in
			// openDocument.
			return "uri:" + DocumentsContract.buildDocumentUriUsingTree(sTree, best.id);
		}
		catch (Exception e)
		{
			Log.e(TAG, "find package", e);
			return "error:" + e.getMessage();
		}
	}

	// returns a detached fd for a document uri, or -1.
	public static int openDocument(String uri)
	{
		EowActivity a = (EowActivity) mSingleton;
		if (a == null) return -1;
		try
		{
			ParcelFileDescriptor p =
				a.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
			// The fd now belongs to the caller, which must close it. The ParcelFileDescriptor no
			// longer owns it.
			return p != null ? p.detachFd() : -1;
		}
		catch (Exception e)
		{
			Log.e(TAG, "open " + uri, e);
			return -1;
		}
	}

	private static void copy(ContentResolver r, Doc d, File dst) throws Exception
	{
		try (InputStream in = r.openInputStream(
			DocumentsContract.buildDocumentUriUsingTree(sTree, d.id));
			OutputStream out = new FileOutputStream(dst))
		{
			if (in == null) throw new Exception("can't read " + d.name);
			byte[] b = new byte[1 << 16];
			int n;
			while ((n = in.read(b)) > 0) out.write(b, 0, n);
		}
	}

	private static final class Doc
	{
		final String id, name;
		final boolean dir;
		final long size;
		Doc(String id, String name, boolean dir, long size)
		{
			this.id = id; this.name = name; this.dir = dir; this.size = size;
		}
	}

	private static List<Doc> children(ContentResolver r, Doc p)
	{
		List<Doc> kids = new ArrayList<>();
		Uri c = DocumentsContract.buildChildDocumentsUriUsingTree(sTree, p.id);
		try (Cursor q = r.query(c, new String[]{
			DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			DocumentsContract.Document.COLUMN_DISPLAY_NAME,
			DocumentsContract.Document.COLUMN_MIME_TYPE,
			DocumentsContract.Document.COLUMN_SIZE }, null, null, null))
		{
			// A null cursor yields an empty list.
			while (q != null && q.moveToNext())
			{
				boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(q.getString(2));
				// A missing size counts as 0, so such a file loses to any package whose size is
				// known.
				kids.add(new Doc(q.getString(0), q.getString(1), dir,
					q.isNull(3) ? 0 : q.getLong(3)));
			}
		}
		return kids;
	}

	// out[0] = best package, out[1] = keys, out[2] = title keys
	private static void find(ContentResolver r, Doc d, int depth, Doc[] out)
	{
		// The root is depth 0, so at most five folder levels are searched.
		if (depth > 4) return;
		// one query per folder serves the file checks and the descent
		List<Doc> kids = children(r, d);
		for (Doc c : kids)
		{
			String n = c.name.toLowerCase(Locale.ROOT);
			if (!c.dir && (n.endsWith(".nsp") || n.endsWith(".xci"))
				&& (out[0] == null || c.size > out[0].size)) out[0] = c;
			// prod.keys replaces any earlier match, including keys.txt. keys.txt is taken only
			// while nothing has been found yet.
			if (!c.dir && (n.equals("prod.keys") || (n.equals("keys.txt") && out[1] == null)))
				out[1] = c;
			// The last title.keys visited wins.
			if (!c.dir && n.equals("title.keys")) out[2] = c;
		}
		// skip hidden folders
		for (Doc c : kids) if (c.dir && !c.name.startsWith("."))
			find(r, c, depth + 1, out);
	}

	// Unpack the on-device build tools shipped in the APK as ondevice.zip
	// into the app's files dir so they are reachable as real executables.
	// Returns that dir as a native path or null on error.
	public static synchronized String buildTools()
	{
		EowActivity a = (EowActivity) mSingleton;
		if (a == null) return null;
		File dir = new File(a.getFilesDir(), "ondevice");
		File stamp = new File(dir, ".unpacked");
		String ver = "?";
		try
		{
			PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
			// The update time is included so that reinstalling the same version code also unpacks
			// again. If the lookup fails, "?" is stamped and still matches on later calls.
			ver = pi.getLongVersionCode() + " " + pi.lastUpdateTime;
		}
		catch (Exception e) {}
		try
		{
			if (stamp.isFile() && ver.equals(
				new String(Files.readAllBytes(stamp.toPath())).trim()))
				return dir.getAbsolutePath(); // already unpacked for this build
		}
		catch (Exception e) {}
		// a missing asset is not an error here, the apk simply ships no tools
		try (InputStream in = a.getAssets().open("ondevice.zip");
			ZipInputStream z = new ZipInputStream(new BufferedInputStream(in, 1 << 16)))
		{
			// Clears files of an older build, including the stamp. An interrupted unpack therefore
			// leaves no stamp and is redone next time.
			deleteTree(dir);
			if (!dir.mkdirs()) return null;
			String root = dir.getCanonicalPath() + File.separator;
			byte[] b = new byte[1 << 16];
			ZipEntry e;
			while ((e = z.getNextEntry()) != null)
			{
				File f = new File(dir, e.getName());
				// root ends with a separator, so a sibling such as "ondevice2" cannot pass the
				// prefix test.
				if (!f.getCanonicalPath().startsWith(root)) continue; // zip slip
				if (e.isDirectory()) { f.mkdirs(); continue; }
				File parent = f.getParentFile();
				if (parent != null) parent.mkdirs();
				try (OutputStream out = new FileOutputStream(f))
				{
					int n;
					while ((n = z.read(b)) > 0) out.write(b, 0, n);
				}
			}
			// Written last, only after every entry has been extracted.
			try (OutputStream out = new FileOutputStream(stamp))
			{
				out.write(ver.getBytes());
			}
			return dir.getAbsolutePath();
		}
		catch (FileNotFoundException e)
		{
			return null; // no on-device build tools in this apk
		}
		catch (Exception e)
		{
			Log.e(TAG, "build tools", e);
			return null;
		}
	}

	// deletes the children before the folder itself
	private static void deleteTree(File f)
	{
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids)
		{
			deleteTree(k);
		}
		// Works for files and emptied folders alike. A failed delete is ignored.
		f.delete();
	}

	// Keep the build alive with the screen off: called from C++ when a
	// build starts, and to stop the service when it ends.
	public static void buildService(boolean on, String title)
	{
		EowActivity a = (EowActivity) mSingleton;
		if (a == null) return;
		// Both are posted to the UI thread, so a stop never runs before a pending start.
		if (!on) { a.runOnUiThread(() -> BuildService.stop(a)); return; }
		a.runOnUiThread(() ->
		{
			// Android 13 wants consent to show the progress notification.
			// The build itself runs without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED)
			{
				// The answer is not awaited, and the service starts right away either way.
				a.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 0x1007);
			}
			BuildService.start(a, title);
		});
	}

	public static void buildProgress(int percent, String text)
	{
		BuildService.progress(percent, text);
	}

	// implemented in native code
	public static native void nativeFolderPicked(String folder);
}
