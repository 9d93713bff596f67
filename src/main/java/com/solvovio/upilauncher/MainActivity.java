package com.solvovio.upilauncher;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvovio.upilauncher.Adapters.ExpandableListAdapter;
import com.solvovio.upilauncher.Model.SMSData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists inbox SMS that contain a UPI pay link. Opened from the launcher, by SmsReceiver with a
 * "urls" extra, or through a data URI whose path names a message to expand.
 */
public class MainActivity extends AppCompatActivity {

    //An integer value for launcher request code for startActivityForResult
    private static final int LAUNCHER_REQUEST_CODE = 80;

    //Bunde variable to pass data received from SmsReceiver
    Bundle bundle;

    //Class to store data from inbox
    Cursor cursor;

    /**
     * Set from the launching URI's path with slashes removed; listOutSms expands the first listed
     * SMS whose body contains it.
     */
    String msgId = null;

    //List to store sms list after processing inbox with specific UPI format
    List<SMSData> smsList;

    //SharedPReference to save SMS ID to keep tracks of it in it between app lives
    public static SharedPreferences sharedPreferences;

    TextView emptyTextView;
    ExpandableListView smsListView;
    ProgressBar progressBar;

    /**
     * Reuired runtime permission method by android M or newer
     * app asks for receive SMS Permission, and for read SMS Permission, which the inbox query needs
     * @return true if the permission still has to be granted by the user
     */
    private boolean requestSmsPermission() {
        boolean hasToGet = false;
        String permission = Manifest.permission.RECEIVE_SMS;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            String[] permission_list = new String[2];
            permission_list[0] = permission;
            permission_list[1] = Manifest.permission.READ_SMS;
            // Request code 1 must match the case in onRequestPermissionsResult, or the result is
            // ignored and the list never loads.
            ActivityCompat.requestPermissions(this, permission_list, 1);
            hasToGet = true;
        }
        return hasToGet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // True means the list is loaded later, from onRequestPermissionsResult, once the user
        // answers.
        boolean hasToActivate = requestSmsPermission();

        // Must be assigned before displaySmsData runs. listOutSms and the adapter's done button
        // both read this static field.
        sharedPreferences = getSharedPreferences("UPI_launcher", MODE_PRIVATE);

        progressBar = findViewById(R.id.progressBar);
        emptyTextView = findViewById(R.id.empty_text);

        smsListView = findViewById(R.id.sms_listview);

        Intent i = getIntent();
        Uri data = i.getData();
        // A path of "/123" becomes "123". Several segments are joined, so "/a/b" becomes "ab".
        if (data != null) msgId = data.getEncodedPath().replace("/", "");

