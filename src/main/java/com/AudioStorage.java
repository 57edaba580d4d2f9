package com;

import android.os.Environment;

/**
 * Where received voice notes are saved. The path ends with "/", so a file name is appended
 * directly.
 */
public class AudioStorage {
	public static final String audioDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyriaTalk/Audio/Received/";
}
