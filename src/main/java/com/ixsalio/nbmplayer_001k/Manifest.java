/*
 * Holds the Android permission name as a compile-time string constant for code to reference.
 */
package com.ixsalio.nbmplayer_001k;

public final class Manifest {

  public static final class permission {
    public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
  }
}
