/*
 * Shows the more-resources screen without a title bar, makes five text views respond to links in
 * their text, and opens the help screen when the how-to-use text is tapped.
 */
package com.bradetia.mikumikuar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.bradetia.mikumikuar.R;

import java.util.List;

public class MoreResourceActiviry extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_resource);
        
		// Without LinkMovementMethod, links inside these views would be shown but would not react
		// to taps.
		List<Integer> linksToEnableList = Lists.newArrayList(
				R.id.txtTiebaMikuMikuAR,
				R.id.txtTiebaMikuMikuDance,
				R.id.txtMoe5,
				R.id.txtBowlroll,
				R.id.txtDeviantArt);
		enableAllLinks(linksToEnableList);

		// Tapping opens HelpActivity with the page extra set to 2.
		final TextView txtHowToUse = (TextView) findViewById(R.id.txtHowToUse);
		txtHowToUse.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent helpIntent = new Intent(MoreResourceActiviry.this,
						HelpActivity.class);
				helpIntent.putExtra("page", 2);
				startActivity(helpIntent);
			}
		});

	}

	private void enableAllLinks(Iterable<Integer> ids) {
		for (int id : ids) {
			final TextView textView = (TextView) findViewById(id);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
