package org.cytaren.carservice.permissions;

import androidx.annotation.StringRes;

/**
 * Describes one runtime permission request and receives its outcome. The request code routes the
 * asynchronous result back to this callback.
 */
public interface PermissionsCallback {

    String getPermissionToCheck();

    String[] getPermissionsToRequest();

    int getRequestCode();

    @StringRes
    int getRationaleResId();

    void onPermissionsGranted();

    void onPermissionsRejectedOrCancelled();
}
