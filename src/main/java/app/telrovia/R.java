package app.telrovia;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int alto_bone = 0x7f020000;
    public static int alto_graphite = 0x7f020001;
    public static int alto_lime = 0x7f020002;
    public static int alto_slate = 0x7f020003;
    public static int alto_surface = 0x7f020004;
    public static int alto_surface_variant = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int alto_launcher_foreground = 0x7f040000;
    public static int alto_logo_horizontal = 0x7f040001;
    public static int alto_splash_logo = 0x7f040002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Alto = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
  }
}
