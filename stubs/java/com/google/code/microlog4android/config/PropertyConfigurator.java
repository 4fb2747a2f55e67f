/*
 * Stand-in for microlog4android's PropertyConfigurator, which no package registry serves here.
 * configure() reads the asset microlog.properties, if present: microlog.level (DEBUG, INFO, WARN,
 * ERROR) and microlog.appender.FileAppender.File (a file name under external storage) set up the
 * shared Logger.
 */
package com.google.code.microlog4android.config;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyConfigurator {
  public static final String PROPERTY_FILE = "microlog.properties";

  private final Context context;

  private PropertyConfigurator(Context context) {
    this.context = context;
  }

  public static PropertyConfigurator getConfigurator(Context context) {
    return new PropertyConfigurator(context);
  }

  public void configure() {
    Properties properties = new Properties();
    try (InputStream in = context.getAssets().open(PROPERTY_FILE)) {
      properties.load(in);
    } catch (IOException e) {
      Log.w("microlog", PROPERTY_FILE + " not found", e);
      return;
    }
    Logger logger = LoggerFactory.getLogger();
    logger.setLevel(properties.getProperty("microlog.level", "DEBUG"));
    String fileName = properties.getProperty("microlog.appender.FileAppender.File");
    if (fileName != null) {
      logger.setFile(new File(Environment.getExternalStorageDirectory(), fileName));
    }
  }
}
