/*
 * Fixed external-storage paths, computed once when the class loads from
 * Environment.getExternalStorageDirectory(). Every path ends with "/", so adding "/" + name gives
 * a doubled separator, which java.io.File treats as a single one.
 */
package info.teldano.android;

import android.os.Environment;
import android.provider.BaseColumns;

public final class StoragePaths implements BaseColumns {

    public static final String avatarDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Avatars/";
    public static final String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Images/";
    /**
     * Cache folder inside imageDir; AvatarLoader reads and writes avatar files here, named by JID
     * with "/" replaced by "%".
     */
    public static final String imageCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Images/Cache/";
    public static final String smileDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/info.teldano/smiles/";
    public static final String colorDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/info.teldano/colors/";
    public static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/info.teldano/log/";

    public static String legacyKey = "g";
}