        //if the permission is already granted, load the SMS list right away
        if (!hasToActivate)
            displaySmsData();
    }

    /**
     * Callback method for requestPermission()
     * Here it displays SMS data on listview if permission is granted
     * elese gives meaningfull message and closes app
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    displaySmsData();
                } else {
                    // permission denied, the app cannot work without it
                    Toast.makeText(this, getResources().getString(R.string.perm_error), Toast.LENGTH_SHORT).show();
                    // Closes every activity in this task, not only this one.
                    finishAffinity();
                }
            }
        }
    }

    /**
     * Called once the SMS permission is available
     * It checks if the activity is lauched by broadcast reciever or not
     * if it is then calls resumeUPIdata() to check use of UPI data after resuming
     * and then loads up existing old SMS data
     */
    private void displaySmsData() {
        // Any failure while reading the extras is only logged, so the inbox list below still
        // loads.
        try {
            bundle = getIntent().getExtras();

            if (bundle != null)
                resumeUPIdata();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", (e.getMessage() == null) ? e.toString() : e.getMessage());
        }
        listOutSms();
    }

    /**
     * Loops through received UPI urls and offers to open a UPI payment app for each of them
     */
    private void resumeUPIdata() {
        // SmsReceiver stores this as an ArrayList<String>. If the key is missing, the loop throws,
        // and the caller catches it.
        ArrayList<String> urls = (ArrayList<String>) bundle.get("urls");

        for (String url : urls) {
            if (url.contains("upi://pay?")) {
                upiAlert(url);
            }
        }
    }

    /**
     * Callback method which display SMS data on ListView.
     * Before that it checks for SMS IDz already marked as done/seen and store it in set and compare it with SMS object ID while listing up through inbox
     */
    private void listOutSms() {
        progressBar.setVisibility(View.VISIBLE);
        // Stored as "12, 40" (see the adapter's done button). Spaces are stripped and the string
        // is split on commas, giving {"12","40"}.
        final ArraySet<String> seenIdList = new ArraySet<>(Arrays.asList(sharedPreferences.getString("seenIdList", "").replace(" ","").split(",")));
        smsList = new ArrayList<>();


        Uri uriSms = Uri.parse("content://sms/inbox");
        // No projection and no sort order, so all columns come back in the provider's default
        // order.
        cursor = getContentResolver().query(uriSms, null, null, null, null);
        int smsPosition = -1;
        boolean isSmsExpandable = false;

        // moveToFirst is false on an empty inbox, so the list stays empty and the empty text is
        // shown.
        if (cursor.moveToFirst()) { // must check the result to prevent exception
            // Each pass reads the current row and then advances at the bottom of the loop. Keep
            // moveToNext as the last step.
            for (int i = 0; i < cursor.getCount(); i++) {
                String msgBody = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                String msgNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                String msgId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if (msgBody.contains("upi://pay?")) {
                    /**
                     * Make the SMS time relative: time of day for today, otherwise month and day
                     */
                    String smsDate = null;
                    SMSData mSms = new SMSData();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                    // The "date" column holds milliseconds since the epoch.
                    Long timestamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timestamp);
                    Date finaldate = calendar.getTime();
                    try {
                        // Formatting and re-parsing with yyyy-MM-dd cuts both dates to local
                        // midnight. The compare therefore asks only "same day?": 09:15 and 23:50
                        // today compare equal.
                        Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
                        Date receivedDate = dateFormat.parse(dateFormat.format(finaldate));
                        int compare = currentDate.compareTo(receivedDate);
                        if (compare == 0)
                            smsDate = timeFormat.format(finaldate);
                        else
                            smsDate = monthDayFormat.format(finaldate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mSms.setBody(msgBody);
                    mSms.setNumber(msgNumber);
                    mSms.setId(msgId);
                    mSms.setTime(smsDate);
                    mSms.setSeen(seenIdList.contains(msgId));
                    smsList.add(mSms);
                    // The local msgId (the _id column) hides the field, hence MainActivity.this.
                    // The field is matched as a substring of the body, and only the first match
                    // counts.
                    if (MainActivity.this.msgId!=null && !MainActivity.this.msgId.equals("") && msgBody.contains(MainActivity.this.msgId) && smsPosition==-1) {
                        //group position of the message in the list, not its inbox position
                        smsPosition=smsList.size() - 1;isSmsExpandable=true;
                    }
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        if (smsList.size() != 0) {
            // The adapter gets the same set instance, so ids it marks done are the ones it
            // persists.
            smsListView.setAdapter(new ExpandableListAdapter(MainActivity.this, smsList, seenIdList));
            if(isSmsExpandable) {
                // smsPosition is a group position, valid only because the adapter has one group
                // per smsList entry.
                smsListView.expandGroup(smsPosition);
                smsListView.setSelectedGroup(smsPosition);
            }
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cursor != null) cursor.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
    }

    /**
     * Callback method from resumeUPIdata()
     * It raises alert dialog to aleart the user that UPI data has been found.
     */
    private void upiAlert(final String upiUrl) {
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

        // Transparent window background, so only the inflated layout is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View dialogView = inflater.inflate(R.layout.aleart_view, null);

        TextView textView = dialogView.findViewById(R.id.textview);
        textView.setText(getString(R.string.upi_data_found));

        TextView later = dialogView.findViewById(R.id.later_text);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button okayButton = dialogView.findViewById(R.id.submit);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl));
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Without a matching app, startActivityForResult would throw
                // ActivityNotFoundException. Instead the store search URL is opened.
                boolean isIntentSafe = list.size() > 0;

                if (isIntentSafe) {
                    // The result comes back to onActivityResult under LAUNCHER_REQUEST_CODE.
                    MainActivity.this.startActivityForResult(intent, LAUNCHER_REQUEST_CODE);
                } else {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playstore_search_url))));
                }
                alertDialog.dismiss();

            }
        });

        alertDialog.setCancelable(true);
        // Back dismisses the dialog; a touch outside it does not.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The adapter launches with the same code 80, so results from both places arrive here.
        if(requestCode == LAUNCHER_REQUEST_CODE){
            if(resultCode==RESULT_OK){
                String backUrl="upi://response?"+ intent.getStringExtra("response");
                Uri uri = Uri.parse(backUrl);
                String status = uri.getQueryParameter("Status");
                String txnId = uri.getQueryParameter("txnId");
                String txnRef = uri.getQueryParameter("txnRef");
                String responseCode = uri.getQueryParameter("responseCode");
                String res = "Status:" + status + " txnId:" + txnId + "txnRef:" + txnRef;
                Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
                }
            }
    }
}
