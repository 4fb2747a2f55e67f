/*
 * A full-screen activity with no title bar that shows the rules (the layout shows ruleString)
 * with an agree and a decline button. Agreeing records it in Options and returns RESULT_OK;
 * declining or Back returns RESULT_CANCELED, on which MainActivity closes the app.
 */
package com.bradetia.mikumikuar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;

public class RulesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rules);

        Button btnAgree = (Button) findViewById(R.id.btnAgree);
        Button btnDecline = (Button) findViewById(R.id.btnDecline);

        btnAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Options.setRulesAgreed(true);
                Options.save();
                setResult(RESULT_OK);
                finish();
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
