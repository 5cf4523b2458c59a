/*
 * Shows the fixed FAQ screen: onCreate only inflates the faq layout and keeps no state of its own.
 */
package com.nornelia.yr;

import android.app.Activity;
import android.os.Bundle;

/**
 * The FAQ screen of the main menu. The questions and answers are in layout faq.
 */
public class FaqActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
	}
}
