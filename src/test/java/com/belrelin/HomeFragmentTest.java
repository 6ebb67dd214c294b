/*
 * Runs MainActivity under Robolectric against the demo data as alice and checks home's card-stack
 * actions. A test seeds values with write, launches with start, and acts through a button, the
 * card's own view or a synthetic drag. It then asserts on database paths, the top card, toasts and
 * dialogs. Each action is followed by Demo.idle, so callbacks posted to the main looper, including
 * BillingClient's, have run before the checks.
 */
package com.belrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.belrelin.Cards.Direction;
import com.belrelin.Cards.cards;
import com.belrelin.Cards.internal.CardStackState;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Home as MainActivity shows it to the demo user alice: cards, like, match, skip, superlike, report, drag, premium. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity activity;
    private HomeFragment home;

    @Before
    public void signIn() {
        Demo.signIn("alice");
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Demo.idle();
        // setup takes the activity through to visible, so views are laid out before drag reads the
        // stack's size. The cast assumes the container holds HomeFragment at launch.
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    private String top() {
        // Position 0 of rowItems is the top card, the one the buttons act on.
        return home.rowItems.get(0).getUserId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Demo.idle();
    }

    /** Drags the top card by (dx, dy) pixels over the given time and lets it go. */
    private void drag(float dx, float dy, long millis) {
        View stack = activity.findViewById(R.id.card_stack_view);
        // Touches start at the stack's centre, so dx and dy are offsets from there.
        float x = stack.getWidth() / 2f;
        float y = stack.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten MOVE events split the drag evenly. drag(-60, 0, 2000) moves 6 px every 200 ms, about
        // 0.03 px/ms, while drag(-60, 0, 10) moves 6 px every millisecond; the drag tests rely on
        // that gap in speed.
        for (int i = 1; i <= 10; i++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Demo.idle();
    }

    @Test
    public void homeShowsOppositeSexUsersNotYetSkippedAndTheOnlinePopup() {
        // A new man with no connections node, who must still be offered.
        write("Users/fatih", Map.of("name", "Fatih", "sex", 2, "profileImageUrl", "bob.png"));
        start();
        Set<String> shown = new HashSet<>();
        for (cards card : home.rowItems) {
            shown.add(card.getUserId());
        }
        // can was skipped by alice; alice and selin are women like her; fatih is new, with no connections
        assertEquals(Set.of("bob", "deniz", "emre", "fatih"), shown);
        TextView name = home.manager.findViewByPosition(0).findViewById(R.id.shortName);
        assertEquals(home.rowItems.get(0).getName(), name.getText().toString());
        // The online popup opened at start is the latest dialog; its count varies, so only its
        // form is checked.
        TextView online = ShadowDialog.getLatestDialog().findViewById(R.id.popup_onlinetext);
        assertTrue(online.getText().toString(), online.getText().toString().matches("\\d+ MEN are online near you now!"));
    }

    @Test
    public void likeRecordsYepsAndUsesOneSwipe() {
        start();
        String liked = top();
        click(R.id.like_button);
        assertEquals(true, Demo.read("Users/" + liked + "/connections/yeps/alice"));
        // Counts come back as Long; one like takes alice's count down to 9.
        assertEquals(9L, Demo.read("Users/alice/swipeCount"));
        assertNotEquals(liked, top());
    }

    @Test
    public void withNoSwipesLeftTheCardStaysAndTheLimitPopupOffersPremium() {
        // A window started a minute ago with no swipes left puts alice at her limit.
        write("Users/alice/swipeStartTime", System.currentTimeMillis() - 60000);
        write("Users/alice/swipeCount", 0);
        start();
        String kept = top();
        click(R.id.like_button);
        click(R.id.like_button);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        TextView countdown = popup.findViewById(R.id.coundownText);
        // Any minute from 50 to 59 passes, so seconds spent between the write and this check don't
        // matter.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("00 : 5\\d : \\d\\d"));
        assertEquals(kept, top());
        assertNull(Demo.read("Users/" + kept + "/connections/yeps/alice"));
        popup.findViewById(R.id.btnGetPremium).performClick();
        // Robolectric records the intent that btnGetPremium started rather than opening
        // BillingActivity.
        assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likingSomeoneWhoLikedMeMakesAChatAndAMatchForBoth() {
        start();
        String liked = top();
        // The liked user already likes alice, so her like is mutual.
        write("Users/alice/connections/yeps/" + liked, true);
        click(R.id.like_button);
        Map<?, ?> matches = (Map<?, ?>) Demo.read("Users/alice/connections/matches");
        assertEquals(1, matches.size());
        // The single match is keyed by the chat id, which the other side's match and the Chat node
        // share.
        String chatId = (String) matches.keySet().iterator().next();
        assertEquals(liked, ((Map<?, ?>) matches.get(chatId)).get("remoteId"));
        assertEquals("alice", Demo.read("Users/" + liked + "/connections/matches/" + chatId + "/remoteId"));
        assertEquals(true, Demo.read("Chat/" + chatId + "/active"));
        assertEquals(activity.getString(R.string.yeniBaglanti), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipRecordsNope() {
        start();
        String skipped = top();
        click(R.id.skip_button);
        assertEquals(true, Demo.read("Users/" + skipped + "/connections/nope/alice"));
        assertNotEquals(skipped, top());
    }

    @Test
    public void superlikeRecordsItAndSpendsOne() {
        start();
        String liked = top();
        // rewind_button is the superlike button; a superlike records a yep as well.
        click(R.id.rewind_button);
        assertEquals(true, Demo.read("Users/" + liked + "/connections/superlikes/alice"));
        assertEquals(true, Demo.read("Users/" + liked + "/connections/yeps/alice"));
        // Alice starts with 3, as the subscriber test's 3L shows: the button takes her to 2 and
        // the upward drag below takes her to 1.
        assertEquals(2L, Demo.read("Users/alice/superlikeCount"));
        drag(0, -200, 2000);
        assertEquals(1L, Demo.read("Users/alice/superlikeCount"));
    }

    @Test
    public void withoutSuperlikesSuperlikeOnlyToasts() {
        // With none left, neither the button nor an upward drag spends one or moves the card.
        write("Users/alice/superlikeCount", 0);
        start();
        String kept = top();
        click(R.id.rewind_button);
        assertEquals(activity.getString(R.string.superLikeHakkiBitti), ShadowToast.getTextOfLatestToast());
        assertNull(Demo.read("Users/" + kept + "/connections/superlikes"));
        assertEquals(kept, top());
        drag(0, -200, 2000);
        assertEquals(kept, top());
    }

    @Test
    public void reportSwipesTheCardLeftAndToasts() {
        start();
        String reported = top();
        // The report button sits on the card view, so it is reached through the layout manager; a
        // report records the same nope as a left swipe.
        home.manager.findViewByPosition(0).findViewById(R.id.report_button).performClick();
        Demo.idle();
        assertEquals(true, Demo.read("Users/" + reported + "/connections/nope/alice"));
        assertEquals(activity.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDragBeyondTheThresholdSwipesTheCardThatWay() {
        start();
        String skipped = top();
        // 200 px over two seconds is slow, but far enough to swipe.
        drag(-200, 0, 2000);
        assertEquals(true, Demo.read("Users/" + skipped + "/connections/nope/alice"));
        assertNotEquals(skipped, top());
    }

    @Test
    public void aCardReturnsFromAShortSlowDragOrADisallowedWayButGoesOnAFastFling() {
        start();
        String kept = top();
        // 60 px, slowly, stays short of the swipe distance, so the card springs back.
        drag(-60, 0, 2000);
        // Only left and right stay allowed for the rest of this test.
        home.manager.setDirections(Direction.HORIZONTAL);
        drag(0, -200, 2000);
        // a fast fling the disallowed way leaves no speed behind for the slow drag after it
        drag(0, -200, 10);
        drag(-60, 0, 2000);
        assertEquals(kept, top());
        assertEquals(CardStackState.Status.Idle, home.manager.getCardStackState().status);
        assertEquals(0f, home.manager.findViewByPosition(0).getTranslationX(), 0f);
        assertEquals(0f, home.manager.findViewByPosition(0).getTranslationY(), 0f);
        assertNull(Demo.read("Users/" + kept + "/connections/nope/alice"));
        assertNull(Demo.read("Users/" + kept + "/connections/superlikes"));
        // The same 60 px in 10 ms is fast enough to swipe left.
        drag(-60, 0, 10);
        assertEquals(true, Demo.read("Users/" + kept + "/connections/nope/alice"));
    }

    @Test
    public void withoutSubscriptionPremiumIsOff() {
        // No subscription is listed, because signIn reset BillingClient's purchases, so the stored
        // premium flag is turned off.
        write("Users/alice/premiumMembership", true);
        start();
        assertEquals(false, Demo.read("Users/alice/premiumMembership"));
        assertEquals(activity.getString(R.string.premium_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscriberGetsFiveSuperlikesOnceTheLastGrantIsOverThirtyDaysOld() {
        for (int days : new int[]{1, 40}) {
            Demo.signIn("alice");
            // No client exists yet, so no update is posted; the subscription is only listed, where
            // the app's purchase query finds it.
            BillingClient.completePurchase("premium_membership");
            // The L keeps the product long: 40 days is 3,456,000,000 ms, beyond int's range.
            Date lastGrant = new Date(System.currentTimeMillis() - days * 86400000L);
            write("Users/alice/lastSuperlikeAdded", new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(lastGrant));
            start();
            // One day since the last grant leaves the demo's 3; forty days adds five, giving 8.
            assertEquals(days > 30 ? 8L : 3L, Demo.read("Users/alice/superlikeCount"));
        }
    }
}
