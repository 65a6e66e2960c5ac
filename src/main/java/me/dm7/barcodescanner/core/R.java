package me.dm7.barcodescanner.core;

public final class R {
	public static final class layout {
		public static final int merge_camera_preview_view_finder = 2130903199;
	}

	public static final class integer {
		public static final int viewfinder_border_length = 2131427335;
		public static final int viewfinder_border_width = 2131427336;
	}

	public static final class id {
		public static final int camera_preview = 2131296672;
		public static final int view_finder_view = 2131296673;
	}

	public static final class color {
		public static final int viewfinder_border = 2131230810;
		public static final int viewfinder_laser = 2131230811;
		public static final int viewfinder_mask = 2131230812;
	}
}
