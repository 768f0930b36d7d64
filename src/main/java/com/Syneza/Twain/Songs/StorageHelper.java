/*
 * True only while external storage reports MEDIA_MOUNTED, that is, mounted read-write.
 */
package com.Syneza.Twain.Songs;

import android.os.Environment;

final class StorageHelper {
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
