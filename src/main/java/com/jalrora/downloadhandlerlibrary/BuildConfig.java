package com.jalrora.downloadhandlerlibrary;

/**
 * Build information of the library.
 */
public final class BuildConfig{
   /**
    * Flag telling whether this is a debug build.
    */
   public static final boolean DEBUG = Boolean.parseBoolean("true");

   /**
    * Describes the package name of this library.
    */
   public static final String LIBRARY_PACKAGE_NAME = "com.jalrora.downloadhandlerlibrary";

   /**
    * Describes the build type of the library.
    */
   public static final String BUILD_TYPE = "debug";

   /**
    * Describes the version code of the library.
    */
   public static final int VERSION_CODE = 1;

   /**
    * Describes the version name of the library.
    */
   public static final String VERSION_NAME = "1.0";
}
