/*
 * Runs the app once from its launcher activity, with the server started in the class setup and
 * prepare and any seeding done before the first activity. Each activity started within 3 s then
 * replaces the current one until none follows, and 2 s more of idling settle the last screen
 * before its PNG.
 */
package com.calnoza.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.api.response.ConfirmationResponse;
import com.calnoza.stubs.server.StubServer;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;

/**
 * The start (README), not a test: runs the app in Robolectric, its host here, doing the phone's part and
 * no more. It starts the server stand-in, creates the launcher activity the manifest names, starts each
 * activity the app asks for, prints each one's name and saves a PNG of the last screen as target/start.png.
 * Run by surefire with -Dtest=Launcher. With -Dstart.user=PHONE it first gives the server the people and
 * slips of stubs/start.txt, through its endpoints as the app does, and saves that user as signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The server starts before the application, on the JDK's TLS, which Robolectric's Conscrypt provider,
// added with the application, would break: the start keeps the JDK's alone (the tests, Conscrypt's alone).
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	/** Runs before the application is created, so the app's first requests find the server up. */
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@Test
	public void start() throws Exception {
		Host.prepare(new File("stubs/contacts.csv"));
		Application app = RuntimeEnvironment.getApplication();
		String phone = System.getProperty("start.user", "");
		if (!phone.isEmpty()) {
			Host.seed(Files.readAllLines(new File("stubs/start.txt").toPath()));
			String answer = Host.post("SendSmsVerification", "{\"PhoneNumber\":\"" + phone + "\"}");
			Host.signIn(new Gson().fromJson(answer, ConfirmationResponse.class).getUserId(), phone);
			CalnozaApplication.updateUserProfile();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity current = Robolectric.buildActivity(type, launch).setup().get();
		System.out.println("Activity: " + current.getClass().getName());
		for (Activity next = Host.next(current, 3000); next != null; next = Host.next(current, 3000)) {
			current = next;
			System.out.println("Activity: " + current.getClass().getName());
		}
		Host.idleUntil(() -> false, 2000);
		Host.screenshot(current, new File("target/start.png"));
		System.out.println("Screen: target/start.png");
	}
}
