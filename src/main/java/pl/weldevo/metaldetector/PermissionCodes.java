/*
 * Holds the request code that MainActivity matches in its permission-result callback.
 */
package pl.weldevo.metaldetector;

public class PermissionCodes {
    public static int LOCATION_REQUEST_CODE = 44;
}
