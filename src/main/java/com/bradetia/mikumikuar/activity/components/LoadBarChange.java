/*
 * Adapts ProcBarChange to MainActivity, forwarding show and change to the activity's messages for
 * showing the load bar and setting extract progress.
 */
package com.bradetia.mikumikuar.activity.components;

import com.bradetia.mikumikuar.activity.MainActivity;

public class LoadBarChange implements ProcBarChange {
    private MainActivity mActivity;

    public LoadBarChange(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void change(int val) {
        mActivity.sendMsgPbExtractSet(val);
    }

    @Override
    public void show() {
        mActivity.sendMsgShowLoadBar();
    }
}
