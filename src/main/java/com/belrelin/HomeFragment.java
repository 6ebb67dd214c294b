/*
 * Shows a swipeable stack of other users' profile cards and records each swipe in the Firebase
 * Realtime Database. After sign-in checks, onActivityCreated checks the Play Billing subscription,
 * listens to the premium flag and calls checkUserSex. That reads the user's sex and starts
 * getOppositeSexUsers, which pages through Users in batches of 50. Matching profiles are buffered
 * in cardsHolder and shuffled into rowItems, the list behind the adapter. Swipes write to the
 * target user's connections. Non-premium right swipes spend a swipeCount that resets to 10 each
 * hour, and a like may create a shared chat when the other user already liked back.
 */
package com.belrelin;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.belrelin.Cards.CardStackLayoutManager;
import com.belrelin.Cards.CardStackListener;
import com.belrelin.Cards.CardStackView;
import com.belrelin.Cards.CardsAdapter;
import com.belrelin.Cards.Direction;
import com.belrelin.Cards.Duration;
import com.belrelin.Cards.StackFrom;
import com.belrelin.Cards.SwipeAnimationSetting;
import com.belrelin.Cards.cards;
import com.belrelin.Chatkit.MetaData;
import com.belrelin.Util.FirebaseListener;
import com.belrelin.Util.GifViewService;
import com.belrelin.Util.ProgressDialog;
import com.belrelin.Util.SharedUtil;
import com.belrelin.Util.ToastUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment implements CardStackListener {

    private String TAG = "HomeFragment";
    private FirebaseAnalytics mFirebaseAnalytics;
    private cards[] cards_data;
    private CardsAdapter cardsAdapter;
    private int i;
    private FirebaseAuth mAuth;
    private String currentUId;
    /**
     * Reference to the "Users" node; every per-user path in this fragment is a child of it.
     */
    private DatabaseReference usersDb;

    /**
     * Read from the user's "sex" field in checkUserSex; the code handles the values 1 and 2.
     */
    private int userSex;
    /**
     * Set in checkUserSex to the other of 1 and 2; getOppositeSexUsers only stacks users whose
     * "sex" equals it.
     */
    private int oppositeUserSex;
    private ImageView likeButton;
    private ImageView skipButton;
    private ImageView superlikeButton;
    private DatabaseReference mDatabaseChat;
    private CardStackView cardStackView;
    /**
     * Milliseconds left in the current one-hour swipe window, computed when the limit popup opens
     * and used as the countdown length.
     */
    private Long swipeLeftTime;
    /**
     * Epoch milliseconds at which the current swipe window began, loaded from "swipeStartTime" or
     * set when the window is reset.
     */
    private Long firstSwipeTime;
    /**
     * Right swipes left in the current window for non-premium users; it starts at 0 until
     * isCardSwipeable loads or resets it.
     */
    private int swipeCount;
    /**
     * Refreshed from the database on every superlike button press, before superSwipe checks it.
     */
    private int superlikeCount;
    /**
     * Mirrors the user's premium flag through premiumListener; the billing check also forces it to
     * false when there is no subscription.
     */
    private boolean premium;

    public CardStackLayoutManager manager;

    private final int LIMIT_STEP = 10;
    /**
     * Key of the newest user visited by getOppositeSexUsers; the next page query starts after it.
     */
    private String lastKey = null;
    /**
     * Value lastKey had when the previous page was requested; if lastKey still equals it, that
     * page added no new key and paging stops.
     */
    private String prevLastKey = null;
    /**
     * Cards added by getOppositeSexUsers minus cards swiped; fetching stops once it reaches 10.
     */
    private int usersInStack = 0;
    /**
     * Length of one swipe window: 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private Long swipeLimitTime = 60 * 60 * 1000L;

    /**
     * Holds resolved cards until 10 accumulate or paging ends, so they can be shuffled before they
     * reach the stack.
     */
    private ArrayList<cards> cardsHolder = new ArrayList<>();
    AdView mAdView;
    /**
     * One dialog reused for both popups; each show method replaces its content view first.
     */
    Dialog popupDialog;

    public boolean isFirstRun;
    private boolean isCardSwipeable = true;
    /**
     * Set once the superlike count has been fetched, and cleared by superSwipe so that one press
     * gives at most one Top swipe.
     */
    private boolean superlike = false;
    /**
     * Shared with the adapter; index 0 is the top card, so every swipe handler removes element 0
     * to stay in step with the view.
     */
    List<cards> rowItems;
    View adContainer;
    ListView listView;
    StorageReference storageRef;


    /**
     * Every user key already visited across pages, so a key returned twice is never processed
     * again.
     */
    private Set<String> usersSet = new HashSet<>();
    /**
     * Kept so onDestroyView can detach the same listener instance.
     */
    private ValueEventListener premiumListener;
    private ValueEventListener lastSuperlikeListener;
    /**
     * Only one countdown runs at a time; showSwipeLimitPopup cancels the previous one before
     * starting another.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by onCardSwiped to log a SWIPE_CARD event for each swipe.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // The fragment is passed as the CardStackListener, so the manager reports swipes through
        // onCardSwiped.
        manager = new CardStackLayoutManager(getActivity(), this);
        manager.setStackFrom(StackFrom.Top);
        // All directions are allowed, and vertical scrolling is enabled below, so a card can leave
        // upward; onCardSwiped treats an upward swipe as a superlike.
        manager.setDirections(Direction.FREEDOM);
        // Three cards are drawn at a time, the top card and the two below it.
        manager.setVisibleCount(3);
        manager.setCanScrollVertical(true);
        cardStackView = rootView.findViewById(R.id.card_stack_view);
        cardStackView.setLayoutManager(manager);

        GifViewService loadGif = rootView.findViewById(R.id.custom_loading_imageView);
        // Loading animation shown behind the stack while it is empty.
        loadGif.loadGIFResource(getActivity(), R.raw.loady,true);


        // Created once per view with the activity as context, and reused by showPopup and
        // showSwipeLimitPopup.
        popupDialog = new Dialog(getActivity());
        // Inflate the layout for this fragment
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedinstanceState) {
        // Everything below depends on a signed-in user; without one it returns before any
        // listener, adapter or button is set up.
        super.onActivityCreated(savedinstanceState);

        storageRef = FirebaseStorage.getInstance().getReference();
        usersDb = FirebaseDatabase.getInstance().getReference().child("Users");
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser == null) {
            return;
        }
        currentUId = currentUser.getUid();
        // The ad view and the three buttons are looked up on the hosting activity, not on this
        // fragment's root view, so they must exist in the activity's layout.
        mAdView = getActivity().findViewById(R.id.adViewHome);
        likeButton = getActivity().findViewById(R.id.like_button);
        skipButton = getActivity().findViewById(R.id.skip_button);
        superlikeButton = getActivity().findViewById(R.id.rewind_button);
        // Purchase updates are ignored here; the builder requires a listener, and this fragment
        // only queries existing subscriptions.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

            }
        };

        BillingClient billingClient = BillingClient.newBuilder(getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous, so the subscription result can arrive after the rest of
        // this method has run and premiumListener has already set premium.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Only subscription purchases are queried; one-time products are not checked.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            Log.d(TAG, "onQueryPurchasesResponse: "+list+billingResult);
                            // An empty list means no active subscription: the stored premium flag
                            // is set to false for the id kept in shared preferences, and the user
                            // is told.
                            if(list.size() == 0) {
                                FirebaseListener.getPremiumMembershipReference(SharedUtil.getDefaults("shared_userId",getContext().getApplicationContext())).setValue(false);
                                Log.d(TAG, "premium expired");
                                ToastUtil.show(getActivity(), getString(R.string.premium_expired),ToastUtil.TOAST_INFO);
                                premium = false;
                            } else {
                                // Only the first subscription is examined; any further entries in
                                // the list are not touched.
                                Purchase purchase = list.get(0);
                                if (!list.get(0).isAcknowledged()) {
                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =  new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                            Log.d(TAG, "acknowledgePurchaseResponseListener: " + billingResult);
                                        }
                                    };
                                    // Unacknowledged purchases are acknowledged so the billing
                                    // service keeps them; the result is only logged.
                                    if(!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                    }
                                }
                                // For subscribers, watches the date of the last monthly superlike
                                // grant; each change, including this code's own write, runs the
                                // check again.
                                lastSuperlikeListener = FirebaseListener.getLastSuperlikeAddedReference(currentUId).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull  DataSnapshot snapshot) {
                                        String lastSuperlikeAdded = "";
                                        if( snapshot.getValue() != null ) {
                                            lastSuperlikeAdded = (String) snapshot.getValue();
                                        }
                                        Log.d(TAG, "lastSuperlikeAdded: "+snapshot.getValue());
                                        // Same pattern that updateLastSuperlikeAdded writes, so a
                                        // stored value can be parsed back.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
                                        // Formatting and re-parsing the current time drops the
                                        // milliseconds, so both dates have the same second
                                        // precision.
                                        String currentDate = new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date());
                                        try {
                                            Date d1 = sdf.parse(lastSuperlikeAdded);
                                            Date d2 = sdf.parse(currentDate);

                                            long difference_In_Time = d2.getTime() - d1.getTime();
                                            // convert truncates to whole days: 30 days 23 hours
                                            // gives 30, which fails the > 30 test, so a grant
                                            // needs at least 31 full days.
                                            long difference_In_Days = TimeUnit.DAYS.convert(difference_In_Time,TimeUnit.MILLISECONDS);
                                            Log.d(TAG, "days diff: "+difference_In_Days);
                                            // Grants 5 coins and stamps the date; the stamp fires
                                            // this listener again, but the difference is then 0
                                            // days, so the grant does not repeat.
                                            if(difference_In_Days > 30) {
                                                updateFirebaseCoins(5);
                                                updateLastSuperlikeAdded();
                                            }
                                        } catch (ParseException e) {
                                            updateFirebaseCoins(5);
                                            updateLastSuperlikeAdded();
                                            e.printStackTrace();
                                        }

                                    }
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }

                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Live listener: any change to the stored flag updates premium immediately, and a missing
        // value means not premium; the cast needs a stored boolean.
        premiumListener = FirebaseListener.getPremiumMembershipReference(currentUId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.d(TAG, "premium: "+snapshot.getValue());

                if (snapshot.getValue() != null) {

                    premium = (boolean) snapshot.getValue();
                } else {
                    premium = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Starts the asynchronous chain that loads cards; its callback runs later on the main
        // thread, after rowItems and the adapter below exist.
        checkUserSex();

        rowItems = new ArrayList<cards>();
        // The adapter gets the same rowItems list, so changing rowItems and calling
        // notifyDataSetChanged updates the stack.
        cardsAdapter = new CardsAdapter(getActivity(), rowItems,cardStackView);
        cardStackView.setAdapter(cardsAdapter);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled for 500 ms to absorb rapid repeated taps.
                likeButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setEnabled(true);
                    }
                }, 500);


                // The manager's swipe animation is shared by all buttons, so each one sets its own
                // direction before calling swipe.
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Right)
                        .setDuration(Duration.Normal.duration)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                manager.setSwipeAnimationSetting(setting);
                // With swipes left the card goes at once. Otherwise isCardSwipeable reloads or
                // resets the allowance from the database and swipes if allowed. The limit popup is
                // also requested; it returns without showing when the window has expired or has
                // just started.
                if (swipeCount > 0) {
                    cardStackView.swipe();
                } else {
                    isCardSwipeable();
                    showSwipeLimitPopup();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Left swipes (skips) are never counted against the swipe limit.
                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Left)
                        .setDuration(Duration.Normal.duration)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();
                manager.setSwipeAnimationSetting(setting);

                cardStackView.swipe();

            }
        });

        superlikeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The count is read fresh from the database on each press; the cast needs a stored
                // number.
                usersDb.child(currentUId).child("superlikeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        superlikeCount = ((Long) snapshot.getValue()).intValue();
                        // Marks this press as a pending superlike for superSwipe to consume.
                        superlike = true;
                        superSwipe();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the listeners from the same reference paths they were added to;
        // lastSuperlikeListener stays null unless a subscription was found.
        super.onDestroyView();
        if (premiumListener != null) {
            FirebaseListener.getPremiumMembershipReference(currentUId).removeEventListener(premiumListener);
        }
        if (lastSuperlikeListener != null) {
            FirebaseListener.getLastSuperlikeAddedReference(currentUId).removeEventListener(lastSuperlikeListener);
        }
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {
    }

    /**
     * Called by the layout manager after a card leaves the stack, for both gestures and button
     * swipes; rowItems.get(0) is the card that left.
     */
    @Override
    public void onCardSwiped(Direction direction) {

        Log.d(TAG, "onCardSwiped: "+direction);
        if (direction == Direction.Right) {
            // Premium users skip the count; otherwise a right swipe needs at least one swipe left.
            if(premium || swipeCount >0 ) {
                final cards user = rowItems.get(0);
                rowItems.remove(0);
                String userId = user.getUserId();
                Boolean yeps = true;
                // The like is stored under the target's connections/yeps keyed by this user;
                // getOppositeSexUsers reads the same place to hide users already judged.
                usersDb.child(userId).child("connections").child("yeps").child(currentUId).setValue(yeps);
                // Checks whether the target already liked this user, which makes a match.
                isConnectionMatch(userId);

                if (!premium) {
                    // The decremented count is persisted so the limit holds across sessions.
                    swipeCount--;
                    usersDb.child(currentUId).child("swipeCount").setValue(swipeCount);
                    Log.d(TAG, "swipeLimit: " + swipeCount);
                }
            } else {
                // Returning here also skips the usersInStack decrement, the refill and the
                // analytics event.
                showSwipeLimitPopup();
                return;
            }
        } else if (direction == Direction.Left) {
            final cards user = rowItems.get(0);
            rowItems.remove(0);
            String userId = user.getUserId();
            Boolean nope = true;
            // Skips are recorded under the target's "nope" node, which also hides the target on
            // later loads.
            usersDb.child(userId).child("connections").child("nope").child(currentUId).setValue(nope);//add selections data to the database

        } else if (direction == Direction.Top) {
            final cards user = rowItems.get(0);
            // An upward drag with no superlikes left only shows a warning; rowItems is not
            // changed.
            if (superlikeCount <= 0){
                ToastUtil.show(getActivity(), R.string.superLikeHakkiBitti, "toast_warning");

                return;
            }
            rowItems.remove(0);
            String userId = user.getUserId();
            Boolean yeps = true;
            // A superlike writes both "superlikes" and "yeps", so it counts as a like when cards
            // are filtered; this branch does not call isConnectionMatch.
            usersDb.child(userId).child("connections").child("superlikes").child(currentUId).setValue(yeps);
            usersDb.child(userId).child("connections").child("yeps").child(currentUId).setValue(yeps);
            // Pre-decrement: the value stored is the count after this superlike, e.g. 3 becomes 2.
            usersDb.child(currentUId).child("superlikeCount").setValue(--superlikeCount);

        }
        // One fewer loaded card, so getOppositeSexUsers may fetch more to bring the stack back
        // toward 10.
        usersInStack--;
        getOppositeSexUsers();
        Bundle bundle = new Bundle();
        bundle.putString("DIRECTION", direction.toString());
        bundle.putString("SOURCE", "BELRELIN");
        // The gender label comes from userSex: 1 gives "WOMAN" and any other value gives "MAN".
        bundle.putString("GENDER", (userSex == 1) ? "WOMAN":"MAN");
        mFirebaseAnalytics.logEvent("SWIPE_CARD",bundle);
        cardsAdapter.notifyDataSetChanged();
    }

    /* Dialog box for showing possible match count */
    public void showPopup(String onlineStatusMessage) {
        popupDialog.setContentView(R.layout.custompopup);
        TextView onlineText = popupDialog.findViewById(R.id.popup_onlinetext);
        onlineText.setText(onlineStatusMessage);

        Button popupbutton = popupDialog.findViewById(R.id.btnfollow);
        popupbutton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                popupDialog.dismiss();
            }
        });
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
    }

    /**
     * Shows the remaining time in the current hour window. Example: window started 25 minutes ago,
     * so elapsed 1,500,000 ms mod 3,600,000 leaves 2,100,000 ms (35 min) to count down. At 70
     * minutes countToAdd is 1 and it returns without showing.
     */
    public void showSwipeLimitPopup() {
        popupDialog.setContentView(R.layout.swipelimit_popup);
        TextView coundownText = popupDialog.findViewById(R.id.coundownText);
        Long currentTime = new Date().getTime();
        // With no known start, the window starts now, and the identity check below then returns
        // without a popup.
        if (firstSwipeTime == null) {
            firstSwipeTime = currentTime;
        }
        swipeLeftTime = swipeLimitTime - ((currentTime - firstSwipeTime) % swipeLimitTime);
        int countToAdd = (int) ((currentTime - firstSwipeTime) / swipeLimitTime);
        if (countToAdd > 0 || firstSwipeTime == currentTime) {
            return;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Ticks once per second with the remaining time; when it finishes the label shows the
        // kaydirmayaBasla string.
        countDownTimer = new CountDownTimer(swipeLeftTime, 1000) {
            public void onTick(long millisUntilFinished) {
                coundownText.setText(formatMilliSecondsToTime(millisUntilFinished));

            }

            public void onFinish() {
                coundownText.setText(R.string.kaydirmayaBasla);
            }
        };
        countDownTimer.start();

        // The premium button opens BillingActivity and closes the popup.
        Button premiumPurchaseButton = popupDialog.findViewById(R.id.btnGetPremium);
        premiumPurchaseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(getContext(), BillingActivity.class);
                startActivity(intent);
                popupDialog.dismiss();
            }
        });
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();

    }

    /**
     * Splits milliseconds into hours, minutes and seconds. Example: 2,100,000 ms gives 0 h, 35
     * min, 0 s, shown as "00 : 35 : 00". Hours wrap at 24.
     */
    private String formatMilliSecondsToTime(long milliseconds) {

        int seconds = (int) (milliseconds / 1000) % 60;
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
        int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
        return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads to two digits: 7 becomes "07", 0 becomes "00", and 42 stays "42".
     */
    private String twoDigitString(long number) {
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /* Superlike Swipe */
    private void superSwipe() {

        SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                .setDirection(Direction.Top)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(new AccelerateInterpolator())
                .build();
        manager.setSwipeAnimationSetting(setting);
        if (superlikeCount > 0 && superlike == true) {
            cardStackView.swipe();
            superlike = false;
        } else if (superlike == true) {
            Toast.makeText(getActivity(), R.string.superLikeHakkiBitti, Toast.LENGTH_LONG).show();
            superlike = false;
        }
    }


    @Override
    public void onCardAppeared(View view, int position) {
    }

    @Override
    public void onCardRewound() {
    }

    @Override
    public void onCardCanceled() {
    }

    @Override
    public void onCardDisappeared(View view, int position) {
    }


    /* new match found */
    private void isConnectionMatch(String userId) {
        DatabaseReference userDb = usersDb.child(currentUId).child("connections").child("yeps").child(userId);
        userDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ToastUtil.show(getActivity(), R.string.yeniBaglanti, ToastUtil.TOAST_INFO);

                    DatabaseReference chatDb = FirebaseDatabase.getInstance().getReference().child("Chat");
                    // push() creates a new unique key without a server round trip; both users'
                    // match entries use this same id.
                    String chatID = chatDb.push().getKey();

                    MetaData metaData = new MetaData(chatID, currentUId);
                    // getKey() here is the last path segment, which is userId, so the other user's
                    // match entry names the current user.
                    usersDb.child(dataSnapshot.getKey()).child("connections").child("matches").child(chatID).setValue(metaData);

                    metaData = new MetaData(chatID, userId);
                    usersDb.child(currentUId).child("connections").child("matches").child(chatID).setValue(metaData);

                    chatDb.child(chatID).child("active").setValue(true);


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /* Checking user sex to display possible matches */
    public void checkUserSex() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            return;
        }
        usersDb.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.child("sex").getValue() != null) {

                    userSex = Integer.valueOf(dataSnapshot.child("sex").getValue().toString());
                    String onlineStatusMessage = getResources().getString(R.string.onlinePopupMessage);
                    Locale current = getResources().getConfiguration().locale;
                    // The placeholder NUMBER is replaced by a random figure from 100 to 299, since
                    // nextInt(200) returns 0 to 199.
                    onlineStatusMessage = onlineStatusMessage.replace("NUMBER", String.valueOf(new Random().nextInt(200) + 100));

                    // Only the values 1 and 2 fill in the GENDER placeholder and oppositeUserSex;
                    // the word is English when the locale language is "en".
                    switch (userSex) {
                        case 1:
                            onlineStatusMessage = onlineStatusMessage.replace("GENDER", current.getLanguage().equals("en") ? "MEN": "ERKEK");
                            oppositeUserSex = 2;
                            break;
                        case 2:
                            onlineStatusMessage = onlineStatusMessage.replace("GENDER", current.getLanguage().equals("en") ? "WOMEN": "KADIN");
                            oppositeUserSex = 1;
                            break;
                    }

                    showPopup(onlineStatusMessage);
                    // Card loading begins only after the opposite sex is known, because the filter
                    // depends on oppositeUserSex.
                    getOppositeSexUsers();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads one user's record and appends a card directly to rowItems once the image URL resolves.
     * Unlike the paging path, it skips the shuffle buffer and usersInStack; users without an image
     * or with "default" are not added.
     */
    private void getUser(String userId) {
        usersDb.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final HashMap userMap = (HashMap<String, Object>) dataSnapshot.getValue();
                Log.d(TAG, String.valueOf(userMap));

                String imageUri = (String) userMap.get("profileImageUrl");
                if (imageUri != null && !imageUri.equals("default")) {

                    storageRef.child(imageUri).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            cards item = new cards(userId, userMap.get("name").toString(), uri);
                                    rowItems.add(item);
                                    cardsAdapter.notifyDataSetChanged();

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Adds newValue to the coin total cached by FirebaseListener and writes the sum, e.g. 12 + 5 =
     * 17. It always returns false.
     */
    private boolean updateFirebaseCoins(int newValue) {
        String userId = SharedUtil.getDefaults("shared_userId", getContext().getApplicationContext());
        int calculatedCoinValue = FirebaseListener.getCurrentCoin() + newValue;
        FirebaseListener.getCoinReference(userId).setValue(calculatedCoinValue);
        return false;
    }

    private void updateLastSuperlikeAdded() {
        // Uses the user id stored in shared preferences, the same id the subscription check uses.
        String userId = SharedUtil.getDefaults("shared_userId", getContext().getApplicationContext());
        // same format as the one parsed when checking the last superlike grant
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        // getting current date and time using Date class
        Date df = new Date();
        String date = sdf.format(df);
        FirebaseListener.getLastSuperlikeAddedReference(userId).setValue(date);
    }


    /**
     * Fills the stack up to 10 cards by paging through Users in key order, 50 keys at a time. Each
     * page keeps users of the opposite sex with a profile image that this user has not already
     * liked or skipped. Resolved cards go through the shuffle buffer, and it calls itself again
     * until the stack is full or the keys run out.
     */
    public void getOppositeSexUsers() {
        Log.d(TAG, "usersInStack: "+usersInStack);
        // Ten or more cards already loaded, so no query is made.
        if (usersInStack >= 10) {
            return;
        }
        Query db = usersDb.orderByKey();
        Log.d(TAG, "lastKey: "+lastKey);

        // The previous page did not move lastKey, so there are no unseen keys left; leftover
        // buffered cards are flushed and paging stops.
        if (lastKey != null && prevLastKey != null && prevLastKey.equals(lastKey)) {
            addArrayToStack();
            return;
        }
        if (lastKey != null) {
            db = db.startAfter(lastKey);
        }
        // Remembered so the next call can tell whether this page added any new key.
        prevLastKey = lastKey;

        // One-shot read of the next 50 users after lastKey; failures are shown as a toast and
        // logged.
        db.limitToFirst(50).get().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    ToastUtil.show(getActivity(), task.getException().getMessage(), "toast_warning");

                    Log.e("firebase", "Error getting data", task.getException());
                }
                else {
                    try {
                        HashMap userRecords = (HashMap) task.getResult().getValue();
                        // No records after lastKey: flush whatever is buffered and stop.
                        if (userRecords == null) { addArrayToStack(); return; }
                       for(Object key : userRecords.keySet()) {

                           if (usersSet.contains(key)) {
                               continue;
                           }

                           // The key is recorded before any filtering, so rejected users still
                           // advance paging and are not visited again.
                           lastKey = (String) key;
                           usersSet.add((String) key);

                           HashMap eachUserRecord = (HashMap) userRecords.get(key);
                           HashMap connections = (HashMap) eachUserRecord.get("connections");
                           if (connections == null) connections = new HashMap();
                           HashMap yeps = (HashMap) connections.get("yeps");
                           HashMap nope = (HashMap) connections.get("nope");
                           // Users without a "sex" value are skipped.
                           if (eachUserRecord.get("sex") == null) continue;
                           Integer valueSex = Integer.valueOf(eachUserRecord.get("sex").toString());

                           if (yeps == null) yeps = new HashMap();
                           if (nope == null) nope = new HashMap();

                           // The target's connections record whether this user already liked or
                           // skipped them; either one hides the card.
                           if (nope.get(currentUId) != null || yeps.get(currentUId) != null ) {
                               continue;
                           }

                               if (valueSex != oppositeUserSex) {
                                   continue;
                               }

                           Log.d("firebase", "adding it to stack");
                           String imageUri = (String) eachUserRecord.get("profileImageUrl");
                           // Only users with a real profile image get a card; a missing image or
                           // "default" skips them.
                           if (imageUri != null && !imageUri.equals("default")) {
                               storageRef.child(imageUri).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                   @Override
                                   public void onSuccess(Uri uri) {
                                       cards item = new cards((String) key, eachUserRecord.get("name").toString(), uri);
                                       addCardToArray(item);
                                       // The count grows only when the image URL resolves, which
                                       // happens after this loop.
                                       usersInStack += 1;
                                       ProgressDialog.getInstance(getActivity()).hideDialog();
                                       cardsAdapter.notifyDataSetChanged();
                                   }
                               }).addOnFailureListener(new OnFailureListener() {
                                   @Override
                                   public void onFailure(@NonNull Exception e) {
                                   }
                               });
                           }
                       }
                        // Because URLs resolve asynchronously, usersInStack usually has not grown
                        // yet here, so another page is requested; this goes on until the count
                        // reaches 10 or a page adds no new key.
                        if (usersInStack < 10) {
                            getOppositeSexUsers();
                        }
                    } catch (Exception exception) {
                        Log.e(TAG,exception.toString());
                    }
                }
            });

    }

    /**
     * Buffers a resolved card and flushes the buffer into the stack once it holds 10 or more.
     */
    private void addCardToArray(cards card) {
        cardsHolder.add(card);
        if (cardsHolder.size() >= 10) {
            addArrayToStack();
        }
    }

    /**
     * Shuffles the buffered cards so they do not follow key order, appends them after the cards
     * already in the stack, empties the buffer and refreshes the view.
     */
    private void addArrayToStack() {

            Collections.shuffle(cardsHolder);
            for (cards item : cardsHolder) {
                rowItems.add(item);
            }
            cardsHolder.removeAll(cardsHolder);
            cardsAdapter.notifyDataSetChanged();

    }

    /**
     * Loads the swipe window start from the database and either resets the allowance or loads the
     * stored count, then performs the pending button swipe if the user may swipe. Example: a
     * window that began 90 minutes ago gives countToAdd = 1, so the count resets to 10 and the
     * window restarts now.
     */
    public void isCardSwipeable() {
        DatabaseReference swipeStartDateDb = usersDb.child(currentUId).child("swipeStartTime");
        swipeStartDateDb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy");
                Date today = new Date();
                Long currentTime = today.getTime();
                if (dataSnapshot.getValue() != null) {
                   firstSwipeTime = Long.valueOf(dataSnapshot.getValue().toString());
               }

                int countToAdd = (int) ((currentTime - firstSwipeTime) / swipeLimitTime);
                // No stored start or at least one full hour elapsed: a new window opens with 10
                // swipes. The day is stored as dd/MM/yyyy and the start as epoch milliseconds.
                if (dataSnapshot.getValue() == null || countToAdd >= 1) {
                    swipeCount = 10;
                    usersDb.child(currentUId).child("swipeCount").setValue(swipeCount);
                    usersDb.child(currentUId).child("swipeStartDate").setValue(simpleDateFormat.format(today));
                    usersDb.child(currentUId).child("swipeStartTime").setValue(today.getTime());
                    firstSwipeTime = today.getTime();
                    // The count was just set to 10, so the swipe that triggered this check goes
                    // ahead.
                    if((premium || swipeCount > 0)) {
                        cardStackView.swipe();
                    }
                } else {
                    usersDb.child(currentUId).child("swipeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The window is still open, so the stored remaining count is used; the
                            // card moves only if swipes remain or the user is premium.
                            swipeCount = Integer.valueOf(String.valueOf(dataSnapshot.getValue()));
                            if(premium || swipeCount > 0) {
                                cardStackView.swipe();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

}
