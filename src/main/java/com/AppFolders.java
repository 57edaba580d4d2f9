package com;

import android.os.Environment;

/**
 * Where archived chats are written, one folder a day. The path ends with "/", so the day's folder
 * name is appended directly.
 */
public class AppFolders {
	public static final String archiveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Archive/";
}
