// Stand-in for the MultiContactPicker library: lists the phone's contacts with numbers and returns the checked ones.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiContactPickerActivity extends Activity {

    private final List<ContactResult> contacts = new ArrayList<>();

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(MultiContactPicker.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        loadContacts();

        List<String> rows = new ArrayList<>(contacts.size());
        for (ContactResult contact : contacts) {
            rows.add(contact.getDisplayName() + "\n" + TextUtils.join(", ", contact.getPhoneNumbers()));
        }

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));

        Button doneButton = new Button(this);
        doneButton.setText(android.R.string.ok);
        int bubbleTextColor = getIntent().getIntExtra(MultiContactPicker.EXTRA_BUBBLE_TEXT_COLOR, 0);
        if (bubbleTextColor != 0) {
            doneButton.setTextColor(bubbleTextColor);
        }
        doneButton.setOnClickListener(v -> finishWithSelection());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(doneButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * Reads every phone number row and groups the numbers by contact, in display-name order.
     */
    private void loadContacts() {
        Map<Long, String> names = new LinkedHashMap<>();
        Map<Long, List<String>> numbers = new LinkedHashMap<>();
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER},
                null, null, Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                String number = cursor.getString(2);
                if (TextUtils.isEmpty(number)) continue;
                if (!numbers.containsKey(contactId)) {
                    names.put(contactId, cursor.getString(1));
                    numbers.put(contactId, new ArrayList<>());
                }
                if (!numbers.get(contactId).contains(number)) {
                    numbers.get(contactId).add(number);
                }
            }
        } catch (SecurityException e) {
            // Without the contacts permission the list stays empty.
        }
        for (Map.Entry<Long, List<String>> entry : numbers.entrySet()) {
            contacts.add(new ContactResult(names.get(entry.getKey()), entry.getValue()));
        }
    }

    private void finishWithSelection() {
        ArrayList<ContactResult> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(contacts.get(i));
            }
        }
        Intent data = new Intent();
        data.putExtra(MultiContactPicker.EXTRA_RESULT_SELECTION, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
