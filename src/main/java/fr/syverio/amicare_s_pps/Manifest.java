package fr.syverio.amicare_s_pps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated constant holding the C2D_MESSAGE permission name, prefixed with the package name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="fr.syverio.amicare_s_pps.permission.C2D_MESSAGE";
  }
}
