package uts.sdk.modules.customizeUtsapi;

public final class R {
  private R() {}
}
