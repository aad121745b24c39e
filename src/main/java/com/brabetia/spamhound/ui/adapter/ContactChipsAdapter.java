/*
 * Supplies contact suggestions for an autocomplete chips field, with one entry per phone number.
 * The constructor expands the given contacts into allContacts. The filter then matches typed text
 * against each entry's name and number and replaces the adapter's contents with the matches.
 * getView shows the name, the photo, the first number and that number's type.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.adapter.model.Contact;
import com.brabetia.spamhound.ui.adapter.model.Phone;
import com.brabetia.spamhound.util.ImageUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ContactChipsAdapter extends ArrayAdapter<Contact> {

  /**
   * The full expanded list that every filter run searches; getAllContacts returns this list
   * itself, not a copy.
   */
  List<Contact> allContacts = new ArrayList<>();
  /**
   * Match results of the latest filter run; each run fills a new list, so publishResults never
   * reads a list that a later run is changing.
   */
  List<Contact> suggestions;

  public ContactChipsAdapter(Context context, List<Contact> objects) {
    super(context, android.R.layout.simple_dropdown_item_1line, objects);

    // A contact with several phones becomes one entry per phone
    for (Contact contact : new ArrayList<>(objects)) {
      if (contact.getPhones().size() > 1) {
        // Example: a contact with two numbers yields two copies, each given one of those numbers
        // through setPhone, while a contact with one number is copied once.
        for (Phone phone : new ArrayList<>(contact.getPhones())) {
          Contact c = new Contact(contact);
          c.setPhone(phone);
          allContacts.add(c);
        }
      } else {
        allContacts.add(new Contact(contact));
      }
    }
    suggestions = new ArrayList<Contact>(allContacts);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Contact contact = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact, parent, false);
    }
    TextView tvName = convertView.findViewById(R.id.item_contact_name);
    ImageView contactPhotoView = convertView.findViewById(R.id.item_contact_photo);
    TextView tvNumber = convertView.findViewById(R.id.item_contact_phone);
    TextView tvType = convertView.findViewById(R.id.item_contact_type);

    if (tvName != null) {
      tvName.setText(contact.getName());
    }

    Drawable contactDrawable = ImageUtils.createContactDrawable(getContext(), contact.getUri(), contact.getName(), contact.getUri().getPath());

    contactPhotoView.setImageDrawable(contactDrawable);

    // Only the first phone entry of the contact is shown.
    tvNumber.setText(contact.getPhones().get(0).getNumber());
    tvType.setText(contact.getPhones().get(0).getType());
    return convertView;
  }

  public List<Contact> getAllContacts() {
    return allContacts;
  }

  Filter myFilter = new Filter() {
    @Override
    public String convertResultToString(Object resultValue) {
      Contact contact = (Contact) resultValue;
      return contact.getName();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      if (constraint != null) {
        suggestions = new ArrayList<>();
        for (Contact contact : allContacts) {
          String name = contact.getName().replaceAll("\\W", "");
          // Non-word characters are stripped from the name, the number and the typed text.
          // Example: typing "John Smith 555" becomes "johnsmith555", which matches a contact named
          // John Smith with number "555 12", because "JohnSmith55512" in lower case contains it.
          String phone = contact.getPhones().get(0).getNumber().replaceAll("\\W", "");
          String glue = name.concat(phone);

          if (glue.toLowerCase().contains(constraint.toString().toLowerCase().replaceAll("\\W", ""))) {
            suggestions.add(contact);
          }
        }
        FilterResults filterResults = new FilterResults();
        filterResults.values = suggestions;
        filterResults.count = suggestions.size();
        return filterResults;
      } else {
        // A null constraint yields empty results with count 0, and publishResults treats that as
        // no change.
        return new FilterResults();
      }
    }

    @Override
    protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
      try {

        ArrayList<Contact> filterList = (ArrayList<Contact>) results.values;
        // With zero matches the previous list stays on screen instead of being emptied.
        if (results.count > 0) {
          clear();
          for (Contact contact : filterList) {
            add(contact);
            notifyDataSetChanged();
          }
        }

      } catch (ConcurrentModificationException e) {
        Log.e("Chips", "e:", e);
      }
    }
  };

  @Override
  public Filter getFilter() {
    return myFilter;
  }
}
