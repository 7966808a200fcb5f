package velvibex.co.jp.voicevolumecatcher.plugin;

/**
 * Auto generated R.java class
 */
public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f090005;
    }
}
