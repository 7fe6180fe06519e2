package com.calnoza.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.content.User;
import com.calnoza.android.util.preferences.UserPreferences;
import com.calnoza.stubs.server.StubServer;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone around the app under Robolectric (its host here), shared by the start and the
 * tests: it starts the server stand-in, holds the phone's contacts, gives the media player what it knows
 * of the app's sounds, and starts the activities the app asks for.
 */
public final class Host {

	/** The app's server requests of the current test or start, kept (see keepAnswers). */
	private static final List<Runnable> requests = Collections.synchronizedList(new ArrayList<Runnable>());
	private static ThreadPoolExecutor requestPool;

	private Host() {
	}

	/** Call before the app's first activity: the server, the contacts provider and the sounds. */
	public static void prepare(File contacts) throws IOException {
		StubServer.start();
		StubServer.reset();
		// A fresh phone: the app's preferences singleton outlives the application of an earlier test.
		UserPreferences.getInstance(RuntimeEnvironment.getApplication()).logout();
		CalnozaApplication.updateUser();
		if (contacts != null) {
			ContactsStubProvider.load(contacts);
		}
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Frames follow the clock, as on a phone: the app's endless animations then end each idle.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		keepAnswers();
	}

	/**
	 * android-async-http 1.4.4 holds a response handler only weakly once its request has run, until
	 * the main looper delivers the answer: a collection in between drops the answer, neither
	 * onSuccess nor onFailure is called (the library's issue 453, mended in its later versions). Here
	 * the main looper runs only while the start or a test idles it, which makes that near-certain, so
	 * the host runs the app's requests on a pool of its own that keeps them, and their handlers,
	 * until the next prepare.
	 */
	private static void keepAnswers() {
		requests.clear();
		if (requestPool == null) {
			requestPool = new ThreadPoolExecutor(10, 10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
				@Override
				protected <T> RunnableFuture<T> newTaskFor(Runnable request, T value) {
					requests.add(request);
					return super.newTaskFor(request, value);
				}
			};
		}
		try {
			Field client = RequestManager.class.getDeclaredField("client");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(null)).setThreadPool(requestPool);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Posts a JSON body to one of the server's endpoints, as the app does, and answers its JSON. */
	public static String post(String endpoint, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"https://service-host.example/slipqa105/Services/SlipService.svc/" + endpoint).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getResponseCode() < 300
				? connection.getInputStream() : connection.getErrorStream();
			 Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	/** Signs a new user up on the server, as ProfileRegistrationActivity does, and answers the id. */
	public static int signUp(String phone, String penName) throws IOException {
		String answer = post("SignUpWithPhone",
				"{\"PhoneNumber\":\"" + phone + "\",\"Username\":\"" + penName + "\",\"Email\":\"\"}");
		return JsonParser.parseString(answer).getAsJsonObject().get("UserID").getAsInt();
	}

	/** Saves the user as the phone's signed-in user, as RegistrationActivity does after the code. */
	public static void signIn(int id, String phone) {
		User user = new User(id);
		user.setPhoneNumber(phone);
		UserPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
		CalnozaApplication.updateUser();
	}

	/** Sends each "Endpoint {json}" line of a file to the server (blank and # lines skipped). */
	public static void seed(List<String> lines) throws IOException {
		for (String line : lines) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				int space = line.indexOf(' ');
				post(line.substring(0, space), line.substring(space + 1));
			}
		}
	}

	/** Lets time pass on the main looper until the condition holds (server answers come on other threads). */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** The next activity the app asked for from this one (or the application), started as the phone would. */
	public static Activity next(Activity current, long millis) throws Exception {
		final Intent[] found = new Intent[1];
		idleUntil(() -> {
			found[0] = shadowOf(current).getNextStartedActivity();
			if (found[0] == null) {
				found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			return found[0] != null;
		}, millis);
		if (found[0] == null) {
			return null;
		}
		Class<? extends Activity> type =
				Class.forName(found[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Measures and lays out the activity's window at the screen's size, as a phone's frame does. */
	public static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		return root;
	}

	/** Saves a PNG of the activity's screen. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = layout(activity);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
