package com.pritanix.android;

public final class R
{
	private R() {}
	public static final class string
	{
		private string() {}
		public static int app_name = 0x7f020000;
		public static int build_channel = 0x7f020001;
		public static int build_title = 0x7f020002;
	}

	public static final class mipmap
	{
		private mipmap() {}
		public static int ic_launcher = 0x7f010000;
	}

	public static final class xml
	{
		private xml() {}
		public static int game_mode_config = 0x7f040000;
	}

	public static final class style
	{
		private style() {}
		public static int AppTheme = 0x7f030000;
	}

}
