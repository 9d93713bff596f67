/*
 * The start: does the phone's part under Robolectric and no more. It registers the SMS provider
 * stand-in, fills the inbox from a tab-separated file (sender, minutes before now, body), grants the
 * SMS permissions, starts the manifest's launcher activity and prints what the screen then lists.
 *   mvn -B -q test -Dtest=Phone -Dinbox=stubs/inbox.tsv
 */
package phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solvovio.upilauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Registers the stand-in for content://sms. */
    public static SmsProvider inbox() {
        return Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /** Puts one SMS in the inbox, received the given minutes before now. */
    public static void receive(String sender, long minutesAgo, String body) {
        ContentValues values = new ContentValues();
        values.put("address", sender);
        values.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        values.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /** Starts the activity that the intent names, as the phone does. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The manifest's launcher intent. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void start() throws Exception {
        inbox();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("inbox", "stubs/inbox.tsv")))) {
            String[] sms = line.split("\t", 3);
            if (sms.length == 3) receive(sms[0], Long.parseLong(sms[1]), sms[2]);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        Activity activity = start(launcher());

        ExpandableListView list = activity.findViewById(R.id.sms_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        TextView empty = activity.findViewById(R.id.empty_text);
        if (empty.getVisibility() == View.VISIBLE) System.out.println(empty.getText());
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            View head = adapter.getGroupView(i, false, null, list);
            View child = adapter.getChildView(i, 0, false, null, list);
            System.out.println(text(head, R.id.sms_sender) + "\t" + text(head, R.id.sms_time) + "\t"
                    + text(child, R.id.sms_msg) + (head.getAlpha() < 1 ? "\t(done)" : ""));
        }
    }

    /** The text of a row's TextView. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
