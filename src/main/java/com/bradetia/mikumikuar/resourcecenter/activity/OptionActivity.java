/*
 * Lets the user set two resource-center options with radio groups: whether updates need Wi-Fi, and
 * whether page modification is on. onCreate first checks the buttons that match the current
 * ResourceCenterOptions values, then attaches listeners that write each new choice into
 * ResourceCenterOptions. Checking the buttons before the listeners are attached means the initial
 * setChecked calls do not write back. The choices are saved to storage only in onStop.
 */
package com.bradetia.mikumikuar.resourcecenter.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bradetia.mikumikuar.R;
import com.bradetia.mikumikuar.resourcecenter.options.ResourceCenterOptions;

public class OptionActivity extends Activity {
    private RadioGroup rdgUpdateResource;
    private RadioButton rdbUpdateResourceWifi;
    private RadioButton rdbUpdateResourceAlways;
    private RadioGroup rdgModifyPage;
    private RadioButton rdbModifyPageOn;
    private RadioButton rdbModifyPageOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option);
        // Must run after setContentView, or the view lookups find nothing.
        initUiComponents();
        // set update only with wifi
        if (ResourceCenterOptions.isUpdateOnlyWithWifi()) {
            rdbUpdateResourceWifi.setChecked(true);
        } else {
            rdbUpdateResourceAlways.setChecked(true);
        }
        rdgUpdateResource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Only the Wi-Fi button's id gives true; any other checked id, such as the always
                // button, gives false.
                ResourceCenterOptions.setUpdateOnlyWithWifi(checkedId == rdbUpdateResourceWifi.getId());
            }
        });

        // set modify page
        if (ResourceCenterOptions.isModifyPage()) {
            rdbModifyPageOn.setChecked(true);
        } else {
            rdbModifyPageOff.setChecked(true);
        }
        rdgModifyPage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Only the "on" button's id turns page modification on; any other checked id turns
                // it off.
                ResourceCenterOptions.setModifyPage(checkedId == rdbModifyPageOn.getId());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Until this save, changes live only in ResourceCenterOptions' static fields.
        ResourceCenterOptions.save();
    }

    private void initUiComponents() {
        rdgUpdateResource = (RadioGroup) findViewById(R.id.rdgResourceUpdate);
        rdbUpdateResourceAlways = (RadioButton) findViewById(R.id.rdbResourceUpdateAlways);
        rdbUpdateResourceWifi = (RadioButton) findViewById(R.id.rdbResourceUpdateWifi);
        rdgModifyPage = (RadioGroup) findViewById(R.id.rdgModifyPage);
        rdbModifyPageOn = (RadioButton) findViewById(R.id.rdbMoifyPageOn);
        rdbModifyPageOff = (RadioButton) findViewById(R.id.rdbModifyPageOff);
    }
}
