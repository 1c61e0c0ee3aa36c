package org.cytaren.carservice.permissions;

import android.Manifest;

import org.cytaren.carservice.R;

/**
 * Asks for write access to external storage; subclasses say what happens on grant or refusal.
 */
public abstract class StoragePermissionsCallback implements PermissionsCallback {

    // Must fit in the lower 16 bits, as FragmentActivity requires of permission request codes.
    private static final int REQUEST_CODE_STORAGE = 301;

    @Override
    public String getPermissionToCheck() {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    public String[] getPermissionsToRequest() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE_STORAGE;
    }

    @Override
    public int getRationaleResId() {
        return R.string.permission_storage_rationale;
    }
}
