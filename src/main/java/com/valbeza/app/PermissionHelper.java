/*
 * Two static permission checks with different meanings: hasPermission tells whether the app's
 * package lists a permission as requested, read from PackageInfo, while hasAllPermissions tells
 * whether every given permission is currently granted.
 */
package com.valbeza.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Api33Helpers;
import unnamed.StringLists;
import androidx.core.content.ContextCompat;

public final class PermissionHelper {
  static public boolean hasPermission(Context context, String permission) {
    context.getClass();
    String[] requestedPermissions = null;
    try {
      PackageManager packageManager = context.getPackageManager();
      java.lang.Object packageInfo = null;
      // API 33 and later pass the flags object from Api33Helpers; older releases pass
      // GET_PERMISSIONS as an int.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageInfo = packageManager.getPackageInfo(context.getPackageName(), Api33Helpers.packageInfoFlags());
      } else {
        packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      }

      if (packageInfo != null) {
        requestedPermissions = ((PackageInfo) packageInfo).requestedPermissions;
      }
    } catch (Exception ignored) {
    }
    // Any lookup failure, such as an unknown package, leaves the list null and the result false.
    String[] permissions = requestedPermissions;
    if (permissions == null || permissions.length == 0) {
      return false;
    }
    String[] source = permissions;
    List list = StringLists.listOf((java.lang.Object[]) Arrays.copyOf(source, source.length));
    // Exact, case-sensitive string match against the requested list.
    return new ArrayList(list).contains(permission);
  }

  static public boolean hasAllPermissions(Context context, String[] permissions) {
    for (String permission : permissions) {
      context.getClass();
      // Any result other than 0 (PERMISSION_GRANTED) returns false at the first missing
      // permission; an empty array returns true.
      if (ContextCompat.checkSelfPermission(context, permission) != 0) {
        return false;
      }
    }
    return true;
  }
}
