/*
 * Each check compares the generated BuildConfig.FLAVOR with one fixed name, so at most one returns
 * true, and a flavor outside these six makes every check false.
 */
package com.belraria.videodownloader.utils;

import com.belraria.videodownloader.BuildConfig;

/**
 * Which build variant this is, from the product flavor ("package1" ... "package5", "packageMain").
 */
public class PackageConfigUtils {

    public static boolean isPackageMain() {
        // Calling equals on the literal means a null FLAVOR gives false instead of throwing.
        return "packageMain".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPackage1() {
        return "package1".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPackage2() {
        return "package2".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPackage3() {
        return "package3".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPackage4() {
        return "package4".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPackage5() {
        return "package5".equals(BuildConfig.FLAVOR);
    }
}
