/*
 * Defines one permission name as a public string constant.
 */
package com.miui.miwallpaper.permission;

public class Manifest {
        public final static String BROADCAST = "com.miui.miwallpaper.permission.BROADCAST";
}
