package com.velnelio.screenstore;

public final class R {
  private R() {}

  public static final class color {
    public static int ss_accent = 2131100472;

    public static int ss_bg = 2131100473;

    public static int ss_muted = 2131100474;

    public static int ss_text = 2131100475;

    private color() {}
  }

  public static final class drawable {
    public static int app_banner = 2131230839;

    public static int ic_launcher_foreground = 2131230944;

    private drawable() {}
  }

  public static final class id {
    public static int brandTitle = 2131427445;

    public static int deviceCode = 2131427534;

    public static int imageView = 2131427692;

    public static int mediaHint = 2131427784;

    public static int playerView = 2131427892;

    public static int root = 2131427909;

    public static int setupPanel = 2131427943;

    public static int sleepOverlay = 2131427953;

    public static int waitingText = 2131428057;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131623964;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131886108;

    public static int brand_title = 2131886116;

    public static int media_hint = 2131886265;

    public static int registered_waiting_content = 2131886334;

    public static int registration_code_placeholder = 2131886335;

    public static int schedule_sleep = 2131886336;

    public static int waiting_for_content = 2131886344;

    private string() {}
  }

  public static final class style {
    public static int Theme_ScreenStoreTv = 2131952313;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2132148224;

    private xml() {}
  }
}
