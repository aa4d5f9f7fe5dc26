/*
 * Holds three permission name strings as constants in a nested permission class; MDM_CONFIG uses a
 * different name prefix than the other two.
 */
package gr.selvoro.citrongo.enterprise.client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="gr.selvoro.citrongo.enterprise.client.permission.C2D_MESSAGE";

    public static final String MDM_CONFIG="com.selvoro.goenterprise.permission.MDM_CONFIG";

    public static final String SECURE_COPY="gr.selvoro.citrongo.enterprise.client.permission.SECURE_COPY";
  }
}
