/*
 * Shows SMS messages as an expandable list with one group per SMSData and exactly one child under
 * it. The group row shows sender and time, and the child row shows the body plus two buttons. The
 * caller passes in the SMS list and seen-ID set, and the Done button changes both. It also saves
 * the set to MainActivity.sharedPreferences, where listOutSms reads it back on the next load. The
 * Launch button assumes the context is a MainActivity so that the payment app's result comes back
 * to that activity.
 */
package com.solvovio.upilauncher.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solvovio.upilauncher.MainActivity;
import com.solvovio.upilauncher.Model.SMSData;
import com.solvovio.upilauncher.R;
import com.solvovio.upilauncher.Utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Same value as MainActivity's LAUNCHER_REQUEST_CODE, so MainActivity.onActivityResult
     * recognises results started from this adapter.
     */
    private static final int LAUNCHER_REQUEST_CODE = 80;

    private final Context _context;
    private final List<SMSData> _smsList;
    /**
     * Shared with the caller rather than copied: IDs added by the Done button are visible to
     * whoever built the adapter.
     */
    private final ArraySet<String> _seenIdList;

    //Expandable list item adapter constructor
    public ExpandableListAdapter(Context context, List<SMSData> smsList, ArraySet<String> seenIdList) {
        _context = context;
        _smsList = smsList;
        _seenIdList = seenIdList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Ignores childPosition and returns the group's own SMSData; this works only because
        // getChildrenCount reports a single child per group.
        return this._smsList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0 in practice, since each group has one child.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The holder is a plain local and is never stored as a view tag, so it gives no reuse
        // between calls.
        final SMSData smsData = (SMSData) getChild(groupPosition,childPosition);
        final ViewHolder holder = new ViewHolder();

        /**
         * The UI below is for children list item. Currently showing SMS message, UPI launch button and Done button
         * done button marks the SMS as Id as seen/done.
         * Launch UPI button extracts the UPI urls from the SMS and opens a UPI payment app for them
         */

        LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and a new row is inflated on every call.
        convertView = inflater.inflate(R.layout.sms_row_child_view, null);

        holder.smsMessage = convertView.findViewById(R.id.sms_msg);
        holder.launchUpi = convertView.findViewById(R.id.launch_upi_button);
        holder.doneButton = convertView.findViewById(R.id.done_button);

        holder.smsMessage.setText(smsData.getBody());

        // Seen rows are dimmed: the child to 0.3 alpha, and the header in getGroupView to 0.5.
        if(smsData.getSeen())
            convertView.setAlpha(0.3f);

        holder.launchUpi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> urls = CommonUtils.retrieveLinks(smsData.getBody());

                // Each extracted link containing a UPI pay URL starts its own activity, so a body
                // with two such links launches twice.
                for (String url : urls) {
                    if (url.contains("upi://pay?")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // A count of zero means no installed app can handle the UPI URL, so the
                        // user is sent to the Play Store search URL from resources instead.
                        List<ResolveInfo> list = _context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        boolean isIntentSafe = list.size() > 0;

                        if (isIntentSafe) {
                            ((MainActivity)_context).startActivityForResult(intent, LAUNCHER_REQUEST_CODE);
                        } else {
                            _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_context.getString(R.string.playstore_search_url))));
                        }
                    }
                }


            }
        });
        holder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _seenIdList.add(smsData.getId());
                // ArraySet.toString gives text like "{12, 40}", and stripping the braces leaves
                // "12, 40". listOutSms later removes the spaces and splits on commas to rebuild
                // the set. commit writes synchronously before the list refreshes.
                MainActivity.sharedPreferences.edit().putString("seenIdList",_seenIdList.toString().replace("{","").replace("}","")).commit();
                // groupPosition was captured when the row was bound, so it must still index the
                // same SMS when the button is clicked.
                _smsList.get(groupPosition).setSeen(true);
                // Rebinds every row so the dimmed alpha for the newly seen message appears.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._smsList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._smsList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group IDs are positions, consistent with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SMSData smsData = (SMSData) getGroup(groupPosition);
        final ViewHolder holder = new ViewHolder();

        /**
         * This section has UI of SMS list items when it is in head state.
         * It currently shows SMS date/time at the moment and SMS number/Sender.
         * All head item of SMS list has expand arrow to expand and show children content
         */

        LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.sms_row_head_view, null);

        holder.smsSender = convertView.findViewById(R.id.sms_sender);
        holder.smsTime = convertView.findViewById(R.id.sms_time);

        holder.smsSender.setText(smsData.getNumber());
        holder.smsTime.setText(smsData.getTime());
        if(smsData.getSeen())
            convertView.setAlpha(0.5f);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ViewHolder {

        TextView smsSender,smsTime;
        TextView smsMessage;
        Button launchUpi, doneButton;
    }


    /**
     * Deletes the inbox SMS matching the given body and sender
     * @param context
     * @param message
     * @param number
     */
    public void deleteSMS(Context context, String message, String number) {
        // Scans the whole inbox and deletes every row whose body and address both equal the
        // arguments exactly, so duplicate messages are all removed.
        Cursor c = null;
        try {
            Log.e("Deleting SMS from inbox","");
            Uri uriSms = Uri.parse("content://sms/inbox");
            c = context.getContentResolver().query(uriSms,
                    new String[] { "_id", "thread_id", "address",
                            "person", "date", "body" }, null, null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    long threadId = c.getLong(1);
                    String address = c.getString(2);
                    String name = c.getString(3);
                    String date = c.getString(4);
                    String msg = c.getString(5);
                    // A null body or address in a row makes equals throw. The catch block then
                    // logs the error and ends the scan early.
                    if (message.equals(msg) && address.equals(number)) {
                        Log.e("Deleting SMS with id: " + threadId,"");
                        context.getContentResolver().delete(
                                Uri.parse("content://sms/" + id), null, null);
                        notifyDataSetChanged();
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("Could not delete SMS from inbox: " + e.getMessage(),"");
        } finally {
            // Closing in finally releases the cursor even when a query or delete fails part way
            // through.
            if (c != null) c.close();
        }
    }
}
