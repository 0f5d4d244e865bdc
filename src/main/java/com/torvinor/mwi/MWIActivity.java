/*
 * Lists the voicemail state of each line held in MWIService.msgList as one row, showing the line
 * name, old and new message counts, and a listen button, and dials the line's voicemail number
 * from configuration. onCreate builds the first rows, turns off a pending notification light,
 * starts tracking call state, and registers for refresh broadcasts that add, refresh or remove
 * rows one protocol at a time. When there is exactly one line and it has a usable voicemail
 * number, that number is called at once and the activity finishes. itemList keeps the rows in the
 * order they were appended to childLayout after its initial children, and removal relies on that
 * order. onDestroy undoes what onCreate registered.
 */
package com.torvinor.mwi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvivik.config.ConfigManager;
import com.telvivik.config.SipManager;
import com.telvivik.mtservice.IASSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class MWIActivity extends Activity {
    private static final String TAG = "MWIActivity";

    private static final boolean DEBUG = false;

    /**
     * Broadcast handled by receiver; the PARAM_PROTOCOL extra names the line whose entry in
     * MWIService.msgList changed.
     */
    public static final String ACTION_REFRESH = "com.torvinor.mwi.ACTION_REFRESH";

    public static final String PARAM_PROTOCOL = "protocol";

    public static final String ACTION_CALLSET = "com.torvinor.settings.action.CSIPNSETTINGS";

    private LayoutInflater layoutInflater;

    private LinearLayout childLayout;

    /**
     * Views of one row, stored as the row view's tag. sipLine and dialButton carry the line's
     * protocol under the R.string.protocol key, and that tag is how rows are matched to msgList
     * entries.
     */
    class ItemHolder {
        TextView sipLine;

        TextView oldCount;

        TextView newCount;

        ImageButton dialButton;
    }

    private TextView titleView;

    private TextView cancelButton;

    private LinearLayout.LayoutParams LP_FF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);

    private LinearLayout buttonLayout;

    /**
     * Children the layout holds before any row is added, used as the offset of row views. Static,
     * so it is set again by each onCreate.
     */
    private static int INITIAL_CHILD_COUNT;

    /**
     * Protocol of the row whose dialog is open; the dialog's click handler reads it after
     * showDialog has returned.
     */
    private String protocolDial = null;

    /**
     * showDialog overwrites this for protocols starting with "sip", for example "sip2" gives "21"
     * + 1 = "211".
     */
    private String line = "210";
    
    /**
     * With no rows yet, it builds one for every msgList entry. Otherwise it adds a row for the
     * named protocol if none exists, or refreshes the existing one. A true result from build means
     * the new view is last in itemList, which is why get(size - 1) is added to the layout.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if (action.equals(ACTION_REFRESH)) {
                String protocol = intent.getStringExtra(PARAM_PROTOCOL);
                
                if (itemList.size() == 0) {
                    if (MWIService.msgList.size() > 0) {
                        for (int i = 0; i < MWIService.msgList.size(); i++) {
                            if (build(i)) {
                                childLayout.addView(itemList.get(itemList.size() - 1));
                            }
                        }
                    }
                } else {
                    if (!isExists(protocol)) {
                        // May be -1 when msgList has no entry for the protocol; build rejects
                        // negative positions, so nothing is added then.
                        int i = getPosByProtocol(protocol);
                        if (build(i)) {
                            childLayout.addView(itemList.get(itemList.size() - 1));
                        }
                    } else {
                        update(protocol);
                    }
                }
            }
        }
    };

    private View.OnClickListener mDialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialVoiceMail(v);
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                isRelease = true;
            } else {
                isRelease = false;
            }
        }
    };

    /**
     * True until the first call-state callback; the listener sets it true only when the call state
     * is idle.
     */
    private boolean isRelease = true;

    public static final Uri CONTENT_URI_BASE = Uri.parse("content://com.android.app.sets");

    private static final String AUTHORITY = "com.android.app.sets";

    private static final String SETTINGS_FILE = "settings";

    public static final Uri CONTENT_URI_XML = Uri.withAppendedPath(CONTENT_URI_BASE, SETTINGS_FILE);

    public static final String XML_VALUE = "value";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Lets the application reach this activity; onDestroy clears the reference again.
        MWIApp app = (MWIApp) getApplicationContext();
        app.setMWIActivityInstance(this);

        // Opening the list counts as seeing the notification, so the flag is cleared and the light
        // switched off only once.
        if (MWIService.isNotifyExists) {
            MWIService.isNotifyExists = false;
            MWIService.notifyLight(false);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        layoutInflater = LayoutInflater.from(this);
        childLayout = (LinearLayout) findViewById(R.id.childlayout);
        // Must be taken before rows are added, because removeChildByProtocol uses it as the offset
        // of the first row.
        INITIAL_CHILD_COUNT = childLayout.getChildCount();
        titleView = (TextView) findViewById(R.id.title);
        cancelButton = (TextView) findViewById(R.id.cancel);

        if (MWIService.msgList.size() > 0) {

            for (int i = 0; i < MWIService.msgList.size(); i++) {
                if (build(i)) {

                    childLayout.addView(itemList.get(itemList.size() - 1));
                }
            }
        }

        if (childLayout.getChildCount() < 4) {
            cancelButton.setText(getResources().getString(R.string.cancel));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH);
        // Registered after the initial rows exist, so the receiver's empty-list branch only runs
        // if none could be built here.
        registerReceiver(receiver, filter);
        
        // with a single line whose voicemail number is set, call the voicemail directly
        if(MWIService.msgList.size() == 1){
            HashMap<String, String> msg = MWIService.msgList.get(0);
            String protocol = msg.get("protocol");
            String vmNumber = msg.get("voicemail");
            if (!TextUtils.isEmpty(vmNumber)
                    && !"unknown".equalsIgnoreCase(vmNumber)) {
                // sendCallToVoiceMail looks the number up again from configuration by line; the
                // msg's "voicemail" value only decides whether to call. finish closes the list
                // before the user sees it.
                sendCallToVoiceMail(protocol);
                finish();
            }
        }

    }

    /**
     * Linear scan of the rows comparing each row's protocol tag; an empty list gives false.
     */
    private boolean isExists(String protocol) {
        boolean result = false;
        if (itemList.size() != 0) {
            ItemHolder holder = new ItemHolder();
            for (int i = 0; i < itemList.size(); i++) {
                View itemView = itemList.get(i);
                holder = (ItemHolder) itemView.getTag();

                if (holder.sipLine.getTag(R.string.protocol).equals(protocol)) {
                    return true;
                }
            }
            return result;
        } else {
            return result;
        }

    }

    public IASSettings getIASBinder() {
        return MWIApp.getInstance().getAndroidService();
    }

    /**
     * An empty msgList removes the row for the protocol. Otherwise the matching row is refreshed
     * from its msgList entry, or removed when that entry is gone, where getPosByProtocol returns
     * -1.
     */
    private void update(String protocol) {

        if (MWIService.msgList.size() == 0) {
            if (itemList.size() > 0) {
                removeChildByProtocol(protocol);
            }

        } else {
            ItemHolder holder = new ItemHolder();
            for (int i = 0; i < itemList.size(); i++) {

                View itemView = itemList.get(i);
                holder = (ItemHolder) itemView.getTag();
                if (holder.sipLine.getTag(R.string.protocol).equals(protocol)) {

                    int pos = getPosByProtocol(protocol);

                    if (pos != -1) {
                        holder.sipLine.setText(MWIService.msgList.get(pos).get("linename"));
                        holder.oldCount.setText(MWIService.msgList.get(pos).get("oldCount"));
                        holder.newCount.setText(MWIService.msgList.get(pos).get("newCount"));
                        String vmNumber = MWIService.msgList.get(pos).get("voicemail");
                        // A number counts as usable when it is non-empty and not "unknown" in any
                        // letter case; this sets the listen or disabled background.
                        if (!TextUtils.isEmpty(vmNumber)
                                && !vmNumber.equalsIgnoreCase("unknown")) {
                            holder.dialButton.setBackgroundResource(R.drawable.listen);
                        } else {
                            holder.dialButton.setBackgroundResource(R.drawable.unable_listen);
                        }
                        holder.dialButton.setTag(R.string.protocol, protocol);
                        holder.dialButton.setOnClickListener(mDialClickListener);
                    } else {
                        removeChildByProtocol(protocol);
                    }
                }

            }
        }
    }

    /**
     * Index of the msgList entry whose "protocol" value equals the argument, or -1; the first
     * match wins.
     */
    private int getPosByProtocol(String protocol) {
        if (MWIService.msgList.size() != 0) {

            for (int i = 0; i < MWIService.msgList.size(); i++) {
                if (MWIService.msgList.get(i).get("protocol").equals(protocol)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Index of the row in itemList with this protocol tag, or -1; because rows are kept in layout
     * order, this index also locates the view.
     */
    private int getItemPosByProtocol(String protocol) {
        if (itemList.size() != 0) {
            ItemHolder holder = new ItemHolder();
            for (int i = 0; i < itemList.size(); i++) {
                View itemView = itemList.get(i);
                holder = (ItemHolder) itemView.getTag();
                if (holder.sipLine.getTag(R.string.protocol).equals(protocol)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }

    }

    private void removeChildByProtocol(String protocol) {
        int removedPos = getItemPosByProtocol(protocol);
        if (removedPos != -1) {
            itemList.remove(removedPos);
            // Row i sits at INITIAL_CHILD_COUNT + i in childLayout, for example with 3 initial
            // children row 1 is child 4. Removing from both lists keeps them aligned.
            childLayout.removeViewAt(INITIAL_CHILD_COUNT + removedPos);
        }
    }

    private ArrayList<View> itemList = new ArrayList<View>();

    /**
     * Refreshes rows by position rather than by protocol, pairing row i with msgList entry i, so
     * itemList must have at least as many rows as msgList has entries. The line text is set to the
     * protocol, and the mwi_ drawables are used here.
     */
    private void update() {
        if (MWIService.msgList.size() != 0) {

            ItemHolder holder = new ItemHolder();
            for (int i = 0; i < MWIService.msgList.size(); i++) {

                View itemView = itemList.get(i);
                holder = (ItemHolder) itemView.getTag();

                String protocol = MWIService.msgList.get(i).get("protocol");
                holder.sipLine.setText(protocol);

                holder.oldCount.setText(MWIService.msgList.get(i).get("oldCount"));

                holder.newCount.setText(MWIService.msgList.get(i).get("newCount"));
                String vmNumber = MWIService.msgList.get(i).get("voicemail");
                if (!TextUtils.isEmpty(vmNumber)
                        && !vmNumber.equalsIgnoreCase("unknown")) {
                    holder.dialButton
                            .setBackgroundResource(R.drawable.mwi_unable_listen);
                } else {
                    holder.dialButton.setBackgroundResource(R.drawable.mwi_listen);
                }

                holder.dialButton.setTag(R.string.protocol, protocol);
                holder.dialButton.setOnClickListener(mDialClickListener);
            }
        }

    }

    private void dialVoiceMail(View v) {
        String protocol = (String) v.getTag(R.string.protocol);
        int line = Integer.valueOf(protocol.substring(3));
        String vmNumber = settingVoiceMailNumber(line);
        // Stays "unknown" when configuration has no number, and that sends the user to the dialog
        // instead of calling.
        String vmNumberWithProtocol = "unknown";
        if (vmNumber != null
                && vmNumber.length() != 0) {
            vmNumberWithProtocol = protocol + ":" + vmNumber;
        }
        if (!vmNumberWithProtocol.equals("unknown")) {
            // send dialVoiceMail
            sendCallToVoiceMail(protocol);
        } else {
            // show dialog
            showDialog(protocol);
        }
    }

    private String settingVoiceMailNumber(int line) {
        ConfigManager cm = ConfigManager.getInstance();
        String configKey = "SIP"+Integer.toString(line)+" MWI Num";
        String data = cm.getStringConfig("EUI CONFIG MODULE", "SIP Line List", configKey);
        return data;
    }

    private void showDialog(String protocol) {

        protocolDial = protocol;

        int lineNum = Integer.valueOf(protocolDial.substring(3));
        if (protocolDial.startsWith("sip")) {
            line = "21" + (lineNum - 1);
        }

        // Item order matters: index 0 is the settings entry and index 1 is dial, matching the
        // which checks below.
        String[] mItems = {
                MWIActivity.this.getString(R.string.setting),
                MWIActivity.this.getString(R.string.dial)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle(getString(R.string.dialog_title))
                .setItems(mItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings opens account settings at the "MWI Num" item for the
                        // upper-cased protocol, for example "SIP2", and keeps this activity open.
                        // Dial opens the dialer and then finishes.
                        if (which == 0) {
                            Intent intent = new Intent();
                            ComponentName component = new ComponentName("com.telvivik.settings",
                                    "com.telvivik.settings.Settings");
                            intent.setComponent(component);
                            intent.setAction("com.telvivik.settings.CallAccountSettings");
                            intent.putExtra("item", "MWI Num");
                            intent.putExtra("tag", protocolDial.toUpperCase());
                            // Needed because the settings screen belongs to another package and is
                            // started outside this activity's task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (which == 1) {
                            sendDialToVoiceMail(protocolDial);
                            finish();
                        }

                    }
                })
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Home, Back and Enter dismiss the dialog and consume the key; any other
                        // key is passed on.
                        boolean consumed = true;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HOME:
                            case KeyEvent.KEYCODE_BACK:
                                dialog.dismiss();
                                break;

                            case KeyEvent.KEYCODE_ENTER:
                                dialog.dismiss();
                                break;

                            default:
                                consumed = false;
                                break;
                        }
                        return consumed;
                    }
                })
                .create();

        builder.show();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call; a
     * null number gives an empty sip URI. The "line" extra is the line that SipManager maps the
     * protocol to.
     */
    private void sendDialToVoiceMail(String protocol) {
        SipManager sm = SipManager.getInstance();
        int externLine = sm.getLineFromProtocol(protocol);
        String number = settingVoiceMailNumber(externLine);
        Intent dialerIntent = new Intent(Intent.ACTION_DIAL, 
                Uri.fromParts("sip", number == null ? "" : number, null)); 
        dialerIntent.putExtra("line", externLine);
        startActivity(dialerIntent);
    }

    /**
     * ACTION_CALL_PRIVILEGED places the call directly, and is_video false makes it a voice call;
     * the number is read from configuration for the line SipManager maps the protocol to.
     */
    private void sendCallToVoiceMail(String protocol) {
        SipManager sm = SipManager.getInstance();
        int externLine = sm.getLineFromProtocol(protocol);
        String number = settingVoiceMailNumber(externLine);
        Intent dialerIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED, 
                Uri.fromParts("sip", number, null));
        dialerIntent.putExtra("line", externLine);
        dialerIntent.putExtra("is_video", false);
        startActivity(dialerIntent);
    }

    /**
     * Inflates a row for msgList entry pos, but only when its "linename" is non-empty. On success
     * the view is tagged with its holder and appended to itemList, and true is returned; the
     * caller adds it to the layout.
     */
    private boolean build(int pos) {
        boolean result = false;
        if (pos >= 0 && pos <= MWIService.msgList.size()) {
            View itemView = layoutInflater.inflate(R.layout.item, null);
            if (itemView != null) {

                String protocol = MWIService.msgList.get(pos).get("protocol");

                String name = MWIService.msgList.get(pos).get("linename");

                if (!TextUtils.isEmpty(name)) {
                    ItemHolder mItemHolder = new ItemHolder();
                    mItemHolder.sipLine = (TextView) itemView.findViewById(R.id.sipline);
                    mItemHolder.sipLine.setTag(R.string.protocol, protocol);
                    mItemHolder.sipLine.setText(name);

                    mItemHolder.oldCount = (TextView) itemView.findViewById(R.id.oldcount);
                    mItemHolder.oldCount.setText(MWIService.msgList.get(pos).get("oldCount"));

                    mItemHolder.newCount = (TextView) itemView.findViewById(R.id.newcount);
                    mItemHolder.newCount.setText(MWIService.msgList.get(pos).get("newCount"));

                    mItemHolder.dialButton = (ImageButton) itemView.findViewById(R.id.dial);
                    // This default background is replaced just below, depending on whether the
                    // entry's voicemail number is usable.
                    mItemHolder.dialButton.setBackgroundResource(R.drawable.listen);
                    mItemHolder.dialButton.setOnClickListener(mDialClickListener);
                    String vmNumber = MWIService.msgList.get(pos).get("voicemail");
                    if (!TextUtils.isEmpty(vmNumber)
                            && !vmNumber.equalsIgnoreCase("unknown")) {
                        mItemHolder.dialButton.setBackgroundResource(R.drawable.listen);
                    } else {
                        mItemHolder.dialButton.setBackgroundResource(R.drawable.unable_listen);
                    }

                    mItemHolder.dialButton.setTag(R.string.protocol, protocol);

                    itemView.setTag(mItemHolder);
                    itemList.add(itemView);
                    result = true;

                    return true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver and listen in onCreate. Clearing the app's reference keeps it
        // from pointing at a destroyed activity.
        unregisterReceiver(receiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        ((MWIApp)getApplicationContext()).setMWIActivityInstance(null);
    }

}
