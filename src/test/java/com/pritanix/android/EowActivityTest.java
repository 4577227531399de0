/*
 * Drives EowActivity as the launcher starts it and checks the static entry points the native game
 * calls: library loading, re-hiding the system bars on a timer, picking and remembering a storage
 * folder, finding a game package and its key files there, handing back an open fd, and unpacking
 * build tools. Native replies are read back from the log under tag PritaNix. The folder lives in
 * EowActivity's static sTree, which each test clears first so that only saved preferences can
 * bring it back. Folder contents come from the stub storage provider, which reads a temporary
 * directory.
 */
package com.pritanix.android;

import static android.view.WindowInsetsController.BEHAVIOR_DEFAULT;
import static android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.WindowInsetsController;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EowActivityTest
{
	/**
	 * A tree uri of the kind the folder picker returns. Document ids below it read
	 * "primary:Games/Eow/...", which the stub provider maps to paths under its root.
	 */
	private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(
		ExternalStorageProvider.AUTHORITY, "primary:Games/Eow");

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// as in a new process: no folder known yet
	@Before public void forgetFolder() throws Exception
	{
		// A static, so it may outlive a single test; setting it to null lets savedGameFolder test
		// whether a new activity restores the folder from preferences.
		field(EowActivity.class, "sTree").set(null, null);
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// as Android starts the app: the manifest's launcher activity, created and resumed
	private static ActivityController<? extends EowActivity> start() throws Exception
	{
		Context c = RuntimeEnvironment.getApplication();
		// The launch intent resolves the manifest's launcher class, which may be a subclass of
		// EowActivity, hence asSubclass. setup() runs create, start and resume.
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
			.asSubclass(EowActivity.class), i).setup();
	}

	// what the native stand-in last got through nativeFolderPicked
	private static String picked()
	{
		// Takes the newest PritaNix message. It reads "Games/Eow" for a picked folder and "folder:
		// null" otherwise; with no message logged, get(-1) throws.
		List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("PritaNix");
		return l.get(l.size() - 1).msg;
	}

	// the native game asks for a folder, the picker answers
	private static Intent pick(Activity a, int result, Uri tree)
	{
		EowActivity.pickGameFolder();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		// The result goes back under the picker's own intent; a null tree sends no data intent at
		// all, as a cancelled picker does.
		shadowOf(a).receiveResult(i, result, tree != null ? new Intent().setData(tree) : null);
		return i;
	}

	private static void idle(long ms)
	{
		// Advances the main looper's clock and runs every task that falls due, so the timed bar
		// hiding can be seen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test public void appStarts() throws Exception
	{
		EowActivity a = start().get();
		// Proves System.loadLibrary really mapped both libraries into this process, not merely
		// that no exception was thrown.
		String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
		assertTrue(maps.contains("/libSDL3.so") && maps.contains("/libmain.so"));
		assertSame(a, field(SDLActivity.class, "mSingleton").get(null));
		assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
			a.getWindow().getInsetsController().getSystemBarsBehavior());
	}

	@Test public void barsStayHidden() throws Exception
	{
		ActivityController<? extends EowActivity> c = start();
		WindowInsetsController w = c.get().getWindow().getInsetsController();
		// paused: the bars are not hidden again
		c.pause();
		// Stands in for the bars being reset; 10 s of idling while paused must leave this value
		// alone.
		w.setSystemBarsBehavior(BEHAVIOR_DEFAULT);
		idle(10000);
		assertEquals(BEHAVIOR_DEFAULT, w.getSystemBarsBehavior());
		// resumed: after 1 s, then every 3 s (a pass takes the looper's clock a frame further)
		c.resume();
		// Timeline after resume: at 900 ms nothing has run, by 1100 ms the first pass has. The
		// next pass comes about 3 s after the first, so it has not run at 1100 + 2800 = 3900 ms
		// but has by 4100 ms.
		idle(900);
		assertEquals(BEHAVIOR_DEFAULT, w.getSystemBarsBehavior());
		idle(200);
		assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, w.getSystemBarsBehavior());
		w.setSystemBarsBehavior(BEHAVIOR_DEFAULT);
		idle(2800);
		assertEquals(BEHAVIOR_DEFAULT, w.getSystemBarsBehavior());
		idle(200);
		assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, w.getSystemBarsBehavior());
		// focus regained
		w.setSystemBarsBehavior(BEHAVIOR_DEFAULT);
		// Regaining focus hides the bars again at once, without any idling.
		c.windowFocusChanged(true);
		assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, w.getSystemBarsBehavior());
	}

	@Test public void pickGameFolder() throws Exception
	{
		EowActivity a = start().get();
		Intent i = pick(a, Activity.RESULT_OK, TREE);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, i.getAction());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, i.getFlags());
		// The native side gets the path after the "primary:" volume prefix of the tree's document
		// id.
		assertEquals("Games/Eow", picked());
		assertEquals(TREE, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// The tree is also kept as a uri string under "tree" in the activity's private
		// preferences, and the read permission is persisted.
		assertEquals(TREE.toString(),
			a.getPreferences(Context.MODE_PRIVATE).getString("tree", null));
		// cancelled: null, and the saved folder stays
		pick(a, Activity.RESULT_CANCELED, null);
		assertEquals("folder: null", picked());
		assertEquals("Games/Eow", EowActivity.savedGameFolder());
		// no picker to start
		ShadowLog.clear();
		// Makes starting an activity that nothing resolves throw; pickGameFolder is then expected
		// to report null instead of letting the exception out.
		shadowOf(a.getApplication()).checkActivities(true);
		EowActivity.pickGameFolder();
		assertEquals("folder: null", picked());
	}

	@Test public void savedGameFolder() throws Exception
	{
		EowActivity a = start().get();
		assertNull(EowActivity.savedGameFolder());
		pick(a, Activity.RESULT_OK, TREE);
		assertEquals("Games/Eow", EowActivity.savedGameFolder());
		// Clearing the static and creating a new activity leaves only the preferences, so the
		// folder must come back from there.
		forgetFolder();
		start();
		assertEquals("Games/Eow", EowActivity.savedGameFolder());
	}

	private File put(String path, String text) throws Exception
	{
		// Placed under the temporary root at Games/Eow, the path TREE names, so the stub provider
		// serves these files.
		File f = new File(tmp.getRoot(), "Games/Eow/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test public void findAndOpenGamePackage() throws Exception
	{
		// Registered under the real storage authority, so resolver calls made for TREE reach the
		// stub.
		Robolectric.setupContentProvider(ExternalStorageProvider.class,
			ExternalStorageProvider.AUTHORITY);
		ExternalStorageProvider.root = tmp.getRoot();
		File out = new File(tmp.getRoot(), "out");
		EowActivity a = start().get();
		// Result codes in order: "nofolder" before any pick, "notfound" for an empty folder,
		// "nokeys" when a package exists but no key file does.
		assertEquals("nofolder", EowActivity.findGamePackage(out.getPath()));
		pick(a, Activity.RESULT_OK, TREE);
		assertEquals("notfound", EowActivity.findGamePackage(out.getPath()));
		put("a/small.nsp", "n".repeat(10));
		assertEquals("nokeys", EowActivity.findGamePackage(out.getPath()));
		// keys.txt does not end in .keys and is not expected in out; prod.keys and title.keys, one
		// and two folders deep, are expected to be copied there.
		put("keys.txt", "txt");
		put("k/prod.keys", "prod");
		put("k/t/title.keys", "title");
		put("a/b/big.xci", "x".repeat(100));
		// The chosen package is the largest one still allowed: 500 bytes beats 100 and 10. The two
		// 1000-byte files are ruled out, one by its dot folder and the other by lying five folders
		// deep against four here.
		File best = put("1/2/3/4/best.nsp", "b".repeat(500));
		put(".hidden/hidden.nsp", "h".repeat(1000));
		put("1/2/3/4/5/deep.nsp", "d".repeat(1000));
		// The answer is "uri:" followed by the document uri built under TREE.
		String r = EowActivity.findGamePackage(out.getPath());
		assertEquals("uri:" + DocumentsContract.buildDocumentUriUsingTree(TREE,
			"primary:Games/Eow/1/2/3/4/best.nsp"), r);
		assertEquals("prod", read(new File(out, "prod.keys")));
		assertEquals("title", read(new File(out, "title.keys")));
		// the native side reads the package through the fd
		int fd = EowActivity.openDocument(r.substring(4));
		assertEquals(read(best), read(new File("/proc/self/fd/" + fd)));
		// A document that does not exist gives -1 instead of an exception.
		assertEquals(-1, EowActivity.openDocument(DocumentsContract.buildDocumentUriUsingTree(
			TREE, "primary:Games/Eow/none.nsp").toString()));
	}

	@Test public void buildTools() throws Exception
	{
		EowActivity a = start().get();
		// Unpacks into files/ondevice and leaves a .unpacked marker file beside the tools.
		String dir = EowActivity.buildTools();
		assertEquals(new File(a.getFilesDir(), "ondevice").getAbsolutePath(), dir);
		File tool = new File(dir, "README.txt");
		assertTrue(tool.isFile() && new File(dir, ".unpacked").isFile());
		// the same install: not unpacked again
		assertTrue(tool.delete());
		// With the marker present nothing is unpacked again, so the deleted README stays missing.
		assertEquals(dir, EowActivity.buildTools());
		assertFalse(tool.exists());
	}
}
