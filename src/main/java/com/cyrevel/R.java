package com.cyrevel;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cyrevel_accent=0x7f06006b;
    public static int cyrevel_bg=0x7f06006c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification=0x7f0800c1;
    public static int ic_notify_logo=0x7f0800c2;
    public static int ic_notify_logo_transparent=0x7f0800c3;
    public static int ic_notify_small=0x7f0800c4;
  }

  public static final class id {
    private id() {}

    public static int dl_logo=0x7f0a0057;
    public static int dl_text=0x7f0a0058;
    public static int dl_time=0x7f0a0059;
    public static int dl_title=0x7f0a005a;
    public static int notify_app=0x7f0a00b5;
    public static int notify_banner=0x7f0a00b6;
    public static int notify_body=0x7f0a00b7;
    public static int notify_logo=0x7f0a00b8;
    public static int notify_time=0x7f0a00b9;
    public static int notify_title=0x7f0a00ba;
  }

  public static final class layout {
    private layout() {}

    public static int notification_custom=0x7f0d002c;
    public static int notification_custom_big=0x7f0d002d;
    public static int notification_download=0x7f0d002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_round=0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001c;
    public static int gcm_defaultSenderId=0x7f11006c;
    public static int google_api_key=0x7f11006d;
    public static int google_app_id=0x7f11006e;
    public static int google_crash_reporting_api_key=0x7f11006f;
    public static int google_storage_bucket=0x7f110070;
    public static int home_url=0x7f110072;
    public static int project_id=0x7f110071;
  }

  public static final class style {
    private style() {}

    public static int Theme_CyreVel=0x7f12012f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f140000;
  }
}
