package net.fenvedex.eform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.fenvedex.eform.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "service";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "2.6.16";
  public static final String SEND_ID = "YOUR_SENDER_ID";
  public static final String URL = "https://www.service-host.example/app";
  public static final String SERVICE = "e.Form.io";
}
