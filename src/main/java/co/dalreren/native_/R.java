package co.dalreren.native_;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int widget_bg = 2130968615;
  }
  public static final class font {
    private font() {}
    public static int almarai = 2131034112;
    public static int amiri = 2131034113;
    public static int cairo = 2131034114;
    public static int elmessiri = 2131034115;
    public static int kufi = 2131034116;
    public static int naskh = 2131034117;
    public static int plex = 2131034118;
    public static int readex = 2131034119;
    public static int scheherazade = 2131034120;
    public static int tajawal = 2131034121;
  }
  public static final class id {
    private id() {}
    public static int root = 2131099731;
    public static int wref = 2131099758;
    public static int wtext = 2131099759;
  }
  public static final class layout {
    private layout() {}
    public static int widget = 2131230727;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131296256;
  }
  public static final class xml {
    private xml() {}
    public static int widget_info = 2131623936;
  }
}
