package com.calnoza.android;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.calnoza.android.activity.RegistrationActivity;
import com.calnoza.android.activity.SplashActivity;
import com.calnoza.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutSavedUserTheAppOpensRegistration() throws Exception {
		Host.prepare(null);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity next = Host.next(splash, 2000);
		assertTrue(next instanceof RegistrationActivity);
		ListView countries = (ListView) next.findViewById(R.id.choose_country_code);
		assertTrue(countries.getAdapter().getCount() > 10);
		TextView code = (TextView) next.findViewById(R.id.country_code);
		assertTrue(code.getText().toString().matches("\\+\\d+"));
		assertTrue(splash.isFinishing());
	}
}
