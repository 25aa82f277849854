/*
 * Robolectric tests that create MainActivity, open the main mouse view through the Container
 * singleton and check the popups and the crash handler the app installs. MessageAction popups
 * posted from any thread appear and hide only when the main looper runs, and a plain message
 * dismisses itself within three seconds. QuickAction builds one row per ActionItem, and a click
 * runs that item's listener. Creating the activity installs a CustomExceptionHandler that passes
 * each throwable on to the default handler that was set before it. The tests depend on the main
 * looper running queued work only when they call idle() or idleFor().
 */
package com.cymeren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeren.Container;
import com.cymeren.MainActivity;
import com.cymeren.R;
import com.cymeren.util.CustomExceptionHandler;
import com.cymeren.widget.popup.ActionItem;
import com.cymeren.widget.popup.MessageAction;
import com.cymeren.widget.popup.QuickAction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The widgets and small services that the main view rests on, driven through the Container that
 * MainActivity builds (behind the licence and trial checks: the activity is created, not resumed).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Set by startMainView; the tests reach the views through the Container instead.
	 */
	private MainActivity activity;

	/**
	 * Creates the activity, asks the view manager for the main mouse view and runs the posted
	 * work, so the returned content view is ready to anchor popups.
	 */
	private View startMainView() {
		activity = Robolectric.buildActivity(MainActivity.class).create().visible().get();
		Container.instance().getViewManager().showMainMouseView();
		idle();
		return Container.instance().getViewContainer().getMainMouseView().getContentView();
	}

	/**
	 * Runs every task already due on the main looper; delayed tasks wait for idleFor.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The most recent popup the application shadow has recorded; a different result from an
	 * earlier call means a new popup was shown.
	 */
	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Waits at most five seconds for r, so the assertions that follow see whatever r has posted to
	 * the main looper by then.
	 */
	private static void onOtherThread(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join(5000);
	}

	@Test
	public void messagesFromOtherThreadsShowOnTheUiThreadAndGoAway() throws Exception {
		final View view = startMainView();
		PopupWindow before = latestPopup();

		onOtherThread(new Runnable() {
			public void run() {
				MessageAction.showMessageActionWithProgress(view, "Connecting...");
			}
		});
		// Nothing was done on the calling thread.
		assertSame(before, latestPopup());
		// Only now does the posted work run, creating and showing the progress popup.
		idle();
		PopupWindow progress = latestPopup();
		assertNotSame(before, progress);
		assertTrue(progress.isShowing());
		assertEquals("Connecting...", ((TextView) progress.getContentView().findViewById(R.id.message)).getText().toString());

		onOtherThread(new Runnable() {
			public void run() {
				MessageAction.hideMessageActionWithProgress();
			}
		});
		// The hide request was posted too, so the popup stays up until the looper runs.
		assertTrue(progress.isShowing());
		idle();
		assertFalse(progress.isShowing());

		// A plain message goes away by itself.
		MessageAction.showMessageAction(view, "Connected!");
		idle();
		PopupWindow message = latestPopup();
		assertTrue(message.isShowing());
		assertEquals("Connected!", ((TextView) message.getContentView().findViewById(R.id.text)).getText().toString());
		// Moves the looper clock three seconds on and runs the delayed tasks that fall due, which
		// include the message's own dismissal.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(message.isShowing());
	}

	@Test
	public void quickActionHasOneButtonPerItemAndAClickRunsThatItemsListener() {
		View anchor = startMainView().findViewById(R.id.app_icon_tray);
		final QuickAction qa = new QuickAction(anchor);
		final List<String> events = new ArrayList<String>();
		// Each listener records its title and then dismisses, which fires the dismiss listener, so
		// a click on "Sleep" gives [Sleep, dismissed].
		for (final String title : new String[] { "Shut Down...", "Sleep" }) {
			ActionItem item = new ActionItem();
			item.setTitle(title);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					events.add(title);
					qa.dismissPopup();
				}
			});
			qa.addActionItem(item);
		}
		qa.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				events.add("dismissed");
			}
		});

		qa.show();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		// Rows sit in the order the items were added, so child 1 is "Sleep".
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		assertEquals("Sleep", ((TextView) tracks.getChildAt(1).findViewById(R.id.title)).getText().toString());

		tracks.getChildAt(1).performClick();
		// There is no idle() after the click, so the listener and the dismissal both ran
		// synchronously inside performClick.
		assertEquals("[Sleep, dismissed]", events.toString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void uncaughtExceptionsAreHandedOnToThePreviousDefaultHandler() {
		// The default handler is shared by the whole JVM, so it is saved here and restored in
		// finally for the tests that run later.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Object> handedOn = new ArrayList<Object>();
		final Thread testThread = Thread.currentThread();
		// Installed before the activity is created, so CustomExceptionHandler captures this one as
		// the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				// (threads left by earlier tests in this JVM may end meanwhile)
				if (thread == testThread) {
					// Only calls for the test thread are recorded, so the size check below is not
					// affected by other threads.
					handedOn.add(thread);
					handedOn.add(throwable);
				}
			}
		});
		try {
			// Creating the activity is enough to install the handler.
			Robolectric.buildActivity(MainActivity.class).create();
			Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(installed instanceof CustomExceptionHandler);

			RuntimeException failure = new RuntimeException("boom");
			// Called directly instead of throwing, so the test thread keeps running to the
			// assertions.
			installed.uncaughtException(Thread.currentThread(), failure);
			// Two entries mean it was handed on exactly once, with the same thread and the same
			// throwable.
			assertEquals(2, handedOn.size());
			assertSame(Thread.currentThread(), handedOn.get(0));
			assertSame(failure, handedOn.get(1));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
