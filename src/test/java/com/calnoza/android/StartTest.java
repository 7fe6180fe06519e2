/*
 * Robolectric tests of where the splash screen leads. With no saved user it opens registration and
 * finishes itself. With a user signed in through Host it opens TabActivity on the drawing page,
 * with the You page already built.
 */
package com.calnoza.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnoza.android.activity.RegistrationActivity;
import com.calnoza.android.activity.SplashActivity;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.fragment.YouFragment;
import com.calnoza.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutSavedUserTheAppOpensRegistration() throws Exception {
		Host.prepare(null);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity next = Host.next(splash, 2000);
		assertTrue(next instanceof RegistrationActivity);
		ListView countries = (ListView) next.findViewById(R.id.choose_country_code);
		// More than 10 rows shows the country list is filled, and the code field must hold a plus
		// sign followed by digits.
		assertTrue(countries.getAdapter().getCount() > 10);
		TextView code = (TextView) next.findViewById(R.id.country_code);
		assertTrue(code.getText().toString().matches("\\+\\d+"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withSavedUserTheAppOpensTheDrawingPageWithTheYouPageBuilt() throws Exception {
		Host.prepare(null);
		Host.signIn(Host.signUp("+15550100", "Me"), "+15550100");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TabActivity tab = (TabActivity) Host.next(splash, 2000);
		// The result is not asserted; the checks below read the You page directly.
		Host.idleUntil(() -> tab.getAdapter().getYou() != null, 5000);
		assertEquals(SlidePagerAdapter.RIGHT_ITEM, tab.getViewPager().getCurrentItem());
		for (int id : new int[]{R.id.write_button, R.id.doodle_button, R.id.cutout_button}) {
			assertTrue(tab.findViewById(id).isShown());
		}
		ImageView slipButton = (ImageView) tab.findViewById(R.id.slip_button);
		// The slip button starts with the slip_button_off drawable, checked by the resource it was
		// created from.
		assertEquals(R.drawable.slip_button_off, shadowOf(slipButton.getDrawable()).getCreatedFromResId());
		// The You page's first child is the YouFragment that holds the conversation list.
		View you = tab.getAdapter().getYou().getChildAt(0);
		assertTrue(you instanceof YouFragment);
		assertTrue(you.findViewById(R.id.you_list) != null);
	}
}
