/*
 * Wraps one shared MediaPlayer behind static methods and a small state machine: open resets and
 * prepares a file and leaves it STOPPED, play starts from STOPPED or PAUSED, pause acts only from
 * PLAYING, and stop returns to STOPPED by reopening the last file. A completed flag, set by the
 * completion listener, makes play and pause no-ops until stop or setPos clears it.
 */
package com.bradetia.mikumikuar;

import android.media.MediaPlayer;

import com.bradetia.mikumikuar.utils.Log;

public class MusicPlayer {
 private static final String TAG = "MusicPlayer";
 private static MediaPlayer mp = new MediaPlayer();
 
 private static final int NOTREADY = 0, PLAYING = 1,PAUSED = 2, STOPPED = 3;
 
 private static boolean completed = false;
 private static int state = NOTREADY;
 /**
  * Volatile; the path that play, stop and the error listener reuse to reopen the player.
  */
 private static volatile String lastOpened = null;
 
 private MusicPlayer() {
  
 }

 public static void open(String path) {
  Log.i(TAG, "open music: " + path);
  lastOpened = path;
  mp.reset();
  completed = false;
  try {
   mp.setDataSource(path);
   mp.prepare();
   state = STOPPED;
   mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    
    @Override
    public void onCompletion(MediaPlayer mp) {
     Log.i(TAG, "onCompletion");
     completed = true;
    }
   });
   mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
     Log.e(TAG, "Media player error. what=" + what);
     // Reopening re-registers both listeners and returns to STOPPED; returning true tells
     // MediaPlayer the error was handled.
     if (lastOpened != null) {
      open(lastOpened);
     } else {
      mp.reset();
      state = NOTREADY;
     }
     return true;
    }
   });
  } catch (Exception e) {
   e.printStackTrace();
   // reset above left the player idle, so nothing can play until a file opens.
   state = NOTREADY;
   ErrorDisplayer.errorOccor(ErrorDisplayer.NO_MUSIC);
  }
  
 }
 
 public static void play() {
  Log.i(TAG, "play");
  
  if (completed) {
   return;
  }
  // A player left NOTREADY by a failed open or an error is reopened with the last path before it
  // is started.
  if (state == NOTREADY && lastOpened != null) {
   open(lastOpened);
  }
  if (state == PAUSED || state == STOPPED) {
   mp.start();
   state = PLAYING;
  }
 }
 public static void pause() {
  Log.i(TAG, "pause");
  if (completed) {
   return;
  }
  if (state == PLAYING) {
   mp.pause();
   state = PAUSED;
  }
 }
 public static void stop() {
  Log.i(TAG, "stop");
  if (state == PLAYING || state == PAUSED) {
   
   completed = false;
   if (lastOpened != null) {
    // Reopening rather than seeking back restarts the track from its beginning.
    open(lastOpened);
   } else {
    mp.reset();
    state = NOTREADY;
   }
   completed = false;
  }
 }
 public static int getPos() {
  if (state == PLAYING || state == PAUSED) {
   // After completion the position reports the full duration instead of the player's current
   // position.
   return completed ? mp.getDuration() : mp.getCurrentPosition();
  }
  return -1;
 }
 public static int getDuration() {
  if (state == PLAYING || state == PAUSED) {
   return mp.getDuration();
  }
  return -1;
 }
 
 public static void setPos(int msec) {
  Log.i(TAG, "setPos");
  if (state == PLAYING || state == PAUSED || state == STOPPED) {
   // After completion a seek past the end is ignored; otherwise the seek clears completion and
   // play restarts from the new position, while without completion only the position moves and the
   // state stays.
   if (!(completed && msec > mp.getDuration())) {
    mp.seekTo(msec);
    if (completed) {
     completed = false;
     state = STOPPED;
     play();
    }
   }
  }
  
 }
 
}
