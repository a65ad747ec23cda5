package za.zenletor.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 2131230799;
    public static int exit_back_arrow = 2131230883;
    public static int sleigh = 2131231238;
    public static int splash = 2131231239;
    public static int wordmark = 2131231243;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131820549;
    public static int CastTheme = 2131820709;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951616;
    public static int update_paths = 2131951617;
    private xml() {}
  }
}
