package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private HttpServer standIn;
	private Context context;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn(null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		standIn.stop(0);
	}

	private StartActivity launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@Test
	public void launcherShowsStoredPlacesAndCreditLine() throws Exception {
		TestSupport.storePlace(context, "Bergen");
		StartActivity a = launch();
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		String credit = ((TextView) a.findViewById(R.id.main_yr_link)).getText().toString();
		assertTrue(credit, credit.startsWith(context.getString(R.string.credit_text)));
	}
}
