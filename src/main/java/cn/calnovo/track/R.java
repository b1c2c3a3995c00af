package cn.calnovo.track;

/**
  * <p>应用程序资源引用</p>
  *
  */
public final class R {

	private R() { }

	public static final class string {

		private string() { }

		/**
		  * 应用程序名称
		  */
		public static final int app_name = 2131755120;

	}

}
