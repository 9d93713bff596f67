/*
 * Sends SMS_RECEIVED broadcasts with hand-built PDUs and checks which activity, if any, the app
 * starts. When the SMS parts, taken together, hold pay links, the start carries those links in a
 * "urls" string list; without a pay link nothing starts. Starting MainActivity with that intent is
 * expected to show one dialog per link, each closed by its own submit or later button.
 */
package com.solvovio.upilauncher;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import phone.Phone;

import static com.solvovio.upilauncher.MainActivityTest.CAFE;
import static com.solvovio.upilauncher.MainActivityTest.SHOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** An SMS-DELIVER PDU from 9876543210 with a UCS-2 body, as the radio hands it on. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[] {0, 0x04, 10, (byte) 0x81, (byte) 0x89, 0x67, 0x45, 0x23, 0x01});
        pdu.writeBytes(new byte[] {0, 0x08, 0x62, 0x21, 0x71, 0x01, 0, 0, 0});
        // The body is UTF-16BE bytes after a single byte that holds their length, so a body of at
        // most 127 characters keeps that byte correct.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    private static Intent receive(String... parts) {
        Application app = RuntimeEnvironment.getApplication();
        // Each string becomes its own PDU, like the parts of a long SMS.
        Object[] pdus = Arrays.stream(parts).map(SmsReceiverTest::pdu).toArray();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the activity the broadcast started, or null if none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPayRequestOpensOneDialogPerLink() throws Exception {
        Phone.inbox();
        MainActivityTest.installPaymentApp(SHOP);
        MainActivityTest.installPaymentApp(CAFE);

        // CAFE is cut after its first 12 characters, so the expected urls list holds the whole
        // CAFE link only if the two parts are joined before links are found.
        Intent started = receive("Pay " + SHOP + " or " + CAFE.substring(0, 12), CAFE.substring(12) + " today");
        assertEquals(Arrays.asList(SHOP, CAFE), started.getStringArrayListExtra("urls"));

        MainActivity activity = MainActivityTest.startGranted(started);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(2, dialogs.size());
        // Submitting the first dialog starts the SHOP payment with code 80 and closes only that
        // dialog.
        dialogs.get(0).findViewById(R.id.submit).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse(SHOP), payment.intent.getData());
        assertEquals(80, payment.requestCode);
        assertFalse(dialogs.get(0).isShowing());
        assertTrue(dialogs.get(1).isShowing());
        // "Later" closes the second dialog without starting a payment.
        dialogs.get(1).findViewById(R.id.later_text).performClick();
        assertFalse(dialogs.get(1).isShowing());
    }

    @Test
    public void anSmsWithoutAPayLinkStartsNothing() {
        // An https link alone is not a pay link, so no activity starts.
        assertNull(receive("Your order is on its way: https://shop.in/track"));
    }
}
