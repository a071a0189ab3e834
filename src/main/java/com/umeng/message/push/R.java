package com.umeng.message.push;

/**
 * @Description: 服务端推送消息自定义通知栏样式的资源引用类
 */
public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}

		public static final int upush_notification_content_color = 2130968734;
		public static final int upush_notification_title_color = 2130968735;
	}

	public static final class id {
		private id() {
		}

		public static final int upush_notification_app_name = 2131165809;
		public static final int upush_notification_banner = 2131165810;
		public static final int upush_notification_content = 2131165811;
		public static final int upush_notification_content_layout = 2131165812;
		public static final int upush_notification_date = 2131165813;
		public static final int upush_notification_large_iv = 2131165814;
		public static final int upush_notification_shade_iv = 2131165815;
		public static final int upush_notification_small_icon = 2131165816;
		public static final int upush_notification_title = 2131165817;
		public static final int upush_notification_top_layout = 2131165818;
	}

	public static final class layout {
		private layout() {
		}

		public static final int upush_notification_banner_layout = 2131361922;
		public static final int upush_notification_shade_layout = 2131361923;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131623967;
	}
}
