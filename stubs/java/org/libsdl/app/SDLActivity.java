// Stand-in for SDL's Java activity, which SDL ships as source and no registry serves. It loads the
// libraries that getLibraries() names, shows an empty surface layout and sets mSingleton; none of
// SDL's native code is called.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity
{
	protected static SDLActivity mSingleton;

	protected String[] getLibraries()
	{
		return new String[]{ "SDL3", "main" };
	}

	@Override protected void onCreate(Bundle s)
	{
		super.onCreate(s);
		// Load failures throw here; real SDL catches them and shows a dialog.
		for (String l : getLibraries()) System.loadLibrary(l);
		// the window needs a content view before its insets controller can be used
		setContentView(new RelativeLayout(this));
		mSingleton = this;
	}
}
