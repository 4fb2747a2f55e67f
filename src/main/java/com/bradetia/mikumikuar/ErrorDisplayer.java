/*
 * Maps error ids to messages shown as a toast through MainActivity; ids 0 to 5 index msgTexts in
 * order, so NO_MUSIC (4) selects the fifth entry.
 */
package com.bradetia.mikumikuar;

import com.bradetia.mikumikuar.activity.MainActivity;

public class ErrorDisplayer {
  
  public static final int NO_SDCARD = 0, NO_MARKER = 1, NO_MODEL = 2,
      NO_MOTION = 3, NO_MUSIC = 4, NO_CAMERA_FILE = 5;
      
  public static final int NORMAL = 6;

  private static final String[] msgTexts =
      { "存储器不存在",
        "打不开识别图片",
        "有模型未成功打开",
        "打不开动作文件",
        "打不开音乐文件",
        "镜头数据为空" };
       
        

  public static void errorOccor(int errId) {
    MainActivity.sendMsgShowToast(msgTexts[errId]);
  }

  private ErrorDisplayer() {}
}
