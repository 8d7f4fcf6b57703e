package com.cydeto.contacts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Utils.UrlToView;
import com.cydeto.adapters.GenericFilter;

import java.util.ArrayList;

/**
 * One row per contact: picture, names and the selected mark. The search box filters by full
 * name, user name or phone number.
 */
public class ContactFriendAdapter extends ArrayAdapter<Contact> {

    private final Context context;
    private final int layoutResourceId;
    private final ArrayList<Contact> contacts;
    private final UrlToView urlToView;
    private GenericFilter<Contact> filter;

    public ContactFriendAdapter(Context context, int layoutResourceId, ArrayList<Contact> contacts) {
        super(context, layoutResourceId, contacts);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.contacts = contacts;
        this.urlToView = new UrlToView(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.picture = (ImageView) row.findViewById(R.id.iv_contact_picture);
            holder.fullName = (TextView) row.findViewById(R.id.tv_contact_name);
            holder.userName = (TextView) row.findViewById(R.id.tv_contact_username);
            holder.selectedMark = (TextView) row.findViewById(R.id.tv_selected);
            holder.checkBox = (CheckBox) row.findViewById(R.id.cb_selected);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Contact contact = getItem(position);
        holder.fullName.setText(contact.FullName);
        // A phone contact has no user name, so its number is shown instead.
        holder.userName.setText(contact.UserName != null && !contact.UserName.isEmpty()
                ? "@" + contact.UserName : contact.PhoneNumber);
        // The placeholder is set first, so a reused row never keeps another contact's picture.
        holder.picture.setImageResource(R.drawable.contacts_avatar);
        urlToView.setImageOnImageView(contact.SmallProfilePictureUrl, holder.picture, false);

        // Same colours as the select-all header row.
        holder.selectedMark.setBackgroundColor(contact.selected ? Color.parseColor("#1c94c7")
                : Color.parseColor("#cccccc"));
        holder.checkBox.setChecked(contact.selected);
        return row;
    }

    /**
     * Created on first use, so its snapshot holds the whole list as it was before any filtering.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new GenericFilter<Contact>(new GenericFilter.IFilterable<Contact>() {
                @Override
                public boolean filter(Contact contact, String key) {
                    return contains(contact.FullName, key) || contains(contact.UserName, key)
                            || contains(contact.PhoneNumber, key);
                }
            }, contacts, this);
        }
        return filter;
    }

    private static boolean contains(String value, String key) {
        return value != null && value.toLowerCase().contains(key);
    }

    private static class ViewHolder {
        ImageView picture;
        TextView fullName;
        TextView userName;
        TextView selectedMark;
        CheckBox checkBox;
    }
}
