package com.plugin;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f020002;
	}
	
	public static final class string {

		/**
		 * 宿主app包名
		 */
		public static final int kb_app_pack = 0x7f040001;
		/**
		 * 宿主app名称（用在下载文本）
		 */
		public static final int kb_app_name = 0x7f040003;
		/**
		 * 宿主app主action
		 */
		public static final int kb_app_action = 0x7f040002;
		/**
		 * 当前插件名称
		 */
		public static final int app_name = 0x7F040000;
		/**
		 * 插件类型
		 */
		public static final int pack_type = 0x7f040004;
		
	}
	
}
