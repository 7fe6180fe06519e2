/*
 * Robolectric tests of composing a note on the drawing page of TabActivity. Each test first calls
 * start(), which signs a user in through Host, builds the activity and waits for its drawing page.
 * The test then drives the page with clicks, synthetic strokes and text put into the focused
 * editor. It polls with Host.idleUntil until the asynchronous UI settles. The tests cover text
 * split into words and dragged, doodles, cut-outs from server images, button pulsing and its
 * cleanup, cut-out paging after a failure, and reset.
 */
package com.calnoza.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.objects.ImageUrlResponse;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.view.CalnozaView;
import com.calnoza.android.view.cutout.CutoutView;
import com.calnoza.android.view.doodle.DrawDoodleView;
import com.calnoza.android.view.doodle.EditDoodleView;
import com.calnoza.android.view.drawing.CalnozaTextView;
import com.calnoza.android.view.drawing.RectPath;
import com.calnoza.android.view.drawing.ResizableBitmapView;
import com.calnoza.stubs.Host;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	/**
	 * Set by start(), which every test calls first.
	 */
	private ActivityController<TabActivity> controller;
	private TabActivity tab;
	private DrawMainView draw;
	private CalnozaView note;

	/** A signed-in user on the drawing page with an empty note; the window shrinks while the keyboard shows. */
	private void start() throws Exception {
		// signUp returns the new user's id, which signIn pairs with the same number.
		Host.prepare(null);
		Host.signIn(Host.signUp("+15550100", "Ann"), "+15550100");
		tab = (controller = Robolectric.buildActivity(TabActivity.class).setup()).get();
		// The pager creates the drawing page asynchronously, so this polls for up to 5000 ms
		// before reading it.
		Host.idleUntil(() -> tab.getPagerAdapter().getDrawMainView() != null, 5000);
		draw = tab.getPagerAdapter().getDrawMainView();
		note = (CalnozaView) draw.findViewById(R.id.calnoza_view);
		View content = tab.findViewById(android.R.id.content);
		// Whenever the soft input is shown, this pads the bottom of the content by 200 pixels, so
		// the layout sees a smaller window.
		shadowOf((InputMethodManager) tab.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setSoftInputVisibilityHandler(shown -> content.setPadding(0, 0, 0, shown ? 200 : 0));
	}

	private void click(int id) {
		draw.findViewById(id).performClick();
	}

	/** One finger: down at the first point, up at the last. */
	private static void stroke(View view, float[]... points) {
		// Event times step 10 ms apart from one down time. Two points give only DOWN and UP, and
		// one point gives only DOWN. Coordinates are relative to the view, and dispatchTouchEvent
		// lets parents intercept.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, points[i][0], points[i][1], 0));
		}
	}

	/**
	 * Only direct children, in child order, so the result follows the order the note holds them
	 * in.
	 */
	private List<View> onNote(Class<?> type) {
		List<View> found = new ArrayList<View>();
		for (int i = 0; i < note.getChildCount(); i++)
			if (type.isInstance(note.getChildAt(i)))
				found.add(note.getChildAt(i));
		return found;
	}

	/**
	 * Which drawable resource the slip button shows, read through the Robolectric shadow of its
	 * drawable.
	 */
	private int slipButton() {
		return shadowOf(((ImageView) draw.findViewById(R.id.slip_button)).getDrawable()).getCreatedFromResId();
	}

	private void write(String text) throws Exception {
		click(R.id.write_button);
		// Waits for writing mode; the cast then needs the focus to be on an EditText.
		assertTrue(Host.idleUntil(() -> draw.findViewById(R.id.finish_writing).isShown(), 3000));
		((EditText) tab.getWindow().getDecorView().findFocus()).setText(text);
	}

	@Test
	public void textBecomesWordsOnTheNoteAndTurnsTheSlipButtonOn() throws Exception {
		// The finished row " hello world" has two words, so it is split into two views.
		start();
		assertEquals(R.drawable.slip_button_off, slipButton());
		write(" hello world");
		click(R.id.finish_writing);
		assertTrue(Host.idleUntil(() -> onNote(CalnozaTextView.class).size() == 2, 3000));
		List<String> words = new ArrayList<String>();
		for (View word : onNote(CalnozaTextView.class))
			words.add(((CalnozaTextView) word).getText().toString());
		// The master keeps the leading space; the second word has none.
		assertEquals(Arrays.asList(" hello", "world"), words);
		assertTrue(draw.findViewById(R.id.slip_button).isShown());
		assertEquals(R.drawable.slip_button_on, slipButton());
		// A word is dragged on its own and stays selected.
		View world = onNote(CalnozaTextView.class).get(1);
		int left = world.getLeft(), top = world.getTop();
		// Down at 2,10 inside the word, then moves to 22,30 and 32,42. The last point repeats so
		// that UP lands where the last move did, and the drag totals 30 across and 32 down.
		stroke(note, new float[] {left + 2, top + 10}, new float[] {left + 22, top + 30},
				new float[] {left + 32, top + 42}, new float[] {left + 32, top + 42});
		Host.idleUntil(() -> world.getTop() != top, 2000);
		assertEquals(left + 30, world.getLeft());
		assertEquals(top + 32, world.getTop());
		// The trash being shown is how the test sees that the word stays selected.
		assertTrue(draw.findViewById(R.id.drawing_trash).isShown());
	}

	@Test
	public void twoRowsGiveTheSlipTheirWordsInReadingOrder() throws Exception {
		start();
		// The trailing newline ends the first row and moves the focus to a new row, which takes
		// the next setText.
		write(" Walking the dog\n");
		((EditText) tab.getWindow().getDecorView().findFocus()).setText(" under the sun");
		click(R.id.finish_writing);
		assertTrue(Host.idleUntil(() -> onNote(CalnozaTextView.class).size() == 6, 3000));
		assertEquals(" Walking the dog  under the sun", draw.getText());
	}

	@Test
	public void doodleLandsOnTheNoteInTheColoursPicked() throws Exception {
		start();
		click(R.id.doodle_button);
		WebView hint = (WebView) draw.findViewById(R.id.web_view);
		// Opening the doodle tool loads the animated hint from the app's assets.
		assertTrue(Host.idleUntil(() -> "file:///android_asset/doodle-gif.gif".equals(shadowOf(hint).getLastLoadedUrl()), 2000));
		DrawDoodleView pen = (DrawDoodleView) draw.findViewById(R.id.draw_view);
		click(R.id.red);
		// A red stroke of four points, then a black one of three; each stored path keeps the
		// colour picked when it was drawn.
		stroke(pen, new float[] {50, 50}, new float[] {70, 80}, new float[] {100, 120}, new float[] {130, 130});
		click(R.id.black);
		stroke(pen, new float[] {150, 50}, new float[] {160, 60}, new float[] {170, 80});
		List<Integer> colours = new ArrayList<Integer>();
		for (Pair<RectPath, Integer> path : pen.getPaths())
			colours.add(path.second);
		assertEquals(Arrays.asList(EditDoodleView.RED, EditDoodleView.BLACK), colours);
		click(R.id.btn_save);
		// Saving detaches the hint (its window token turns null) and puts one bitmap view on the
		// note.
		assertTrue(Host.idleUntil(() -> hint.getWindowToken() == null && onNote(ResizableBitmapView.class).size() == 1
				&& draw.findViewById(R.id.slip_button).isShown(), 3000));
		View doodle = onNote(ResizableBitmapView.class).get(0);
		assertTrue(doodle.isShown() && doodle.getWidth() > 0);
		assertEquals(R.drawable.slip_button_on, slipButton());
	}

	@Test
	public void cutOutOfAServerImageLandsOnTheNote() throws Exception {
		start();
		click(R.id.cutout_button);
		GridView grid = (GridView) draw.findViewById(R.id.cutout_grid);
		// More than the two fixed tiles means the first page of server images has arrived.
		assertTrue(Host.idleUntil(() -> grid.getChildCount() > 2, 5000));
		((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick(); // the search tile
		((EditText) draw.findViewById(R.id.search_edit_text)).setText("cat");
		assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1, 5000));
		String url = ((ImageUrlResponse) grid.getAdapter().getItem(0)).getBigImageUrl();
		// Asks the server for the same search directly, to check that the shown picture is one it
		// returned.
		assertTrue(Host.post("GetCutoutImages", "{\"RequesterID\":1,\"Query\":\"cat\",\"Index\":0,\"PageSize\":30}")
				.contains("\"" + url + "\""));
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		CutoutView picture = (CutoutView) ((ViewGroup) draw.findViewById(R.id.cutout_view)).getChildAt(0);
		float[][] path = new float[20][];
		// Twenty points on a circle of radius 80 around 150,150, one every 18 degrees, so the
		// shape spans 160 pixels.
		for (int k = 0; k < 20; k++)
			path[k] = new float[] {(float) (150 + 80 * Math.cos(k * Math.PI / 10)), (float) (150 + 80 * Math.sin(k * Math.PI / 10))};
		// Sent while the picture is still loading; it must be ignored without harm.
		stroke(picture, path); // before the picture has come: let go
		assertTrue(Host.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> "Big picture scaling".equals(l.msg)), 5000));
		// The phone shows the picture before the finger goes round it.
		View screen = tab.getWindow().getDecorView();
		// Draws the whole window once, so the picture goes through a draw pass before the second
		// stroke.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		stroke(picture, path);
		assertTrue(Host.idleUntil(() -> draw.findViewById(R.id.finish_cutout).isShown(), 2000));
		click(R.id.finish_cutout);
		assertTrue(Host.idleUntil(() -> grid.getWindowToken() == null && onNote(ResizableBitmapView.class).size() == 1, 3000));
		View piece = onNote(ResizableBitmapView.class).get(0);
		// The 160-pixel circle at two thirds: 160 * 2 / 3 = 106.67, which rounds to 107.
		assertEquals(Math.round(160 * 2 / 3f), piece.getWidth());
		assertEquals(R.drawable.slip_button_on, slipButton());
	}

	@Test
	public void bigButtonsPulseWithoutHoldingTheMainThreadAndTheClosedPageStopsItsLoops() throws Exception {
		start();
		View write = draw.findViewById(R.id.write_button), cut = draw.findViewById(R.id.cutout_button);
		assertTrue(Host.idleUntil(() -> write.getAnimation() != null, 5000));
		// Six seconds of the page's clock pulse the buttons in turn, 300 ms between one and the next.
		long wall = System.currentTimeMillis();
		// Idles 120 steps of 50 ms. The wall-clock bound below shows that running those tasks took
		// under 2 s of real time.
		for (int frame = 0; frame < 120; frame++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(System.currentTimeMillis() - wall < 2000);
		assertTrue(Host.idleUntil(() -> cut.getAnimation() != null, 5000));
		// Closed, the page leaves nothing waiting on the main thread.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// ZERO means no task is left scheduled on the main looper once the page is destroyed.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void cutoutPagesAreAskedAgainAfterAFailureStopAtTheEndAndASearchReplacesThem() throws Exception {
		start();
		// Counts the app's cutout page requests; the first one fails as with no network.
		AtomicInteger asked = new AtomicInteger();
		HttpRequestInterceptor offline = (request, context) -> {
			if (request.getRequestLine().getUri().endsWith("GetCutoutImages") && asked.incrementAndGet() == 1)
				throw new SocketTimeoutException("offline");
		};
		// A private static field of RequestManager, so it is read by reflection with a null
		// target.
		Field field = RequestManager.class.getDeclaredField("client");
		field.setAccessible(true);
		DefaultHttpClient client = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
		// Interceptors run before a request is sent, so throwing here fails the request as a
		// timeout would.
		client.addRequestInterceptor(offline);
		try {
			click(R.id.cutout_button);
			GridView grid = (GridView) draw.findViewById(R.id.cutout_grid);
			// After the failure, the grid holds only its two fixed tiles.
			assertTrue(Host.idleUntil(() -> asked.get() == 1 && grid.getChildCount() == 2, 5000));
			// A plain 500 ms wait; the condition never holds.
			Host.idleUntil(() -> false, 500);
			// Opening the search lays the grid out anew: its last cells ask for the page again.
			((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
			assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() == 8, 5000));
			EditText search = (EditText) draw.findViewById(R.id.search_edit_text);
			search.setText("cat");
			assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000));
			// The one cat is the end of the grid, and the server has no second page: the asking ends.
			Host.idleUntil(() -> false, 1000);
			// Read once the results have settled; it must not grow over the next 2000 ms.
			int pages = asked.get();
			Host.idleUntil(() -> false, 2000);
			assertEquals(pages, asked.get());
			search.setText("zebra");
			assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() == 0, 5000));
			// Left, the search gives back the first page, each picture once.
			draw.findViewById(R.id.cancel_search_cutout).performClick();
			Host.idleUntil(() -> false, 1000);
			Set<String> shown = new HashSet<String>();
			// Starts from index 2, past the two tiles; a repeated url makes add return false and
			// fails the test.
			for (int i = 2; i < grid.getAdapter().getCount(); i++)
				assertTrue(shown.add(((ImageUrlResponse) grid.getAdapter().getItem(i)).getSmallImageUrl()));
		} finally {
			// Removed in a finally, matched by the lambda's class, because the client is static
			// and outlives this test.
			client.removeRequestInterceptorByClass(offline.getClass());
		}
	}

	@Test
	public void resetEmptiesTheNote() throws Exception {
		start();
		write(" hello");
		tab.onBackPressed();
		assertTrue(Host.idleUntil(() -> draw.findViewById(R.id.reset_button).isShown(), 3000));
		// The one-word row stays on the note as a single view.
		assertEquals(1, onNote(CalnozaTextView.class).size());
		click(R.id.reset_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The yes label sits on the negative button, so its text is checked before pressing it.
		View yes = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(tab.getString(android.R.string.yes), ((android.widget.Button) yes).getText().toString());
		yes.performClick();
		// Confirming removes every child from the note and shows the write button again.
		assertTrue(Host.idleUntil(() -> note.getChildCount() == 0 && draw.findViewById(R.id.write_button).isShown(), 3000));
		assertEquals(R.drawable.slip_button_off, slipButton());
	}
}
