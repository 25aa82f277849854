/*
 * Runs the support screen's actions end to end: joining the mailing list, signing in to Twitter
 * and posting, Facebook login and sharing, tell-a-friend, the store review, back navigation and
 * the troubleshooting prompt. A TwitterApi server started once per class receives the app's
 * twitter4j calls, because system properties point twitter4j's REST and OAuth URLs at it, and each
 * test clears its queue of received requests. A MailingList HTTPS server is started per test where
 * one is needed and stopped afterwards. open builds a fresh activity and Container and shows the
 * support view; touch, click and press drive widgets and then drain the main looper, so the
 * results are visible to the following assertions.
 */
package com.cymeren.support;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.cymeren.Container;
import com.cymeren.MainActivity;
import com.cymeren.R;
import com.cymeren.mailinglist.MailingList;
import com.cymeren.pref.Options;
import com.cymeren.twitterapi.TwitterApi;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The support screen's jobs, behind the licence and trial checks: the activity is created
 * (not resumed) and the screens are shown through the Container's view manager, as the menu does.
 * The Twitter API and the mailing list are stand-ins on 127.0.0.1 (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

	private static TwitterApi twitterApi;
	private static String twitterApiUrl;
	private MailingList mailingList;
	private MainActivity activity;

	@BeforeClass
	public static void startTwitterApi() throws Exception {
		// The mailing-list host name that DialogManager names resolves to 127.0.0.1, and its
		// stand-in's self-signed certificate is trusted. The JDK reads both settings once per
		// JVM, so surefire's argLine sets them too.
		System.setProperty("jdk.net.hosts.file", "stubs/mailing-list/hosts");
		System.setProperty("javax.net.ssl.trustStore", MailingList.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", MailingList.KEYSTORE_PASSWORD);

		// The app's placeholder consumer key and secret are the application the stand-in knows.
		twitterApi = new TwitterApi("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		// start returns the base URL ending in a slash, so each twitter4j endpoint is that URL
		// plus a path.
		twitterApiUrl = twitterApi.start();
		System.setProperty("twitter4j.restBaseURL", twitterApiUrl + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitterApiUrl + "oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitterApiUrl + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitterApiUrl + "oauth/authorize");
	}

	@AfterClass
	public static void stopTwitterApi() {
		twitterApi.stop();
	}

	@Before
	public void clearTwitterApi() {
		// The queue is shared by all tests in the class, so clearing it makes each poll see only
		// this test's requests.
		twitterApi.received.clear();
	}

	@After
	public void stopMailingList() {
		// Null when the test never started a mailing-list server.
		if (mailingList != null) {
			mailingList.stop();
		}
	}

	private void open() {
		// Only create runs, so resume and its licence check never do; each call builds a new
		// activity and, with it, a new Container.
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		Container.instance().getViewManager().showSupportView();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger on a support row, pressed and lifted: the row acts when it lifts. */
	private void touch(int id) {
		touch(id, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	private void touch(int id, int... actions) {
		for (int action : actions) {
			// Each event is sent at time 0 at (1,1), inside the row, so a DOWN followed by UP
			// counts as a tap.
			activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private AlertDialog dialog() {
		// The cast holds for the dialogs these tests open, all built as AlertDialogs.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * The JDK reads jdk.net.hosts.file once, when InetAddress is first used: if that was before
	 * this class set it, the host name would go to DNS, so stop here. 127.0.0.1 is named
	 * remote-vendor.example only by the stand-in's hosts file (found without DNS either way).
	 * The stand-in starts here, in the test, so that its TLS is that of the test's security
	 * providers (Robolectric puts Conscrypt first).
	 */
	private void openMailingListDialog() throws Exception {
		assertEquals("jdk.net.hosts.file must be set before InetAddress is first used (surefire argLine)",
				"remote-vendor.example", InetAddress.getByAddress(new byte[] {127, 0, 0, 1}).getHostName());
		// The code's URL names no port.
		mailingList = new MailingList(443);
		// The server must be listening before the row is tapped, since the request goes out when
		// OK is pressed.
		mailingList.start();
		touch(R.id.support_join_mail_list);
	}

	@Test
	public void joinMailingListSendsTheEmailAndDeviceIdToTheService() throws Exception {
		open();
		// The device id set here is what the sign-up sends as UID.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		openMailingListDialog();
		((EditText) dialog().findViewById(R.id.dialog_message)).setText("fan+1@example.org");
		// OK sends the sign-up on another thread, so the assertion below waits up to 5 s for it.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// The "+" arrives as a "+" only because the code URL-encodes the e-mail.
		assertEquals("Email=fan+1@example.org UID=356938035643809", mailingList.signUps.poll(5, SECONDS));
	}

	@Test
	public void noThanksSendsNothing() throws Exception {
		open();
		openMailingListDialog();
		((EditText) dialog().findViewById(R.id.dialog_message)).setText("fan@example.org");
		// The negative button closes the dialog without sending anything.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);

		// OK would have sent the request within the second.
		assertNull(mailingList.signUps.poll(1, SECONDS));
	}

	@Test
	public void aSignUpThatCannotBeSentIsShown() throws Exception {
		open();
		// no mailing-list service is started
		touch(R.id.support_join_mail_list);
		((EditText) dialog().findViewById(R.id.dialog_message)).setText("fan@example.org");
		// Without a server the request fails on a background thread and the error dialog is posted
		// back to the main thread.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// Each round sleeps, then drains the looper so that a posted error dialog can show, until
		// the message appears or 5 s pass.
		for (long end = System.currentTimeMillis() + 5000; !"Could not join the mailing list.".equals(dialogMessage()) && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("Could not join the mailing list.", dialogMessage());
	}

	/** The user opens the authorization page the app handed to the browser and reads the PIN. */
	private String pinFromAuthorizationPage() throws Exception {
		// Pressing login hands the authorization page to the browser as a VIEW intent, which the
		// shadow has kept instead of starting.
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getDataString(), browse.getDataString().startsWith(twitterApiUrl + "oauth/authorize?oauth_token="));
		try (InputStream in = new URL(browse.getDataString()).openStream()) {
			// The page is fetched over HTTP by the JDK itself, and the digits after "PIN: <code>"
			// are taken as the PIN a user would read.
			Matcher pin = Pattern.compile("PIN: <code>(\\d+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(pin.find());
			return pin.group(1);
		}
	}

	@Test
	public void twitterSignsInWithPinThenTweetsAndFollowsInBothModes() throws Exception {
		open();
		touch(R.id.support_follow_on_twitter);
		// The follow row opens the Twitter view in the mode whose custom button follows only.
		assertEquals("Follow Only", ((Button) activity.findViewById(R.id.twitter_custom)).getText().toString());

		click(R.id.twitter_login);
		String pin = pinFromAuthorizationPage();
		click(R.id.twitter_pin);
		((EditText) dialog().findViewById(R.id.dialog_message)).setText(pin);
		// OK on the PIN dialog exchanges the PIN for an access token, which must be saved as a
		// non-empty token and secret.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(Container.instance().getOptions().getString(Options.TWITTER_TOKEN, "").isEmpty());
		assertFalse(Container.instance().getOptions().getString(Options.TWITTER_TOKEN_SECRET, "").isEmpty());

		type(R.id.twitter_message, "Trying the remote");
		// The combined button posts the status first and then follows, which is the order the two
		// requests arrive in the queue.
		click(R.id.twitter_tweet_follow);
		assertEquals("Tweeted and now following mobile_mouse!", ShadowToast.getTextOfLatestToast());
		assertEquals("status Trying the remote", twitterApi.received.poll(5, SECONDS));
		assertEquals("follow mobile_mouse", twitterApi.received.poll(5, SECONDS));

		click(R.id.twitter_custom);
		// In follow mode the custom button sends only the follow request.
		assertEquals("Following mobile mouse!", ShadowToast.getTextOfLatestToast());
		assertEquals("follow mobile_mouse", twitterApi.received.poll(5, SECONDS));

		// Back to support, then the other row: the custom button tweets only.
		click(R.id.twitter_quit);
		touch(R.id.support_tweet_about_us);
		assertEquals("Tweet Only", ((Button) activity.findViewById(R.id.twitter_custom)).getText().toString());
		type(R.id.twitter_message, "Still trying it");
		click(R.id.twitter_custom);
		assertEquals("Tweet submitted!", ShadowToast.getTextOfLatestToast());
		assertEquals("status Still trying it", twitterApi.received.poll(5, SECONDS));
		// Nothing beyond the one status may arrive, which shows the custom button did not also
		// follow.
		assertNull(twitterApi.received.poll(1, SECONDS));
	}

	@Test
	public void aSignInPageThatCannotBeHadIsShown() throws Exception {
		// No service answers where twitter4j asks for the request token.
		String requestTokenUrl = System.getProperty("twitter4j.oauth.requestTokenURL");
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:" + closed.getLocalPort() + "/oauth/request_token");
		try {
			open();
		} finally {
			// The URL is restored once open has returned, yet the failure below still happens, so
			// the setting is read while open builds the Container.
			System.setProperty("twitter4j.oauth.requestTokenURL", requestTokenUrl);
		}
		touch(R.id.support_follow_on_twitter);
		click(R.id.twitter_login);

		// No browser intent is started when the request token cannot be had.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Could not get the Twitter sign-in page.", dialogMessage());
	}

	@Test
	public void tweetingWithoutSigningInSaysYouMustBeAuthenticated() throws Exception {
		open();
		touch(R.id.support_tweet_about_us);
		type(R.id.twitter_message, "Hello");
		click(R.id.twitter_custom);

		assertEquals("You must be authenticated.", dialogMessage());
		assertNull(twitterApi.received.poll(1, SECONDS));
	}

	@Test
	public void aTokenTheServiceRefusesShowsThe401Text() throws Exception {
		// A saved token that the service does not know (revoked, say) is restored at start.
		RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit()
				.putString(Options.TWITTER_TOKEN, "1-revoked").putString(Options.TWITTER_TOKEN_SECRET, "secret").commit();
		open();
		touch(R.id.support_follow_on_twitter);
		click(R.id.twitter_custom);

		assertEquals(activity.getString(R.string.twitter_error_401), dialogMessage());
		// The refused request is answered with the 401 text and no follow reaches the queue.
		assertNull(twitterApi.received.poll(1, SECONDS));
	}

	@Test
	public void facebookLoginSwitchesTheButtonsSharesAndSurvivesARestart() {
		open();
		touch(R.id.support_post_on_facebook);
		// Before login only the login button is enabled; after it the roles swap.
		assertTrue(activity.findViewById(R.id.facebook_login).isEnabled());
		assertFalse(activity.findViewById(R.id.facebook_share).isEnabled());

		click(R.id.facebook_login);
		assertFalse(activity.findViewById(R.id.facebook_login).isEnabled());
		assertTrue(activity.findViewById(R.id.facebook_share).isEnabled());
		type(R.id.facebook_message, "Trying the remote");
		click(R.id.facebook_share);
		assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());

		// A new activity builds a new Container, which restores the saved token.
		open();
		// The Facebook view is shown directly, without going through the support row.
		Container.instance().getViewManager().showFacebookView();
		assertFalse(activity.findViewById(R.id.facebook_login).isEnabled());
		assertTrue(activity.findViewById(R.id.facebook_share).isEnabled());
	}

	@Test
	public void tellAFriendSendsTheShareIntent() {
		open();
		// a finger that scrolls across the row starts nothing
		touch(R.id.support_tell_a_friend, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// a tap with a small move starts one share
		touch(R.id.support_tell_a_friend, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);

		Intent share = shadowOf(activity).getNextStartedActivity();
		// A second poll returning null shows the tap started exactly one share.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.email_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.airmouse_message), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void leaveAReviewOpensTheStorePage() {
		open();
		touch(R.id.support_leave_a_review);

		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=com.cymeren", review.getDataString());
	}

	@Test
	public void backButtonsReturnToSupportAndFromThereToTheMainView() {
		open();
		touch(R.id.support_follow_on_twitter);
		click(R.id.twitter_quit);
		// getCurrentView is compared with the view objects themselves, since quitting a view
		// changes the manager's current view.
		assertSame(Container.instance().getViewContainer().getSupportView(), Container.instance().getViewManager().getCurrentView());

		touch(R.id.support_post_on_facebook);
		click(R.id.facebook_quit);
		assertSame(Container.instance().getViewContainer().getSupportView(), Container.instance().getViewManager().getCurrentView());

		click(R.id.support_quit);
		assertSame(Container.instance().getViewContainer().getMainMouseView(), Container.instance().getViewManager().getCurrentView());
	}

	@Test
	public void troubleshootingYesOpensTheGuide() {
		open();
		// Calling the delegate method directly opens the no-servers dialog without any network
		// search; its positive button opens the troubleshooting guide in the browser.
		activity.onNoServersDetected();
		idle();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals("http://www.remote-vendor.example/troubleshooting.html", guide.getDataString());
	}
}
