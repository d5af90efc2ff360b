package net.sydarex.autobach;

/** Application-specific resource identifiers. */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f010000;

    private drawable() {}
  }
}
