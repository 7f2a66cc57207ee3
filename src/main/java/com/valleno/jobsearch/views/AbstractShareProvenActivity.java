/*
 * Lets the user invite people to the app by text or email, and reports each step to
 * CheckpointLogger. onCreate reads the share settings from the launching Intent and picks a route:
 * an in-app contact picker that sends texts itself, the system messaging app, or an email client.
 * In the picker, ContactsAdapter keeps a map of checked contact ids, and each change calls
 * initMenu to restyle the share controls. Sent-SMS broadcasts raise totalSent until it reaches
 * totalToSend, and then a success dialog appears whose OK button runs the subclass's goBack.
 */
package com.valleno.jobsearch.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Subclasses supply only goBack, which runs when the user confirms an "Invites Sent" dialog. Every
 * route shown here ends either in that dialog, in finish, or in a message that no email client was
 * found.
 */
@SuppressLint("DefaultLocale")
public abstract class AbstractShareProvenActivity extends AbstractBaseActivity {
    /**
     * Read from the launching Intent in onCreate and passed to CheckpointLogger once, as soon as
     * the screen opens, before any share route is chosen.
     */
    protected String followThroughCheckpoint;
    
    /**
     * One phone-number row from the contacts provider; id is that row's _ID and is the key used in
     * the adapter's checked map.
     */
    class Contact {
        int id;
        String name;
        String phoneNumber;

        public Contact(int id, String name, String phoneNumber) {
            this.id = id;
            this.name = name;
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Backs the contact ListView with a filtered view (contacts) over a master list (allContacts).
     * Selections live in checkedItems keyed by contact id, not by list position, so they survive
     * refiltering.
     */
    @SuppressLint("UseSparseArrays")
    class ContactsAdapter extends BaseAdapter {
        private Context context;
        /**
         * The rows currently shown; setFilter rebuilds it from allContacts, and getCount, getItem
         * and getView all index into it.
         */
        private List<Contact> contacts;
        /**
         * Master list filled only on the first initContacts call; setFilter and getContact always
         * search this list, so a contact hidden by the filter can still be looked up when sending.
         */
        private List<Contact> allContacts;
        private List<OnCheckedChangeListener> changeListeners;
        /**
         * Contact id to checked state; a missing key counts as unchecked. Entries are kept when
         * unchecked (value false), so counting code must test the value and not just the key.
         */
        private Map<Integer, Boolean> checkedItems;
        /**
         * Guards allContacts so that repeated loads would not add duplicate entries to the master
         * list.
         */
        private boolean firstCall = true;
        private String filter;

        public ContactsAdapter(Context context) {
            this.context = context;
            contacts = new ArrayList<Contact>();
            allContacts = new ArrayList<Contact>();
            changeListeners = new ArrayList<OnCheckedChangeListener>();
            checkedItems = new HashMap<Integer, Boolean>();
            filter = "";
            // Runs the contacts query at construction time, which also shows or hides the contact
            // container and the "no contacts" text in the activity's layout.
            initContacts();
        }
        
        /**
         * Linear scan of allContacts by id; returns null when no loaded contact has that id.
         */
        public Contact getContact(int id) {
            for (Contact c : this.allContacts) {
                if (c.id == id) {
                    return c;
                }
            }
            
            return null;
        }
        
        /**
         * Case-insensitive substring match on the display name against the full list; for example,
         * "an" keeps both "Dana" and "Andrew". An empty filter keeps every contact. A null filter
         * would throw on toLowerCase.
         */
        @SuppressLint("DefaultLocale")
        public void setFilter(String filter) {
            String lowerFilter = filter.toLowerCase();
            this.contacts.clear();
            for (Contact c : this.allContacts) {
                if (c.name.toLowerCase().contains(lowerFilter)) {
                    this.contacts.add(c);
                }
            }
            
            // Tells the ListView to re-query getCount and getView so that it shows the new subset.
            notifyDataSetChanged();
        }

        public List<OnCheckedChangeListener> getOnCheckedChangeListeners() {
            return changeListeners;
        }

        public void addCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
            changeListeners.add(onCheckedChangeListener);
        }

        /**
         * Runs every registered listener in the order it was added, after checkedItems has already
         * been updated for the row.
         */
        private void fireListeners(CompoundButton buttonView, boolean isChecked) {
            for (OnCheckedChangeListener listener : changeListeners) {
                listener.onCheckedChanged(buttonView, isChecked);
            }
        }

        /**
         * Loads phone rows sorted by display name. Rows whose number is null or empty are skipped.
         * The views are toggled so that the list shows only when the cursor has rows. With a
         * non-empty filter, the query matches names that start with the filter text.
         */
        private void initContacts() {
            this.contacts.clear();
            
            Cursor people = null;
            if (this.filter.length() > 0) {
                people = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
                        Phone.DISPLAY_NAME + " like ?", new String[] { filter + "%" }, Phone.DISPLAY_NAME + " ASC");
            }
            else {
                people = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
                        null, null, Phone.DISPLAY_NAME + " ASC");
            }
            
