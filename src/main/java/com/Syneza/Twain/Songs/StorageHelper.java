package com.Syneza.Twain.Songs;

import android.os.Environment;

final class StorageHelper {
    private StorageHelper() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
