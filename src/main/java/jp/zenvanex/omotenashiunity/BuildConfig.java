package jp.zenvanex.omotenashiunity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
