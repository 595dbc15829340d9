/*
 * Returns the offline map cache folder amapsdk/offlineMap under external storage, creating each
 * level when absent, or an empty string when storage is not mounted.
 */
package com.sellarel.maputil;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 默认Sd卡缓存路径
 * 
 */
public class OffLineMapUtils {

	public static String getSdCacheDir(Context context) {
        if (Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED)) {
        File f = Environment.getExternalStorageDirectory();
        File amapDir = new File(f, "amapsdk");
        if (!amapDir.exists())
        amapDir.mkdir();
        File offlineMapDir = new File(amapDir, "offlineMap");
        if (!offlineMapDir.exists())
        offlineMapDir.mkdir();
        // The trailing "/" lets callers append a file name directly.
        return offlineMapDir.toString() + "/";
        }
        return "";
        }
}
