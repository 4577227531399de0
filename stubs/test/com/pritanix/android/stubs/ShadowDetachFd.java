// Stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: hands back the real fd of
// the open file.
package com.pritanix.android.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor
{
	@Implementation protected int detachFd()
	{
		// Unlike Android, the fd is not detached here.
		return getFd();
	}
}
