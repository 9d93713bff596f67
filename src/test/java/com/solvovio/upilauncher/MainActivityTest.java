/*
 * Runs MainActivity under Robolectric against an in-memory SQLite inbox. Each test fills the inbox
 * with Phone.receive, starts the launcher intent with or without the SMS permissions, and reads
 * what the activity shows in its ExpandableListView. Rows are found by their position among the
 * list's visible children, so an expanded group pushes every later group down by one child row.
 * Launch and payment tests first register an app for the exact pay link, then read the started
 * intents back from the activity's shadow.
 */
package com.solvovio.upilauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.solvovio.upilauncher.Adapters.ExpandableListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import phone.Phone;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.Phone.text;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Also imported by SmsReceiverTest, which cuts CAFE at index 12 so that it spans two PDUs.
     */
    static final String SHOP = "upi://pay?pa=shop@upi&pn=Shop&am=10.00";
    static final String CAFE = "upi://pay?pa=cafe@upi&pn=Cafe&am=2.50";

    @Before
    public void setUp() {
        Phone.inbox();
    }

    /** Lets an app take the link, as an installed payment app does. */
    static void installPaymentApp(String link) {
        ResolveInfo app = new ResolveInfo();
        app.isDefault = true;
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "pay.app";
        app.activityInfo.name = "Pay";
        // The app is registered for a VIEW intent of this exact link only, so CAFE stays
        // unresolved in tests that install only SHOP.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
    }

    static MainActivity startGranted(Intent intent) throws Exception {
        // Granting both permissions before creation lets the activity load the inbox at start,
        // instead of asking for the permissions as in asksForTheSmsPermissionThenLoadsOrCloses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECEIVE_SMS, READ_SMS);
        return (MainActivity) Phone.start(intent);
    }

    private static ExpandableListView list(Activity activity) {
        // Runs the queued main-thread work so that the list's children exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.sms_listview);
    }

    private static View row(Activity activity, int position) {
        // Positions count visible child views, and an expanded group's child row comes right after
        // its group row.
        return list(activity).getChildAt(position);
    }

    @Test
    public void listsInboxSmsWithPayLinksNewestFirst() throws Exception {
        // 3 * 24 * 60 = 4320 minutes, three days back, so this row's time shows as "MMM dd", while
        // the zero-minute SMS shows as "hh:mm a".
        Phone.receive("VK-OLD", 3 * 24 * 60, "Rent " + CAFE);
        Phone.receive("AD-NEWS", 1, "No pay link in https://news.in");
        Phone.receive("VM-SHOP", 0, "Pay " + SHOP);

        MainActivity activity = startGranted(Phone.launcher());

        ExpandableListView list = list(activity);
        // Two groups, because the SMS with only an https link is not listed.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("VM-SHOP", text(row(activity, 0), R.id.sms_sender));
        assertTrue(text(row(activity, 0), R.id.sms_time).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("VK-OLD", text(row(activity, 1), R.id.sms_sender));
        // The expected date uses the same three days in milliseconds: 3 * 24 * 3600000 =
        // 259200000.
        assertEquals(new SimpleDateFormat("MMM dd").format(new Date(System.currentTimeMillis() - 3 * 24 * 3600000L)),
                text(row(activity, 1), R.id.sms_time));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void showsTheEmptyTextWithoutPayLinks() throws Exception {
        Phone.receive("AD-NEWS", 1, "No pay link here");

        MainActivity activity = startGranted(Phone.launcher());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        // With no pay SMS, the list has no adapter at all, rather than an empty one.
        assertNull(list(activity).getExpandableListAdapter());
    }

    @Test
    public void asksForTheSmsPermissionThenLoadsOrCloses() throws Exception {
        Phone.receive("VM-SHOP", 0, SHOP);

        // Started without the permissions, so the activity is expected to request them instead of
        // loading.
        MainActivity asked = (MainActivity) Phone.start(Phone.launcher());
        ShadowActivity.PermissionsRequest request = shadowOf(asked).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {RECEIVE_SMS, READ_SMS}, request.requestedPermissions);
        assertNull(list(asked).getExpandableListAdapter());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECEIVE_SMS, READ_SMS);
        // Grant results of 0 are PERMISSION_GRANTED, after which the one pay SMS is expected in
        // the list.
        asked.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0, 0});
        assertEquals(1, list(asked).getExpandableListAdapter().getGroupCount());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECEIVE_SMS, READ_SMS);
        MainActivity denied = (MainActivity) Phone.start(Phone.launcher());
        // Results of -1 are PERMISSION_DENIED; the activity is expected to show perm_error in a
        // toast and finish.
        denied.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {-1, -1});
        assertEquals(denied.getString(R.string.perm_error), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    /** Taps a row of the list and returns its expanded child. */
    private static View expand(Activity activity, int position) {
        ExpandableListView list = list(activity);
        // Clicking a group row expands it, and its child row then appears at position + 1.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return row(activity, position + 1);
    }

    @Test
    public void tappingARowShowsItsBodyAndButtons() throws Exception {
        Phone.receive("VM-SHOP", 0, "Pay " + SHOP);

        View child = expand(startGranted(Phone.launcher()), 0);

        assertEquals("Pay " + SHOP, text(child, R.id.sms_msg));
        assertEquals(View.VISIBLE, child.findViewById(R.id.launch_upi_button).getVisibility());
        assertEquals(View.VISIBLE, child.findViewById(R.id.done_button).getVisibility());
    }

    @Test
    public void launchOpensEachPayLinkOrTheStoreSearch() throws Exception {
        // One SMS holding two pay links and an https link, with an app installed only for SHOP.
        Phone.receive("VM-SHOP", 0, "Pay " + SHOP + " or " + CAFE + " see https://shop.in");
        installPaymentApp(SHOP);
        MainActivity activity = startGranted(Phone.launcher());

        expand(activity, 0).findViewById(R.id.launch_upi_button).performClick();

        // Robolectric hands back the most recent start first.
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse(activity.getString(R.string.playstore_search_url)), store.intent.getData());
        // -1 is the request code recorded for a start that expects no result; 80 is the code the
        // payment result comes back with.
        assertEquals(-1, store.requestCode);
        ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse(SHOP), payment.intent.getData());
        assertEquals(80, payment.requestCode);
        // Exactly two activities were started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void doneDimsTheRowsNowAndAfterARestart() throws Exception {
        Phone.receive("VM-CAFE", 1, CAFE);
        Phone.receive("VM-SHOP", 0, SHOP);
        MainActivity activity = startGranted(Phone.launcher());

        expand(activity, 0).findViewById(R.id.done_button).performClick();
        // The group marked done has alpha 0.5, its expanded child 0.3 and the untouched next group
        // 1. VM-CAFE is at position 2 because the open child takes position 1.
        assertEquals(0.5f, row(activity, 0).getAlpha(), 0);
        assertEquals(0.3f, row(activity, 1).getAlpha(), 0);
        assertEquals(1f, row(activity, 2).getAlpha(), 0);
        expand(activity, 2).findViewById(R.id.done_button).performClick();

        // A fresh activity reads the inbox again, and both rows stay dimmed, so the done state
        // outlives the activity.
        MainActivity restarted = startGranted(Phone.launcher());
        assertEquals(0.5f, row(restarted, 0).getAlpha(), 0);
        assertEquals(0.5f, row(restarted, 1).getAlpha(), 0);
    }

    @Test
    public void aDataUriExpandsTheSmsHoldingItsPath() throws Exception {
        Phone.receive("VM-CAFE", 1, "Ref 123 " + CAFE);
        Phone.receive("VM-SHOP", 0, "Ref 99 " + SHOP);

        // The URI's last segment, 123, occurs only in VM-CAFE's body "Ref 123 ...". That SMS is
        // group 1 because VM-SHOP is newer.
        MainActivity activity = startGranted(Phone.launcher().setData(Uri.parse("upilauncher://sms/123")));

        ExpandableListView list = list(activity);
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void thePaymentResultShowsAToast() throws Exception {
        Phone.receive("VM-SHOP", 0, SHOP);
        installPaymentApp(SHOP);
        MainActivity activity = startGranted(Phone.launcher());
        expand(activity, 0).findViewById(R.id.launch_upi_button).performClick();
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled result with no response extra shows no toast.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_CANCELED, new Intent());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The response's Status, txnId and txnRef are expected in the toast, with no space between
        // the txnId and txnRef parts; responseCode does not appear.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R9"));
        assertEquals("Status:SUCCESS txnId:T1txnRef:R9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSmsRemovesJustTheRowsWithThatBodyAndSender() throws Exception {
        // Only the first two SMS match both the body SHOP and the sender VM-SHOP. The VM-SHOP SMS
        // with CAFE and the VM-CAFE SMS with SHOP must survive.
        Phone.receive("VM-SHOP", 2, SHOP);
        Phone.receive("VM-SHOP", 1, SHOP);
        Phone.receive("VM-SHOP", 0, CAFE);
        Phone.receive("VM-CAFE", 0, SHOP);
        MainActivity activity = startGranted(Phone.launcher());

        ((ExpandableListAdapter) list(activity).getExpandableListAdapter()).deleteSMS(activity, SHOP, "VM-SHOP");

        // Sorted by _id, the two survivors come back in the order they were inserted: VM-SHOP with
        // CAFE, then VM-CAFE with SHOP.
        Cursor left = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] {"address", "body"}, null, null, "_id");
        assertEquals(2, left.getCount());
        left.moveToFirst();
        assertEquals(CAFE, left.getString(1));
        left.moveToNext();
        assertEquals("VM-CAFE", left.getString(0));
    }
}
