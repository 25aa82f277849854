/*
 * Drives the main mouse view under Robolectric and checks which panels each control shows or
 * hides. Each test first resets the process-wide screen state in startUpScreenState. open then
 * builds and shows the activity, prepares the mouse view and runs the main looper, so posted
 * layout work is done before any visibility is read. The click and touch helpers also end by
 * running the looper, so every assertion sees the result of the action just before it. Visibility
 * is always read by layout id from the activity, so the tests depend on the ids and not on view
 * fields.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cymeren.controllers.MouseTouchDecoder;
import com.cymeren.views.MainMouseView;
import com.cymeren.views.MouseScreenState;
import com.cymeren.widget.LinearLayoutTouchEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The main mouse view and its panels, reached behind the licence and trial checks: the activity is
 * created (not resumed) and the view is shown through prepareMouseViewForDisplay, as the ad
 * screen's Quit does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

	/**
	 * Set by open. The helpers below read views from it, so open must run before any of them.
	 */
	private MainActivity activity;

	@Before
	public void startUpScreenState() {
		// MouseScreenState and MouseTouchDecoder are process-wide statics: start from the app's
		// start-up values in each test.
		MouseScreenState.setViewState(MouseScreenState.ViewState.KEYBOARD);
		MouseScreenState.setKeyboardState(MouseScreenState.KeyboardState.LETTER);
		MouseScreenState.setUtilityState(MouseScreenState.UtilityState.APPTRAY);
		MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.HALF);
		// Half screen and the decoder's vertical half-screen mode go together;
		// toggleControlsMenuSwitchesBetweenFullAndHalfScreen checks that both change at once.
		MouseTouchDecoder.enableHalfScreenVerticalMode();
	}

	/**
	 * With pro false, the property is set after the activity is created but before the view is
	 * prepared, so the prepared view is the free edition. With pro true, the property keeps
	 * whatever value creation left in it.
	 */
	private MainMouseView open(boolean pro) {
		activity = Robolectric.buildActivity(MainActivity.class).create().visible().get();
		if (!pro) {
			ApplicationProperties.getApplicationProperties().setProperty(ApplicationProperties.ISPRO_KEY, "false");
		}
		activity.prepareMouseViewForDisplay();
		idle();
		// The view is fetched from the container, and the first test checks that it is the same
		// object the view manager reports as current.
		return Container.instance().getViewContainer().getMainMouseView();
	}

	private void idle() {
		// Runs every task queued on the main looper, so posted UI changes land before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void touch(int id) {
		// These controls are driven by touch dispatch rather than performClick: a single
		// ACTION_DOWN at local (1, 1) with no UP is all that is sent.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
	}

	@Test
	public void mainViewOpensWithItsLayoutAndEachControlShowsItsPanel() {
		MainMouseView view = open(true);

		assertTrue(view.getContentView() instanceof LinearLayoutTouchEffect);
		assertSame(view, Container.instance().getViewManager().getCurrentView());
		// The content view must be the first child of the window's content frame, which means it
		// is really set on the activity.
		assertSame(view.getContentView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Start-up state: half screen, letter keyboard with the key buffer, utilities hidden.
		assertEquals(View.VISIBLE, visibility(R.id.keyboard_control));
		assertEquals(View.VISIBLE, visibility(R.id.alphaKeyboardView));
		assertEquals(View.VISIBLE, visibility(R.id.keyboard_buffer_textview));
		assertEquals(View.GONE, visibility(R.id.main_control));

		// The number pad hides the whole buffer layout. The function keys then bring the buffer
		// back and flag it as on screen in the container.
		click(R.id.button_number);
		assertEquals(View.VISIBLE, visibility(R.id.numKeypadView));
		assertEquals(View.GONE, visibility(R.id.alphaKeyboardView));
		assertEquals(View.GONE, visibility(R.id.keyboard_buffer_textview_layout));

		click(R.id.button_f);
		assertEquals(View.VISIBLE, visibility(R.id.functionKeyboardView));
		assertEquals(View.GONE, visibility(R.id.numKeypadView));
		assertEquals(View.VISIBLE, visibility(R.id.keyboard_buffer_textview));
		assertTrue(Container.instance().isKeyboardBufferTVOnScreen);

		click(R.id.button_letter);
		assertEquals(View.VISIBLE, visibility(R.id.alphaKeyboardView));
		assertEquals(View.GONE, visibility(R.id.functionKeyboardView));

		// Hiding the keyboard opens the utilities on the last chosen panel, the app tray.
		click(R.id.button_hide_keyboard);
		assertEquals(View.GONE, visibility(R.id.keyboard_control));
		assertEquals(View.VISIBLE, visibility(R.id.main_control));
		assertEquals(View.VISIBLE, visibility(R.id.app_icon_tray));

		// The music control replaces the app tray's scroll area with the media panel.
		touch(R.id.button_music);
		assertEquals(View.VISIBLE, visibility(R.id.media_view));
		assertEquals(View.GONE, visibility(R.id.app_icon_tray_scroll));

		// The internet panel shows the key buffer again, which the media panel does not require.
		touch(R.id.button_inet);
		assertEquals(View.VISIBLE, visibility(R.id.web_view));
		assertEquals(View.GONE, visibility(R.id.media_view));
		assertEquals(View.VISIBLE, visibility(R.id.keyboard_buffer_textview));

		touch(R.id.button_home);
		assertEquals(View.VISIBLE, visibility(R.id.app_icon_tray_scroll));
		assertEquals(View.GONE, visibility(R.id.web_view));

		// Showing the keyboard returns to the letter keyboard, the state it was in before it was
		// hidden.
		click(R.id.button_show_keyboard);
		assertEquals(View.VISIBLE, visibility(R.id.keyboard_control));
		assertEquals(View.GONE, visibility(R.id.main_control));
		assertEquals(View.VISIBLE, visibility(R.id.alphaKeyboardView));
	}

	@Test
	public void toggleControlsMenuSwitchesBetweenFullAndHalfScreen() {
		open(true);

		// The first toggle goes to full screen: both control areas are gone and the decoder leaves
		// half-screen mode. The second toggle restores the half screen with the letter keyboard.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_toggle_controls));
		assertEquals(MouseScreenState.ScreenSize.FULL, MouseScreenState.getScreenSize());
		assertFalse(MouseTouchDecoder.HALF_SCREEN_VERTICAL);
		assertEquals(View.GONE, visibility(R.id.keyboard_control));
		assertEquals(View.GONE, visibility(R.id.main_control));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_toggle_controls));
		assertEquals(MouseScreenState.ScreenSize.HALF, MouseScreenState.getScreenSize());
		assertTrue(MouseTouchDecoder.HALF_SCREEN_VERTICAL);
		assertEquals(View.VISIBLE, visibility(R.id.keyboard_control));
		assertEquals(View.VISIBLE, visibility(R.id.alphaKeyboardView));
	}

	@Test
	public void freeEditionKeepsTheLetterKeyboardAndOpensNoPanel() {
		open(false);

		// In the free edition the hide-keyboard and number buttons are gone, so there is no way
		// off the letter keyboard.
		assertEquals(View.GONE, visibility(R.id.button_hide_keyboard));
		assertEquals(View.GONE, visibility(R.id.button_number));
		assertEquals(View.VISIBLE, visibility(R.id.alphaKeyboardView));

		// A touch on music opens nothing, and the utility state stays at the app tray set in
		// startUpScreenState.
		touch(R.id.button_music);
		assertEquals(View.GONE, visibility(R.id.media_view));
		assertEquals(MouseScreenState.UtilityState.APPTRAY, MouseScreenState.getUtilityState());
	}
}
