/*
 * A full-screen activity with no title bar that pages through help text and pictures. onCreate
 * loads every help string once into helpTexts, wires up the previous and next buttons, and opens
 * at the page given by the intent's "page" extra. showCurrentPage is the only place that redraws
 * the page. It splits the page text into a title and a body, shows or hides the matching picture,
 * and then refreshes which buttons are enabled. iPage is the shared cursor: the click handlers
 * move it, and every path keeps it within 0..helpTexts.length-1.
 */
package com.bradetia.mikumikuar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetia.mikumikuar.Options;
import com.bradetia.mikumikuar.R;

public class HelpActivity extends Activity {
    private Button btnPrevPage;
    private Button btnNextPage;
    private TextView txtHelp;
    private TextView txtHelpTitle;
    private ImageView imgHelp;

    private String[] helpTexts;
    private String aboutText2;

    private int iPage = 0;

    /**
     * Page texts in display order; the first line of each string becomes the page title.
     */
    private final int[] helpStringIds = {
        R.string.helpString0, R.string.helpString1, R.string.helpString2, 
        R.string.helpString3, R.string.helpString4, R.string.helpString5, 
        R.string.ruleString,
    };

    /**
     * Parallel to helpStringIds, with one entry per page; 0 means the page has no picture and the
     * image view is hidden.
     */
    private final int[] helpImages = {
        R.drawable.help_image_0, R.drawable.help_image_1, R.drawable.help_image_2,
        R.drawable.help_image_3, 0, R.drawable.ic_launcher, 0,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help);

        helpTexts = new String[helpStringIds.length];
        for (int i = 0; i < helpStringIds.length; i++) {
            helpTexts[i] = getString(helpStringIds[i]);
        }
        aboutText2 = getString(R.string.helpString5_2);

        setTitle("帮助");

        btnPrevPage = (Button) findViewById(R.id.btnPrevPage);
        btnNextPage = (Button) findViewById(R.id.btnNextPage);
        txtHelp = (TextView) findViewById(R.id.txtHelp);
        txtHelpTitle = (TextView) findViewById(R.id.txtHelpTitle);
        imgHelp = (ImageView) findViewById(R.id.imgHelp);

        btnPrevPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (iPage > 0) {
                    iPage--;
                    showCurrentPage();
                }
            }
        });

        btnNextPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (iPage < helpTexts.length - 1) {
                    iPage++;
                    showCurrentPage();
                }
            }
        });

        // Out-of-range extras fall back to the first page; for example, page 9 with 7 texts opens
        // page 0.
        iPage = getIntent().getIntExtra("page", 0);
        if (iPage < 0 || iPage >= helpTexts.length) {
            iPage = 0;
        }

        showCurrentPage();
    }

    private void showCurrentPage() {
        String helpText;
        // The second-to-last page (index 5 of 7) gets the version name and a second string
        // appended to it.
        if (iPage != helpTexts.length - 2) {
            helpText = helpTexts[iPage];
        } else {
            helpText = helpTexts[iPage] + Options.getVersionName() + aboutText2;
        }

        // Text before the first newline is the title and the rest is the body; with no newline,
        // the title is empty and the whole text is the body.
        int splitPos = helpText.indexOf('\n');
        if (splitPos < 0) {
            splitPos = 0;
            helpText = '\n' + helpText;
        }
        String title = helpText.substring(0, splitPos);
        String text = helpText.substring(splitPos + 1);

        txtHelpTitle.setText(title);
        txtHelp.setText(text);

        int imageId = helpImages[iPage];
        if (imageId != 0) {
            imgHelp.setImageResource(imageId);
            imgHelp.setVisibility(View.VISIBLE);
        } else {
            imgHelp.setVisibility(View.GONE);
        }

        updateButtonEnable();
    }

    /**
     * Disables previous on page 0 and next on the last page, matching the guards in the click
     * handlers.
     */
    private void updateButtonEnable() {
        boolean prevEnable = true;
        boolean nextEnable = true;

        if (iPage == 0) {
            prevEnable = false;
        }

        if (iPage == helpTexts.length - 1) {
            nextEnable = false;
        }

        btnPrevPage.setEnabled(prevEnable);
        btnNextPage.setEnabled(nextEnable);
    }
}
