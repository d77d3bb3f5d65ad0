package com.alsatra.tentears.uc;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int bg = 0x7f020000;
		public static final int ic = 0x7f020001;
	}

	public static final class id {
		public static final int animated = 0x7f050003;
		public static final int edit = 0x7f050001;
		public static final int glview = 0x7f050002;
		public static final int main = 0x7f050000;
		public static final int mBg = 0x7f050004;
	}

	public static final class layout {
		public static final int gl = 0x7f030000;
		public static final int main = 0x7f030001;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
	}
}
