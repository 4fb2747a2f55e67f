/*
 * Loads a marker image file into an int array whose first two entries hold width and height and
 * whose remaining entries hold the bitmap's ARGB pixels row by row; it returns null when the file
 * is missing or cannot be decoded.
 */
package com.bradetia.mikumikuar;

import android.graphics.Bitmap;

import com.bradetia.mikumikuar.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageLoader {
  
  /**
   * 该函数负责“打开”识别图片,也就是——识别标志图
   * 参数是一个路径
   */
  public static int[] loadImage(String path) {
    File imageFile = new File(path);
    Bitmap bmp = null;
    int[] imgData = null;
    try {
      bmp = ImageUtils.safeDecodeImageFile(imageFile, -1, -1);
      if (bmp != null) {
        try {
          imgData = new int[bmp.getWidth() * bmp.getHeight() + 2];
        } catch (OutOfMemoryError e) {
          // If the array does not fit in memory, the bitmap is freed and decoded again at half
          // each side; e.g. 2000x1500 needs 3000002 ints, and the retry asks for 1000x750, about a
          // quarter of that.
          e.printStackTrace();
          int newWidth = bmp.getWidth() / 2;
          int newHeight = bmp.getHeight() / 2;
          bmp.recycle();
          System.gc();

          bmp = ImageUtils.safeDecodeImageFile(imageFile, newWidth, newHeight);
          if (bmp == null) {
            return null;
          }
          imgData = new int[bmp.getWidth() * bmp.getHeight() + 2];
        }
        bmp.getPixels(imgData, 2, bmp.getWidth(), 0, 0, bmp.getWidth(),
            bmp.getHeight());
        imgData[0] = bmp.getWidth();
        imgData[1] = bmp.getHeight();
        bmp.recycle();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    return imgData;
  }
}
