/*
 * Stand-in for microlog4android's Logger, which no package registry serves here. It keeps only
 * the members the app calls: each call writes one line to the file that PropertyConfigurator set,
 * or to android.util.Log when none is set.
 */
package com.google.code.microlog4android;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Logger {
  private static final String TAG = "microlog";
  private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};

  private int level = 0;
  private File file;

  public synchronized void setLevel(String name) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(name)) {
        level = i;
      }
    }
  }

  public synchronized void setFile(File file) {
    this.file = file;
  }

  public void info(Object message) {
    log(1, message);
  }

  public void warn(Object message) {
    log(2, message);
  }

  public void error(Object message) {
    log(3, message);
  }

  private synchronized void log(int messageLevel, Object message) {
    if (messageLevel < level) {
      return;
    }
    String line = LEVELS[messageLevel] + " " + message;
    if (file == null) {
      Log.println(Log.INFO + messageLevel - 1, TAG, line);
      return;
    }
    try (Writer writer = new FileWriter(file, true)) {
      writer.write(line + "\n");
    } catch (IOException e) {
      Log.w(TAG, "cannot write " + file, e);
    }
  }
}
