package it.draroza.car2;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f05001d;

    public static int card = 0x7f05002c;
  }

  public static final class drawable {
    private drawable() {}

    public static int logo = 0x7f070072;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_background = 0x7f0c0001;

    public static int ic_launcher_foreground = 0x7f0c0002;

    public static int ic_launcher_monochrome = 0x7f0c0003;

    public static int ic_launcher_round = 0x7f0c0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0026;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f0e0027;

    public static int gcm_defaultSenderId = 0x7f0e003e;

    public static int google_api_key = 0x7f0e003f;

    public static int google_app_id = 0x7f0e0040;

    public static int google_crash_reporting_api_key = 0x7f0e0041;

    public static int google_storage_bucket = 0x7f0e0042;

    public static int project_id = 0x7f0e0080;
  }

  public static final class style {
    private style() {}

    public static int Theme_Car2 = 0x7f0f010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;

    public static int network_security_config = 0x7f110001;
  }
}
