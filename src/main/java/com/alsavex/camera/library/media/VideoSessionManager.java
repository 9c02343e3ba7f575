/*
 * Manages the folders that hold recorded clips through one process-wide instance. It names
 * timestamped session directories under a private sessions folder and creates timestamped clip
 * files inside them. It also moves finished sessions to a separate to-save folder and trims extra
 * files from a session. createSessionDir only builds a path; the directory itself is made by
 * createVideoFile.
 */
package com.alsavex.camera.library.media;

import android.content.Context;

import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VideoSessionManager
{
	private static VideoSessionManager instance = null;
	private static String TAG = VideoSessionManager.class.getSimpleName();
	private FileUtils fileManager;
	private Context context;

	public synchronized static VideoSessionManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new VideoSessionManager(context);
		}

		return instance;
	}

	private VideoSessionManager(Context context)
	{
		// Keeps the application context, so the singleton does not hold on to the activity that
		// first asked for it.
		this.context = context.getApplicationContext();
		fileManager = FileUtils.getInstance(this.context);
	}

	public String getRootDir()
	{
		return fileManager.getCameraDirectory();
	}

	public String createSessionDir()
	{
		// The timestamp has one-second resolution, so two sessions started within the same second
		// get the same path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String path = FileUtils.joinPath(getSessionsDir(), "VID_" + timeStamp);
		Log2.debug(TAG, "sessions dir " + path);
		return path;
	}

	public String getSessionsDir()
	{
		return fileManager.getPrivateDirectory("sessions", Context.MODE_PRIVATE);
	}

	public String getSessionsToSaveDir()
	{
		return fileManager.getPrivateDirectory("sessionstosave", Context.MODE_PRIVATE);
	}

	public String moveToSaveDir(String inputDirPath)
	{
		File dirIn = new File(inputDirPath);
		File dirOut = new File(getSessionsToSaveDir(), dirIn.getName());
		String path = null;

		if(dirOut.exists())
		{
			Log2.warn(TAG, "Destination file exists");
			// delete removes the destination only when it is a file or an empty directory.
			dirOut.delete();
		}

		if (!dirIn.renameTo(dirOut))
		{
			Log2.warn(TAG, "Can not rename dir");
		}
		else
		{
			path = dirOut.getPath();
		}

		// Null when the rename fails, otherwise the new path.
		return path;
	}

	/**
	 * Returns null if the directory cannot be created. Names have one-millisecond resolution, so
	 * clips started within one second keep apart, e.g. VID_20240101_120000_123.mp4.
	 */
	public File createVideoFile(String dirPath)
	{
		File dir = new File(dirPath);
		File file = null;

		if(dir.exists() || dir.mkdirs())
		{
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
			file  = new File(dir, "VID_" + timeStamp + ".mp4");
			Log2.debug(TAG, "filename: " + file.getAbsolutePath());
		}
		else
		{
			Log2.debug(TAG, "failed to create directory");
		}

		return file;
	}

	public boolean pruneSessionFiles(String sessionPath, int maxFileCount)
	{
		boolean status = true;
		File dir = new File(sessionPath);
		String[] files = dir.list();

		// An unreadable directory, or fewer files than the count to keep, counts as inconsistent.
		// The method then returns false without deleting anything.
		if(files == null || files.length < maxFileCount)
		{
			Log2.error(TAG, "Inconsistent session dir");
			status = false;
		}
		else
		{
			List<String> list = Arrays.asList(files);
			// Sorting the list sorts the backing array in place, and the timestamped names sort
			// oldest first. With five files and three to keep, indices 3 and 4, the two newest,
			// are deleted.
			Collections.sort(list);
			Log2.debug(TAG, "sessionDir: " + sessionPath +" numFiles: " + list.size() + " numFilesToKeep: " + maxFileCount);
			if(list.size() > maxFileCount)
			{
				for(int i = maxFileCount; i < list.size(); ++i)
				{
					File file = new File(dir, list.get(i));
					status = file.delete();
					Log2.debug(TAG, "Deleting " + file.getPath() +" status " + status);

					// Stops at the first failed delete, returning false and leaving any later
					// files in place.
					if(!status) break;
				}
			}
		}

		return status;
	}
}
