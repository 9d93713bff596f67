package com.solvovio.upilauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.solvovio.upilauncher.Utils.CommonUtils;

import java.util.ArrayList;

/**
 * For each incoming SMS that contains a UPI pay link, starts MainActivity with every link found in
 * it.
 */
public class SmsReceiver extends BroadcastReceiver {

    public SmsReceiver(){}

    /**
     * This callback is triggered on every SMS received.
     * It first collects all data for SMS then checks it for a UPI payment link.
     * If UPI found then it pass url to MainActivity to kich start process to automaticaly opne UPI payment app installed
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //Bunde variable to collect extra data from sms
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        SmsMessage[] messages;
        {
            String phoneNumber = "";
            String messageBody = "";
            //retrieve the SMS message received
            Object[] pdu = (Object[]) bundle.get("pdus");
            messages = new SmsMessage[pdu.length];
            // if the SMS message is not empty
            if (pdu.length > 0) {
                // A long SMS arrives as several PDUs. Joining the bodies lets a link split across
                // parts be found whole.
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
                    phoneNumber += messages[i].getOriginatingAddress();
                    messageBody += messages[i].getMessageBody();

                }
            }
            if (messageBody.contains("upi://pay?")) {
                ArrayList<String> urls = CommonUtils.retrieveLinks(messageBody);
                Intent smsIntent = new Intent(context, MainActivity.class);
                // Required to start an activity from a receiver's non-activity context.
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                smsIntent.putExtra("urls", urls);
                context.startActivity(smsIntent);
            }
        }

        }

}
