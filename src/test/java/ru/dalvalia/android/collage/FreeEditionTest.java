/*
 * Tests the free edition's shared screens: news fetching and its dialog, the thanks prompt's
 * launch counting and its two "Yes" outcomes, and the buy screen. The news test runs a JDK
 * HttpServer on loopback that sends a PNG for paths ending in ".png" and a text body for all
 * others, and it counts requests to show that a second fetch on the same day makes no request.
 * thanksYes drives ThanksDialog from a chosen stored day and returns the Intent started by the
 * positive button, which the two thanks tests check for a share chooser or a store page.
 */
package ru.dalvalia.android.collage;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.NewsManager;
import ru.dalvalia.android.utils.market.ActivityBuy;
import ru.dalvalia.android.utils.market.ThanksDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parts the free edition's screens use, reached through their public calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeEditionTest {

	@Test
	public void newsIsFetchedOnceADayAndShownOnce() throws Exception {
		// An 8x8 green picture, encoded as PNG, served as the news image.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The body starts with a byte-order mark and uses CRLF line ends; the title, message,
		// positive label and its URL asserted below are its second, third, fourth and sixth lines.
		byte[] text = ("\uFEFF7\r\nNew templates\r\nTen new layouts are out.\r\nOpen\r\nLater\r\nhttps://example.org/open\r\n"
				+ "https://example.org/later\r\n").getBytes("UTF-8");
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// Any path not ending in ".png" gets the text body.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : text;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			android.content.Context ctx = RuntimeEnvironment.getApplication();
			NewsManager.checkAndFetch(ctx, base + "/news.txt", base + "/news.png");
			AppFlow.waitUntil(() -> NewsManager.hasNewNews(ctx));
			// Two hits: one for the text and one for the picture.
			assertEquals(2, hits.get());
			NewsManager.checkAndFetch(ctx, base + "/news.txt", base + "/news.png");
			// The pause gives a background fetch time to reach the server, so the unchanged count
			// shows the second call sent no request.
			Thread.sleep(200);
			assertEquals(2, hits.get());

			ActivityMain main = AppFlow.startMain();
			AlertDialog news = (AlertDialog) NewsManager.buildNewsDialog(main);
			news.show();
			assertEquals("Ten new layouts are out.", ((TextView) news.findViewById(R.id.textNews)).getText().toString());
			assertEquals("New templates", shadowOf(news).getTitle().toString());
			assertNotNull(((ImageView) news.findViewById(R.id.imageNews)).getDrawable());
			assertEquals("Open", news.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			// Building and showing the dialog has already cleared the new-news flag.
			assertFalse(NewsManager.hasNewNews(ctx));
			news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the work the click posted before the started activity is inspected.
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			assertEquals("https://example.org/open", shadowOf(main).getNextStartedActivity().getDataString());
			assertTrue(main.isFinishing());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Launches counted with the day the app keeps from its first counted launch; the prompt is due
	 * on the fourth, and its "Yes" ends it for good. Returns what "Yes" started.
	 */
	private static Intent thanksYes(int storedDay) {
		ActivityMain main = AppFlow.startMain();
		// Seeds the stored day; the two tests show an even day leads to sharing and an odd day to
		// a store rating.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("thanks_day", storedDay).commit();
		// The first three counted launches are not yet due.
		for (int run = 1; run <= 3; run++) {
			ThanksDialog.updateCounter(main);
			assertFalse(ThanksDialog.showIfDue(main));
		}
		ThanksDialog.updateCounter(main);
		assertTrue(ThanksDialog.showIfDue(main));
		// A second check on the same launch returns false, so the prompt shows once.
		assertFalse(ThanksDialog.showIfDue(main));
		// The prompt is the activity's managed dialog with id 44.
		AlertDialog prompt = (AlertDialog) shadowOf(main).getDialogById(44);
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dont_show_thanks", false));
		// After "Yes", even a further counted launch never brings the prompt back.
		ThanksDialog.updateCounter(main);
		assertFalse(ThanksDialog.showIfDue(main));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void thanksPromptIsDueFromTheFourthLaunchAndSharesTheAppOnAnEvenDay() {
		Intent chooser = thanksYes(18);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void thanksPromptAsksForARatingOnAnOddDay() {
		Intent store = thanksYes(19);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://details?id="));
	}

	@Test
	public void buyScreenOpensTheStorePage() {
		// setup() drives the activity through its lifecycle up to resumed.
		ActivityBuy buy = Robolectric.buildActivity(ActivityBuy.class).setup().get();
		buy.findViewById(R.id.buttonBuy).performClick();
		Intent store = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("details?id="));
		// The buy button both opens the store page and finishes the screen.
		assertTrue(buy.isFinishing());
	}
}
