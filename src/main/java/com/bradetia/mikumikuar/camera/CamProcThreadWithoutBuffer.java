/*
 * A worker thread runs the subclass's procFrame on the latest frame array passed to captureFrame
 * and keeps no buffers of its own. captureFrame stores the caller's array reference under
 * stateLock and notifies the thread's monitor. run waits on that monitor while nothing is pending,
 * then takes the reference, clears it and processes it outside the lock. Frames that arrive while
 * the worker is busy replace one another, so only the newest one is processed.
 */
package com.bradetia.mikumikuar.camera;

import android.os.Process;

import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.SynchronizedBoolean;

/**
 * 输出将不保存，如果子线程不处于忙状态，那么会立即处理主线程所传输的一帧。如果忙，会丢弃这一帧。
 */
public abstract class CamProcThreadWithoutBuffer extends Thread{
    /**
     * procFrame receives the caller's own array rather than a copy, so it sees whatever the caller
     * writes there during processing.
     */
    private byte[] procingBuf=null;
    private byte[] toProcBuf=null;
    private boolean toProc=false;
    private byte[] stateLock=new byte[0];
    private SynchronizedBoolean keepRun=new SynchronizedBoolean(true);
    private final String TAG="CamProcThreadWithoutBuffer";
    public CamProcThreadWithoutBuffer(){

    }
    public void run(){
        // On Android, lower values mean higher priority, so the worker is scheduled ahead of
        // normal threads.
        Process.setThreadPriority(-19);
        while(true){
            Log.i(TAG,"try run synchronized (stateLock) 1");
            boolean shouldWait;
            synchronized (stateLock){
                Log.i(TAG,"run synchronized (stateLock) 1");
                shouldWait=!toProc&&keepRun.get();
            }
            // stateLock is released before waiting so captureFrame can hand over a frame
            if(shouldWait)
            {
                Log.i(TAG,"try run synchronized (this)");
                synchronized (this){
                    Log.i(TAG,"run synchronized (this)");
                    try {
                        // Rechecked under the monitor so a frame or stop signal sent after
                        // shouldWait was computed is not missed. captureFrame and sendStopSignal
                        // notify while holding the same monitor.
                        synchronized (stateLock){
                            shouldWait=!toProc&&keepRun.get();
                        }
                        if(shouldWait) {
                            Log.i(TAG,"start wait");
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            Log.i(TAG,"try run synchronized (stateLock) 2");
            synchronized (stateLock){
                Log.i(TAG,"run synchronized (stateLock) 2");
                // Clearing toProcBuf means a wakeup with no new frame yields null instead of the
                // same array again.
                procingBuf=toProcBuf;toProcBuf=null;toProc=false;
            }
            // A stop signal that woke the idle worker leaves no frame to process.
            if(procingBuf!=null)
                procFrame(procingBuf);
            // Checked only after a full pass, so a frame taken in the same pass is processed
            // before the thread ends.
            if(!keepRun.get())
                return;
        }
    }
    public void sendStopSignal(){
        keepRun.set(false);
        Log.i(TAG,"try sendStopSignal synchronized (this)");
        synchronized (this){
            Log.i(TAG,"sendStopSignal synchronized (this)");
            notifyAll();
        }
    }
    public void captureFrame(byte[] data){
        Log.i(TAG,"captureFrame");
        synchronized (stateLock){
            Log.i(TAG,"captureFrame synchronized (stateLock)");
            toProcBuf=data;
            // A pending frame the worker has not taken yet is overwritten here and only logged.
            if(toProc)
                Log.i("FrameLostTest","Lost frame");
            toProc=true;
        }
        Log.i(TAG,"try captureFrame synchronized (this)");
        synchronized (this) {
            Log.i(TAG,"captureFrame synchronized (this)");
            notifyAll();
        }
    }
    public abstract void procFrame(byte[] input);
}
