package util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Looks up an installed package; a package that is not installed throws NameNotFoundException.
 */
public class PackageChecker {

    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }
}
