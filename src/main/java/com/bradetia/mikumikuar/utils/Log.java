/*
 * Mirrors android.util.Log's i, w and e. Each tagged message goes to logcat, to the
 * microlog4android logger as "[tag] msg", or nowhere, as chosen by the constant LOG_MODE. With
 * LOG_MODE set to NO_LOG, every call does nothing and returns 0. Only NORMAL_LOG returns
 * android.util.Log's result. The methods are synchronized on the class, so calls from several
 * threads run one at a time.
 */
package com.bradetia.mikumikuar.utils;

import android.os.Environment;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.File;

public class Log {
	//LOG方式
	private static final int NO_LOG = 0;
	private static final int NORMAL_LOG = 1;
	private static final int SD_FILE_LOG = 2;
	//设置日志的模式
  private static final int LOG_MODE = NO_LOG;

	/**
	 * Created in the static initializer whatever LOG_MODE is.
	 */
	private static final Logger logger;
	static {
			logger = LoggerFactory.getLogger();
	}

	public synchronized static int i(String tag, String msg) {
		int ret = 0;

		switch (LOG_MODE) {
		case NORMAL_LOG:
			ret = android.util.Log.i(tag, msg);
			break;
		case NO_LOG:
		  break;
		case SD_FILE_LOG:
      logger.info('[' + tag + "] " + msg);
      break;
		}

		return ret;
	}

	public synchronized static int w(String tag, String msg) {
		int ret = 0;

		switch (LOG_MODE) {
		case NO_LOG:
			break;
		case NORMAL_LOG:
      ret = android.util.Log.w(tag, msg);
      break;
		case SD_FILE_LOG:
		  logger.warn('[' + tag + "] " + msg);
      break;
		}

		return ret;
	}

	public synchronized static int e(String tag, String msg) {
		int ret = 0;

		switch (LOG_MODE) {
		case NO_LOG:
			break;
		case NORMAL_LOG:
      ret = android.util.Log.e(tag, msg);
			break;
		case SD_FILE_LOG:
		  logger.error('[' + tag + "] " + msg);
      break;
		}

		return ret;
	}

	/**
	 * Deletes MikuMikuARLog.txt at the external storage root, and only when that storage is
	 * mounted. A missing file is ignored, since File.delete just returns false.
	 */
	public synchronized static void deleteLogFile() {
	  if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    //取得SD卡根目錄
	    File sdRoot = Environment.getExternalStorageDirectory();
	    String sdPath = sdRoot.getPath();
	    final File logFilePath = new File(sdPath + "/MikuMikuARLog.txt");
	    logFilePath.delete();
	  }
	}
}
