package com.telvidex.phone;

public final class R {
  public static final class xml {
    public static final int control_service = 0x7f050000;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
    public static final int ic_launcher_foreground = 0x7f030001;
    public static final int ic_launcher_monochrome = 0x7f030002;
  }

  public static final class id {
    public static final int phone_control_check = 0x7f020000;
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f010001;
    public static final int ic_stat_telvidex = 0x7f010002;
  }

  public static final class string {
    public static final int control_description = 0x7f040000;
    public static final int control_label = 0x7f040001;
    public static final int control_summary = 0x7f040002;
  }
}
