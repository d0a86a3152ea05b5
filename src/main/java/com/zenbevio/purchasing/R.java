package com.zenbevio.purchasing;

public final class R {

  public static final class drawable {
    public static final int close = 0x7f020000;
    public static final int forward = 0x7f020001;
    public static final int ic_player_tray_00 = 0x7f020002;
    public static final int pause = 0x7f020003;
    public static final int play = 0x7f020004;
    public static final int rewind = 0x7f020005;
  }

  public static final class mipmap {
    public static final int app_icon = 0x7f030000;
    public static final int ic_launcher_background = 0x7f030001;
    public static final int ic_launcher_foreground = 0x7f030002;
  }

  public static final class layout {
    public static final int player_tray = 0x7f040000;
  }

  public static final class id {
    public static final int img_albumart = 0x7f080000;
    public static final int txt_title = 0x7f080001;
    public static final int btn_rewind = 0x7f080002;
    public static final int btn_play_pause = 0x7f080003;
    public static final int btn_forward = 0x7f080004;
  }

  public static final class string {
    public static final int app_name = 0x7f060000;
  }

  public static final class attr {
  }

  public static final class style {

    public static final int VrActivityTheme = 0x7f070000;

    public static final int UnityThemeSelector = 0x7f070001;

    public static final int BaseUnityTheme = 0x7f070002;

    public static final int UnityThemeSelector_Translucent = 0x7f070003;
  }

  public static final class color {
    public static final int colorPrimary = 0x7f050001;
    public static final int colorPrimaryDark = 0x7f050002;
    public static final int colorAccent = 0x7f050000;
  }
}
