/*
 * Declares the permission name string used for JPush message delivery.
 */
package user.ermao.errand;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "user.ermao.errand.permission.JPUSH_MESSAGE";
  }
}
