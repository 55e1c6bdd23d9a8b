package com.velvivio.academy;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    private mipmap() {}
  }

  public static final class xml {
    public static int file_paths = 2131492864;
    private xml() {}
  }
}
