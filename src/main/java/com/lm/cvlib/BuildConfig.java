package com.lm.cvlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lm.cvlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  // Fields from default config.
  public static final String GIT_COMMIT_ID = "5ce907b7ac178a4aad2c3b40184f06bd42233d18";
  public static final String BUILD_TIME = "2018/08/15 21:29:04.615";
  public static final String BUILD_VERSION = "3.7.0-forQ-SNAPSHOT";
  public static final String GIT_BRANCH = "HEAD";
  public static final String GIT_REVERSION = "121";
}
