/*
 * Drives the splash screen under Robolectric and checks what a user sees and what gets started:
 * the logo and flags, the language spinner, the save that stores a choice and opens the game, the
 * countdown that a stored choice starts on the next launch, and the store and share links. Each
 * test launches through the manifest's launch intent and then idles the main looper so that posted
 * work runs. waitFor alternates real sleeps with looper idles because the countdown runs on its
 * own thread. Tests that need a stored choice call saveFirstChoice first, because only a stored
 * row makes the next launch count down.
 */
package free.langame_it.rivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.WindowOnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	/**
	 * The application that every launched activity shares; its shadow queues each intent started
	 * from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the splash as the launcher does, from the manifest's MAIN/LAUNCHER intent. */
	private ActivityController<SplashScreen> start() {
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher does not point at the splash, since every test
		// depends on it.
		assertEquals(SplashScreen.class.getName(), start.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// views and listeners exist before any check.
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, start).setup();
		idle();
		return controller;
	}

	private SplashScreen launch() {
		return start().get();
	}

	private static void idle() {
		// Runs every task that is due on the main looper; under Robolectric these only advance
		// when idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the countdown thread run, with the main looper, until done or 5 s have passed. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 50 ms make the 5 s limit; the loop ends without failing, so a timeout
		// shows up in the caller's assertions.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	private static String label(SplashScreen activity) {
		return ((TextView) activity.findViewById(R.id.save_text)).getText().toString();
	}

	private static int drawableRes(ImageView view) {
		// Compares resource ids, read from the shadow that records which resource the drawable was
		// created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private Intent nextStarted() {
		// Pops the oldest started intent, or returns null when none is left; each call consumes
		// one.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The label turns to the save text and stays there, and the game does not open. */
	private void assertCountdownStopped(SplashScreen activity) throws InterruptedException {
		waitFor(() -> label(activity).equals("Save"));
		// The extra wait lets a countdown that kept running show up in the label or in a started
		// activity.
		Thread.sleep(300);
		idle();
		assertEquals("Save", label(activity));
		assertNull(nextStarted());
	}

	/** Saves the preselected language, so that the next start counts down. */
	private void saveFirstChoice() {
		launch().findViewById(R.id.save).performClick();
		// Drains the game intent this save starts, so a later nextStarted sees only the test's own
		// intents.
		nextStarted();
	}

	private static void select(SplashScreen activity, String code) {
		Spinner spinner = activity.findViewById(R.id.spin_t);
		// Relies on grmap listing its codes in the same order as the spinner rows, so a code's
		// index is the row to select.
		spinner.setSelection(new ArrayList<>(activity.grmap.values()).indexOf(code));
		idle();
	}

	@Test
	public void splashShowsAnimatedLogoFlagAndButtons() {
		SplashScreen activity = launch();
		ImageView logo = activity.findViewById(R.id.splashView);
		assertTrue(((AnimationDrawable) logo.getDrawable()).isRunning());
		assertEquals(R.drawable.flag_it, drawableRes(activity.findViewById(R.id.image_l)));
		assertEquals(R.drawable.share, drawableRes(activity.findViewById(R.id.imageShare)));
		assertTrue(activity.findViewById(R.id.alt).isShown());
		assertEquals("Save", label(activity));
	}

	@Test
	public void spinnerListsOneSortedEntryPerWordsFileWithFlagRows() {
		SplashScreen activity = launch();
		Spinner spinner = activity.findViewById(R.id.spin_t);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
		// Entries are sorted with one per language; the trailing space is part of the expected
		// German name.
		assertEquals(Arrays.asList("ENGLISH United Kingdom", "GERMAN ", "SERBIAN (latin)"), names);

		// Position 1 is checked twice: as the closed spinner's plain text view and as the
		// drop-down row with its flag.
		TextView normal = (TextView) spinner.getAdapter().getView(1, null, spinner);
		assertEquals("GERMAN ", normal.getText().toString());
		android.view.View row = spinner.getAdapter().getDropDownView(1, null, spinner);
		assertEquals("GERMAN ", ((TextView) row.findViewById(R.id.lang)).getText().toString());
		assertEquals(R.drawable.flag_de, drawableRes(row.findViewById(R.id.icon)));
	}

	@Test
	public void choosingALanguageShowsItsFlag() {
		SplashScreen activity = launch();
		ImageView flag = activity.findViewById(R.id.image_n);
		assertEquals(R.drawable.flag_engb, drawableRes(flag));
		select(activity, "de");
		assertEquals(R.drawable.flag_de, drawableRes(flag));
	}

	@Test
	public void saveStoresTheChoiceAndTheNextStartCountsDownToTheGame() throws InterruptedException {
		SplashScreen first = launch();
		select(first, "de");
		first.findViewById(R.id.save).performClick();
		// One save both finishes the splash and starts the game.
		assertTrue(first.isFinishing());
		assertEquals(LangameActivity.class.getName(), nextStarted().getComponent().getClassName());

		SplashScreen second = launch();
		assertEquals("GERMAN ", ((Spinner) second.findViewById(R.id.spin_t)).getSelectedItem());
		List<String> labels = new ArrayList<>();
		// Records each distinct label seen while polling until the splash finishes, which captures
		// the countdown steps in order.
		waitFor(() -> {
			if (!labels.contains(label(second))) labels.add(label(second));
			return second.isFinishing();
		});
		// An exact match means the label counts 3, 2, 1 with no other text in between, and only
		// then does the game open.
		assertEquals(Arrays.asList("Change [3]", "Change [2]", "Change [1]"), labels);
		assertEquals(LangameActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aSecondSaveReplacesTheFirst() {
		saveFirstChoice();
		SplashScreen second = launch();
		// Touching first stops the countdown that the stored choice starts, so the game does not
		// open during the rest of the test.
		second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		select(second, "srme");
		second.findViewById(R.id.save).performClick();

		SplashScreen third = launch();
		assertEquals("SERBIAN (latin)", ((Spinner) third.findViewById(R.id.spin_t)).getSelectedItem());
		third.onBackPressed();
	}

	@Test
	public void withNothingStoredEnglishIsPreselectedAndNoCountdownRuns() throws InterruptedException {
		SplashScreen activity = launch();
		assertEquals("ENGLISH United Kingdom", ((Spinner) activity.findViewById(R.id.spin_t)).getSelectedItem());
		// Waits long enough for a countdown to change the label, then checks that it still shows
		// the save text.
		Thread.sleep(300);
		idle();
		assertEquals("Save", label(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "de")
	public void withNothingStoredTheDeviceLanguageIsPreselected() {
		SplashScreen activity = launch();
		Spinner spinner = activity.findViewById(R.id.spin_t);
		assertEquals("de", activity.grmap.get(spinner.getSelectedItem().toString()));
	}

	@Test
	public void firstTouchStopsTheCountdownAndIsConsumed() throws InterruptedException {
		saveFirstChoice();

		SplashScreen activity = launch();
		// A true result means the first touch is consumed and not passed on to the views.
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
		assertCountdownStopped(activity);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void altOpensTheStorePageOfTheInstaller() {
		SplashScreen activity = launch();
		PackageManager pm = app.getPackageManager();
		// Each installer package maps to its store page, and a null installer falls back to the
		// maker's web page.
		String[][] cases = {
				{"com.android.vending", "market://details?id=langame_it.rivex"},
				{"com.amazon.venezia", "http://www.amazon.com/gp/mas/dl/android?p=langame_it.rivex"},
				{"com.sec.android.app.samsungapps", "samsungapps://ProductDetail/langame_it.rivex"},
				{null, "http://www.appmaker.example"}};
		for (String[] c : cases) {
			// Changing the installer between clicks on the same activity shows that the installer
			// is read on each click.
			pm.setInstallerPackageName(app.getPackageName(), c[0]);
			activity.findViewById(R.id.alt).performClick();
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(c[1], view.getDataString());
		}
	}

	@Test
	public void shareOpensAChooserWithTheRecommendation() {
		SplashScreen activity = launch();
		activity.findViewById(R.id.imageShare).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Langame Italian", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the send intent, which carries the type and the text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I recommend Langame Italian from AppMaker\nhttp://appmaker.example",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backThroughTheDispatcherStopsTheCountdownAndCloses() throws InterruptedException {
		saveFirstChoice();
		// Turns on the application's back-callback flag, so back goes through the window's
		// OnBackInvokedDispatcher, which the test calls directly.
		ShadowApplication.setEnableOnBackInvokedCallback(true);

		SplashScreen activity = launch();
		WindowOnBackInvokedDispatcher dispatcher = (WindowOnBackInvokedDispatcher)
				activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
		// Invokes the top registered callback, as a system back gesture would.
		dispatcher.getTopCallback().onBackInvoked();
		assertTrue(activity.isFinishing());
		assertCountdownStopped(activity);
	}

	@Test
	public void dataCheckReadsEveryLanguageAndLogsNoError() {
		// Clears earlier logs so that only this launch's messages are checked.
		ShadowLog.clear();
		launch();
		boolean abcMissingForSerbian = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (!item.tag.startsWith("Verification")) continue;
			// Every message with a Verification tag must be below error level; the missing ABC
			// file for Serbian must still be logged at that lower level.
			assertTrue(item.msg, item.type < Log.ERROR);
			abcMissingForSerbian |= item.msg.endsWith("ABC file not found for SERBIAN (latin)");
		}
		assertTrue(abcMissingForSerbian);
	}

	@Test
	public void leavingTheSplashClosesTheStore() {
		ActivityController<SplashScreen> controller = start();
		// Keeps the handle opened while the activity runs, so its state can be checked after
		// destroy.
		SQLiteDatabase db = controller.get().model.getReadableDatabase();
		controller.pause().stop().destroy();
		assertFalse(db.isOpen());
	}
}
