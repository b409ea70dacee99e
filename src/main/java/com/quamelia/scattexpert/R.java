package com.quamelia.scattexpert;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int bundled_libs = 0x7f030000;

    public static int load_local_libs = 0x7f030001;

    public static int qt_libs = 0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060029;

    public static int ic_launcher_background = 0x7f060034;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_expert = 0x7f08005f;

    public static int ic_launcher_foreground = 0x7f080060;

    public static int ic_logo_kerned_colored = 0x7f080061;

    public static int ic_splash = 0x7f080062;

    public static int splash_screen = 0x7f080070;

    public static int splash_screen_logo = 0x7f080071;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int bundle_local_qt_libs = 0x7f0e001d;

    public static int fatal_error_msg = 0x7f0e001e;

    public static int static_init_classes = 0x7f0e0020;

    public static int system_libs_prefix = 0x7f0e0022;

    public static int unsupported_android_version = 0x7f0e0023;

    public static int use_local_qt_libs = 0x7f0e0024;
  }

  public static final class style {
    private style() {}

    public static int NormalTheme = 0x7f0f00a8;

    public static int Theme_App_Starting = 0x7f0f00fc;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 0x7f110000;

    public static int qtprovider_paths = 0x7f110001;
  }
}
