/*
 * A worker thread takes camera frames from a producer thread and passes them to the subclass's
 * procFrame, rotating four equally sized arrays so no frame data is copied. captureFrame hands
 * over a filled array and returns the next one to fill. run swaps the pending array in, processes
 * it, then moves it into the display slot. stateLock guards the array references and the toProc
 * flag, while the thread's own monitor is used only for wait and notify; after sendStopSignal the
 * loop returns at the end of its current pass.
 */
package com.bradetia.mikumikuar.camera;

import android.os.Process;

import com.bradetia.mikumikuar.utils.Log;
import com.bradetia.mikumikuar.utils.SynchronizedBoolean;

/**
 * 输出将保存在一个byte[]中，如果子线程不处于忙状态，那么会立即处理主线程所传输的一帧。如果忙，会丢弃这一帧。输入输出使用
 * 同一个byte buffer。
 */
public abstract class CamProcThreadWithBuffer extends Thread{
    private byte[] procingBuf;
    private byte[] toProcBuf;
    private byte[] capturingBuf;//捕获的数据
    private byte[] displayBuf;//display的数据
    /**
     * The first frame taken is not passed to procFrame, though it still rotates through the
     * display slot.
     */
    private boolean firstProc=true;
    private boolean toProc=false;
    /**
     * Zero-length array used only as a lock object.
     */
    private byte[] stateLock=new byte[0];
    private SynchronizedBoolean keepRun=new SynchronizedBoolean(true);
    private final int bufSize;
    private final String TAG="CamProcThreadWithBuffer";

    public CamProcThreadWithBuffer(int bufSize){
        this.bufSize=bufSize;
        // Requests garbage collection before and after allocating four arrays of bufSize bytes
        // each.
        System.gc();
        Log.i(TAG,"CamProcThreadWithBuffer constructor, bufSize = "+bufSize);
        try{
            procingBuf=new byte[bufSize];
            toProcBuf=new byte[bufSize];
            capturingBuf =new byte[bufSize];
            displayBuf=new byte[bufSize];

        }finally {
            System.gc();
        }
    }
    public int getBufSize(){
        return bufSize;
    }
    /**
     * Gives the producer its first array to fill; after that the producer should fill the array
     * returned by captureFrame.
     */
    public byte[] getCapturingBuf(){
        Log.i(TAG,"try getCapturingBuf synchronized (stateLock)");
        synchronized (stateLock){
            Log.i(TAG,"getCapturingBuf synchronized (stateLock)");
            return capturingBuf;
        }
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
                            // Waiting on this rather than stateLock lets captureFrame take
                            // stateLock while the worker sleeps. Every loop pass rechecks toProc
                            // and keepRun, so a wakeup with nothing to do just waits again.
                            // Rechecked under this monitor, so a frame or stop signal sent after
                            // shouldWait was computed is not missed.
                            synchronized (stateLock){
                                shouldWait=!toProc&&keepRun.get();
                            }
                            if(shouldWait)
                                wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
            byte[] temp;
            Log.i(TAG,"try run synchronized (stateLock) 2");
            synchronized (stateLock){
                Log.i(TAG,"run synchronized (stateLock) 2");
                // Example with procing A, toProc B, capturing C, display D: captureFrame(C) leaves
                // toProc C and capturing B. This swap then gives procing C and toProc A, and the
                // swap after procFrame gives display C and procing D.
                temp=toProcBuf;toProcBuf=procingBuf;procingBuf=temp;toProc=false;
            }
            if(!firstProc){
                procFrame(procingBuf);
            }
            else
                firstProc=false;
            Log.i(TAG,"try run synchronized (stateLock) 3");
            synchronized (stateLock){
                Log.i(TAG,"run synchronized (stateLock) 3");
                temp=displayBuf;displayBuf=procingBuf;procingBuf=temp;
            }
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
    public byte[] captureFrame(byte[] data){
        Log.i(TAG,"captureFrame");
        synchronized (stateLock){
            Log.i(TAG,"captureFrame synchronized (stateLock)");
            // data is expected to be the array last returned; a different array is only logged and
            // is still adopted into the rotation.
            if(capturingBuf !=data){
                Log.w(TAG,"capturingBuf!=data");
            }
            // If toProc is already true, the unprocessed frame is dropped: its array goes back to
            // the producer as the next capture buffer and data takes its place.
            capturingBuf =toProcBuf;toProcBuf=data;
            if(toProc)
                Log.i("FrameLostTest","Lost frame");
            toProc=true;
        }
        Log.i(TAG,"try captureFrame synchronized (this)");
        // Notifies under the same monitor the worker holds while rechecking toProc before wait, so
        // the wakeup cannot fall between the check and the wait.
        synchronized (this) {
            Log.i(TAG,"captureFrame synchronized (this)");
            notifyAll();
        }
        return capturingBuf;
    }
    public abstract void procFrame(byte[] input);
}