            View contactView = findViewById(R.id.ContactSelectionContainer);
            TextView noContactsText = (TextView)findViewById(R.id.NoContactsFound);
            
            // The visibility choice depends on the cursor's row count, which includes rows later
            // skipped for an empty number.
            if (people.getCount() > 0) {
                while(people.moveToNext()) {
                    int id = people.getInt(people.getColumnIndex(Phone._ID));
                    String name = people.getString(people.getColumnIndex(Phone.DISPLAY_NAME));
                    String phoneNumber = people.getString(people.getColumnIndex(Phone.NUMBER));
                    
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        this.contacts.add(new Contact(id, name, phoneNumber));
    
                        if (firstCall) {
                            this.allContacts.add(new Contact(id, name, phoneNumber));
                        }
                    }
                }
                
                // show the contact view
                contactView.setVisibility(View.VISIBLE);
                noContactsText.setVisibility(View.GONE);
            }
            else {                
                // show the no contacts view
                contactView.setVisibility(View.GONE);
                noContactsText.setVisibility(View.VISIBLE);                
            }
            
            // Cleared after the first load whatever the outcome, so allContacts is never appended
            // to again; the cursor is closed only after all reads are done.
            firstCall = false;
            people.close();
        }

        /**
         * Unboxes safely: a contact never touched returns false instead of throwing on a null
         * Boolean.
         */
        public boolean isItemSelected(int id) {
            Boolean checked = checkedItems.get(id);
            return (checked != null) ? checked : false;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            Contact contact = contacts.get(position);
            return contact.id;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. Because each CheckBox
         * is new, its checked state is set before any listener is attached, so restoring the state
         * does not write back into checkedItems or fire listeners.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Contact contact = contacts.get(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.contacts_row, parent, false);

            TextView contactText = (TextView) rowView.findViewById(R.id.ContactNameText);
            contactText.setText(contact.name);

            CheckBox selectedItem = (CheckBox) rowView.findViewById(R.id.ContactCheck);
            if (selectedItem != null) {
                final int id = contact.id;
                if (checkedItems.containsKey(id)) {
                    if (checkedItems.get(id)) {
                        selectedItem.setChecked(true);
                    } else {
                        selectedItem.setChecked(false);
                    }
                } else {
                    selectedItem.setChecked(false);
                }

                // Captures the contact id and not the position, so a toggle records against the
                // right contact even after the filtered list changes.
                selectedItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkedItems.put(id, isChecked);
                        fireListeners(buttonView, isChecked);
                    }
                });
            }

            return rowView;
        }
    }

    //================================================================================
    // Constants
    //================================================================================
    private static final int SHARE_CONTACT_THRESHOLD = 3;

    //================================================================================
    // Member Variables
    //================================================================================
    public int shareThreshold, totalToSend, totalSent;
    /**
     * Created only in initUI, so it stays null on the system SMS and email routes.
     */
    private ContactsAdapter contactsAdapter;
    
    private ProgressDialog progressDialog;
    
    /**
     * Set by initMenu when enough contacts are selected; onPrepareOptionsMenu reads it to show the
     * share menu item and to restyle the share button.
     */
    private boolean showShare;
    private String shareCompleteCheckpoint;
    private String shareLinkUrl;
    private String shareSuccessMessage;
    private boolean useCustomSms;
    
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    /**
     * Broadcast actions wrapped in the PendingIntents given to SmsManager; the receivers
     * registered in initUI listen for exactly these actions.
     */
    private static final String SENT = "SMS_SENT";
    private static final String DELIVERED = "SMS_DELIVERED";

    //================================================================================
    // Constructor
    //================================================================================
    public AbstractShareProvenActivity() {
        super();
    }

    
    
    //================================================================================
    // design paradigm
    //================================================================================
    public abstract void goBack();
    
    
    
    //================================================================================
    // Android Lifecycle
    //================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI or onResume looks up views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_with_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Falls back to SHARE_CONTACT_THRESHOLD (3) when the caller gives no threshold.
        shareThreshold = intent.getIntExtra("com.valleno.jobsearch.SHARE_THRESHOLD", SHARE_CONTACT_THRESHOLD);
        followThroughCheckpoint = intent.getStringExtra("com.valleno.jobsearch.SHARE_FOLLOWED_THROUGH_CHECKPOINT");
        shareCompleteCheckpoint = intent.getStringExtra("com.valleno.jobsearch.SHARE_COMPLETE_CHECKPOINT");
        shareSuccessMessage = intent.getStringExtra("com.valleno.jobsearch.SHARE_SUCCESS_MESSAGE");
        shareLinkUrl = intent.getStringExtra("com.valleno.jobsearch.SHARE_LINK_URL");
        useCustomSms = intent.getBooleanExtra("com.valleno.jobsearch.CUSTOM_SMS_SYSTEM", false);
        
        CheckpointLogger.getInstance().passCheckpoint(followThroughCheckpoint);
        
        // Route choice: a device without telephony goes straight to email. A device with telephony
        // uses the in-app picker when CUSTOM_SMS_SYSTEM is true; otherwise it opens the messaging
        // app with a prefilled body, and falls back to email if that launch throws.
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (useCustomSms) {
                initUI();
            }
            else {
                // use the normal system to send an sms
                String shareString = "Hey, you should download this free job search app. It's amazing. " + shareLinkUrl;

                Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
                // A bare "sms:" URI with the "sms_body" extra opens the messaging app with the
                // text filled in and no recipient chosen.
                sendIntent.setData(Uri.parse("sms:"));    
                sendIntent.putExtra("sms_body", shareString); 
                try {
                    // Request code 1 is shared with the email route; onActivityResult does not
                    // check it.
                    startActivityForResult(sendIntent, 1);
                }
                catch (Exception e) {
                    shareJobEmail();
                }
            }
        }
        else {
            shareJobEmail();
        }
    }

    /**
     * ViewHelper.getEmailClient reports through the callback: a null result means no email app was
     * found, otherwise the result is cast to the ResolveInfo of the chosen client.
     */
    private void shareJobEmail() {
        // no longer able to sms share; try to email instead
        ViewHelper.getEmailClient("Share app with...", this, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Object result) {
                if (result == null) {
                    ViewHelper.showNoEmailClientFound(AbstractShareProvenActivity.this);
                }
                else {
                    // a email client was found
                    showShareEmail((ResolveInfo)result);
                }
            }
        });            
    }

    /**
     * Builds an explicit Intent aimed at that one client's package and activity, so the system
     * chooser is skipped. The HTML body is turned into styled text by Html.fromHtml before it is
     * attached.
     */
    private void showShareEmail(ResolveInfo info) {
        // get the email client's info
        ActivityInfo activity = info.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setComponent(name);
        
        
        // call the app
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"You should check out this great app");
        String body = "Check out the <a href=\"" + Constants.getDownloadAppUrl() + "\">Proven Job Search App</a> for Android: " +
                "<a href=\"" + shareLinkUrl + "\">" + shareLinkUrl + "</a><br/><br/><br/>" +
                "<b>Download the app</b>: <a href=\"" + Constants.getDownloadAppUrl() + "\">" + Constants.getDownloadAppUrl() + "</a>";
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(body));
        
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("URL", shareLinkUrl);
        properties.put("type", "email");
        
        startActivityForResult(emailIntent, 1);
    }
    
    /**
     * Runs when the messaging or email app returns. The request and result codes are not
     * consulted; the user is asked instead. The dialog cannot be cancelled, so one of the two
     * buttons must be pressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Did you share the Proven app?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Logs the completion checkpoint shareThreshold times, matching the in-app route,
                // where sendSMS logs it once per recipient. With the default threshold of 3, a
                // "Yes" logs it three times.
                for (int i = 0; i < shareThreshold; ++i) {
                    CheckpointLogger.getInstance().passCheckpoint(shareCompleteCheckpoint);
                }

                // Marks the count as complete so the totals read as finished, for example 3 of 3,
                // before showing the success dialog.
                totalToSend = shareThreshold;
                totalSent = shareThreshold;
                showSuccessMessage();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert = builder.create();
        // show can throw if the activity's window is gone by the time the result arrives; the
        // exception is swallowed and no dialog appears.
        try {
            alert.show();
        }
        catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * The same non-cancellable success dialog that smsSent builds; OK hands control to the
     * subclass through goBack.
     */
    private void showSuccessMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Invites Sent");
        builder.setMessage(shareSuccessMessage);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goBack();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();            
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are created and registered together in initUI, so a non-null sentReceiver
        // means both must be unregistered; on the other routes neither exists.
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
            unregisterReceiver(deliveredReceiver);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The search field exists in every route because onCreate always sets the same layout;
        // this keeps the keyboard from opening over the list on resume.
        EditText editText = (EditText) findViewById(R.id.SearchContactText);
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Wires up the in-app picker: the adapter loads contacts, search edits refilter, checkbox and
     * row clicks update selections and recount, and the SMS result receivers are registered for
     * the sends that follow.
     */
    private void initUI() {
        contactsAdapter = new ContactsAdapter(this);

        EditText contactSearchText = (EditText) findViewById(R.id.SearchContactText);
        contactSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged refilters, once per edit, with the field's full current
                // text.
                filterContacts();
            }
        });

        ListView contactList = (ListView) findViewById(R.id.ContactList);
        contactList.setTextFilterEnabled(true);
        contactList.setAdapter(contactsAdapter);

        // A checkbox toggle updates checkedItems inside the adapter first, and this listener then
        // recounts the selection for the menu.
        contactsAdapter.addCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                initMenu();
            }
        });

        // A tap anywhere on the row toggles the same map entry as the checkbox.
        // notifyDataSetChanged rebuilds the rows so the checkbox shows the new state; this path
        // does not go through fireListeners, so it calls initMenu itself.
        contactList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact item = (Contact) parent.getAdapter().getItem(position);
                int itemId = item.id;

                Boolean result = contactsAdapter.checkedItems.get(itemId);
                if (result != null && result) {
                    contactsAdapter.checkedItems.put(itemId, false);
                } else {
                    contactsAdapter.checkedItems.put(itemId, true);
                }

                contactsAdapter.notifyDataSetChanged();
                initMenu();
            }
        });
        
        // The result code comes from SmsManager through the sent PendingIntent. Only RESULT_OK
        // counts toward totalSent. Failure codes dismiss the progress dialog without counting, so
        // with 3 recipients and one failure, totalSent stops at 2 and the success dialog is not
        // shown.
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        smsSent();
                        Toast.makeText(getBaseContext(), "SMS sent", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        dismissDialog();
                        Toast.makeText(getBaseContext(), "Generic failure", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        dismissDialog();
                        Toast.makeText(getBaseContext(), "No service", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        dismissDialog();
                        Toast.makeText(getBaseContext(), "Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        dismissDialog();
                        Toast.makeText(getBaseContext(), "Radio off", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        
        // Delivery reports only produce a toast; they do not change any counters or dialogs.
        deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), "SMS delivered", Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getBaseContext(), "SMS not delivered", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        
        registerReceiver(sentReceiver, new IntentFilter(SENT));
        registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
    }

    private void filterContacts() {
        EditText filter = (EditText) findViewById(R.id.SearchContactText);
        contactsAdapter.setFilter(filter.getText().toString());
    }
    
    /**
     * Nulling the field lets the next shareWithContacts call create a new progress dialog.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Click handler for the share button. It counts entries whose value is true, including
     * contacts hidden by the current filter. With a threshold of 3, two selections show the
     * message and three set totalToSend to 3, totalSent back to 0, and start sending.
     */
    public void shareButton(View v) {
        if (contactsAdapter == null) {
            return;
        }
        int amount = 0;
        Iterator<Entry<Integer, Boolean>> iterator = contactsAdapter.checkedItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Boolean> entry = iterator.next();
            if (entry.getValue()) {
                ++amount;
            }
        }
        
        if (amount >= shareThreshold) {
            totalToSend = amount;
            totalSent = 0;
            shareWithContacts();
        }
        else {
            ViewHelper.showBasicMessage("You must choose at least " + shareThreshold + " contact.", "Select Contacts", this);
        }
    }

    /**
     * Sends one text per checked contact. The progress dialog stays open until smsSent sees every
     * send confirmed; it is dismissed here only when no contact was checked. getContact searches
     * the full list, so contacts hidden by the filter are still sent to.
     */
    private void shareWithContacts() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", "Sending invites");
        }

        boolean hadContact = false;
        
        Iterator<Entry<Integer, Boolean>> iterator = contactsAdapter.checkedItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Boolean> entry = iterator.next();

            if (entry.getValue()) {
                Contact c = contactsAdapter.getContact(entry.getKey());
                sendSMS(c.phoneNumber);
                hadContact = true;
            }            
        }
        
        // In debug builds the sends still go out, but the dialog is dismissed at once and one
        // smsSent call is forced so the completion path can run without waiting for broadcasts.
        if (Constants.DEBUG) {
            hadContact = false;
        }
        
        // only dismiss the dialog if there were no contacts
        // otherwise, we dismiss when all the sms are sent
        if (hadContact == false && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;

            // force the sms sent logic to proceed
            if (Constants.DEBUG) {
                smsSent();
            }
        }
    }    
    
    /**
     * Called once per RESULT_OK sent broadcast. When the count reaches the target, for example a
     * third confirmation with totalToSend 3, it closes the progress dialog and shows the success
     * dialog.
     */
    private void smsSent() {
        ++totalSent;
        if (totalSent >= totalToSend) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;   
                }
                catch (Exception e) {
                    // do nothing
                }
            }
            
            // BadTokenException means the activity's window is gone and is ignored; any other
            // exception from building or showing the dialog is reported to BugSense.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Invites Sent");
                builder.setMessage(shareSuccessMessage);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goBack();
                    }
                });
    
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (WindowManager.BadTokenException e) {
                // do nothing
            }
            catch (Exception e) {
                BugSenseHandler.sendException(e);
            }
        }
    }

    private void sendSMS(String phoneNumber) {
        // Logged before the send is attempted, once per recipient, whether or not the message
        // later succeeds.
        CheckpointLogger.getInstance().passCheckpoint(shareCompleteCheckpoint);

        String shareString = "Hey, you should download this free job search app. It's amazing. " + shareLinkUrl;
        
        // Every message uses the same SENT action and request code, so each sent broadcast is
        // counted alike by sentReceiver whichever recipient it belongs to.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, shareString, sentPI, deliveredPI);
    }

    /**
     * Counts selections only among the rows that pass the current filter. It sets showShare when
     * that count reaches shareThreshold, then asks ActionBarSherlock to rebuild the menu, which
     * calls onPrepareOptionsMenu.
     */
    private void initMenu() {
        ListView contactListView = (ListView) findViewById(R.id.ContactList);

        int amount = 0;
        for (int i = 0; i < contactListView.getCount(); ++i) {
            Contact item = (Contact) contactsAdapter.getItem(i);

            if (contactsAdapter.isItemSelected(item.id)) {
                ++amount;
            }
        }

        if (amount >= shareThreshold) {
            showShare = true;
        }
        else {
            showShare = false;
        }
        getSherlock().dispatchInvalidateOptionsMenu();
    }

    //================================================================================
    // Touch Listeners
    //================================================================================
    public void clearText(View v) {
        ((TextView) findViewById(R.id.SearchContactText)).setText("");
    }

    //================================================================================
    // Menu Logic
    //================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The menu item appears only when showShare is true, and it sends through shareButton,
            // which sets the count to wait for.
            case R.id.menu_share:
                shareButton(null);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_share_with_contacts, menu);
        return true;
    }

    /**
     * Runs on each menu invalidation. It also restyles the ShareButton in the layout, so the
     * button looks enabled (green, white text) only when showShare is true, though it stays
     * clickable in both states.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Button shareButton = (Button) findViewById(R.id.ShareButton);

        MenuItem item = menu.findItem(R.id.menu_share);
        if (showShare) {
            item.setVisible(true);
            
            shareButton.setBackgroundResource(R.drawable.green_rounded_with_border);
            shareButton.setTextColor(Color.WHITE);
            shareButton.setShadowLayer(1.0f, 0.0f, -1.0f, Color.BLACK);
        }
        else {
            item.setVisible(false);
            
            shareButton.setBackgroundResource(R.drawable.light_gray_rounded_border);
            shareButton.setTextColor(Color.BLACK);
            shareButton.setShadowLayer(0.0f, 0.0f, 0.0f, Color.WHITE);
        }
        return true;
    }
}
