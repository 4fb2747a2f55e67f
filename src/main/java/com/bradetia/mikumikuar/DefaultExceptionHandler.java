/*
 * Handles an uncaught exception by writing the exception's stack frames to
 * MikuMikuAR/exception.log under the storage root, waiting half a second, then ending the process
 * with status -1.
 */
package com.bradetia.mikumikuar;

import android.content.Context;

import com.google.common.io.Files;
import com.bradetia.mikumikuar.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler{
  private static final String TAG = "DefaultExceptionHandler";
  private Context act = null;
  public DefaultExceptionHandler(Context act){
   this.act = act;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
   saveCrashReport(ex);
   try {
    // Gives the file write and log output time to finish before System.exit; an interrupt only
    // cuts the wait short.
    Thread.sleep(500);
   } catch (InterruptedException e) {
   }
   handleException();
  }

  
  private void saveCrashReport(Throwable ex) {
      String sdPath = Options.getStorageRootPath();

    if (sdPath != null) {
      // FileWriter without append replaces any earlier log, so the file keeps just the latest
      // crash; the exception message goes only to the log, while each frame goes to both.
      File file = new File(
        sdPath + "/MikuMikuAR/exception.log");
      
      BufferedWriter writer = null;
      try {
        Files.createParentDirs(file);
        writer = new BufferedWriter(
          new FileWriter(file));
        Log.e(TAG, ex.getMessage());
        StackTraceElement[] fullStack=ex.getStackTrace();
        for(StackTraceElement elem:fullStack){
          Log.e(TAG, elem.toString());
          writer.write(elem.toString());
          writer.newLine();
        }
        
      } catch (IOException e) {
       e.printStackTrace();
      }finally{
       if(writer!=null){
        try {
         writer.close();
        } catch (IOException e) {
         e.printStackTrace();
        }
       }
      }
    }
   
  }

  private void handleException() {
   System.exit(-1);
  }
	
  
}
