package com.google.android.gms.tagmanager.impl;

final public class R {
	public static final class string {
		public static final int tagmanager_preview_dialog_button = 2131887523;
		public static final int tagmanager_preview_dialog_message = 2131887524;
		public static final int tagmanager_preview_dialog_title = 2131887525;

		private string() {
		}
	}

	private R() {
	}
}
