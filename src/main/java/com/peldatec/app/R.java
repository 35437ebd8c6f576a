package com.peldatec.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_wave = 2131165280;

    public static int logo = 2131165292;

    public static int splash_icon = 2131165306;

    private drawable() {}
  }

  public static final class font {
    public static int inter_bold = 2131230720;

    public static int inter_medium = 2131230721;

    public static int inter_regular = 2131230722;

    public static int inter_semibold = 2131230723;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_TideApp = 2131689753;

    public static int Theme_TideApp_Starting = 2131689754;

    private style() {}
  }
}
