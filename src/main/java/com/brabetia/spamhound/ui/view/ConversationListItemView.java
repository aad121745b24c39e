/*
 * One row of a conversation list: avatar (a check mark while selected), name, time, the snippet
 * of the folder shown, bold while unread, and the conversation's labels and flag. Words of the
 * current search are highlighted. Clicks are handled by the adapter's holder on this view.
 */
package com.brabetia.spamhound.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;
import com.brabetia.spamhound.datamodel.media.descriptor.ContactImageDescriptor;
import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.interfaces.ConversationListFragmentHost;
import com.brabetia.spamhound.util.Dates;
import com.brabetia.spamhound.widgets.label.LabelContainerLayout;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * bind reads the folder and the filter text, so setFolder and setFilterText must be called before
 * it.
 */
public class ConversationListItemView extends LinearLayout {

    /**
     * The same word pattern the inbox builds its search selection from.
     */
    private static final Pattern SEARCH_WORD = Pattern.compile("[\\p{L}\\p{Nd}]+");

    /**
     * One data object per view, rebound on every bind, so getConversationListData reflects the
     * last bound row.
     */
    private final ConversationListItemData mData = new ConversationListItemData();
    private int mFolder;
    private String mFilterText;
    private ContactIconView mIconView;
    private ImageView mCheckView;
    private TextView mNameView;
    private TextView mTimeView;
    private TextView mSnippetView;
    private LabelContainerLayout mLabelsView;

    public ConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconView = findViewById(R.id.conversation_list_item_icon);
        mCheckView = findViewById(R.id.conversation_list_item_check);
        mNameView = findViewById(R.id.conversation_list_item_name);
        mTimeView = findViewById(R.id.conversation_list_item_time);
        mSnippetView = findViewById(R.id.conversation_list_item_snippet);
        mLabelsView = findViewById(R.id.conversation_list_item_labels);
    }

    public void setFolder(int folder) {
        mFolder = folder;
    }

    public void setFilterText(String filterText) {
        mFilterText = filterText;
    }

    public ConversationListItemData getConversationListData() {
        return mData;
    }

    public void bind(Cursor cursor, ConversationListFragmentHost host) {
        mData.bind(cursor);
        // Read state, snippet and time are all taken for the folder shown.
        boolean unread = !mData.getIsRead(mFolder);
        int style = unread ? Typeface.BOLD : Typeface.NORMAL;

        mNameView.setText(highlight(mData.getName()));
        mNameView.setTypeface(null, style);
        mSnippetView.setText(highlight(mData.getSnippetText(mFolder)));
        mSnippetView.setTypeface(null, style);
        mTimeView.setText(Dates.getConversationTimeString(mData.getTimestamp(mFolder)));
        mTimeView.setTypeface(null, style);

        // The letter is set before the photo request, so the placeholder already shows this row's
        // letter; an empty photo URI shows the letter alone.
        mIconView.setLetter(mData.getName(), 1);
        mIconView.setImageRequestDescriptor(new ContactImageDescriptor(
                TextUtils.isEmpty(mData.getPhotoUri()) ? null : Uri.parse(mData.getPhotoUri()), 0, 0, -1, -1));
        // A row shows as selected only while action mode is active; with a null host it never
        // does.
        boolean selected = host != null && host.isActiveActionMode()
                && host.isConversationSelected(mData.getConversationId());
        mCheckView.setVisibility(selected ? VISIBLE : GONE);
        // INVISIBLE keeps the avatar's space, so the row doesn't shift when the check mark
        // appears.
        mIconView.setVisibility(selected ? INVISIBLE : VISIBLE);
        setActivated(selected);

        // Clears the labels left by a previous bind before the new list is set.
        mLabelsView.removeAll();
        List<LabelEntity> labels = Factory.get().getConversationLabelsProvider()
                .getLabelsForConversationSync(mData.getConversationId());
        mLabelsView.setLabelList(labels);
        // A cursor without the flag_id column gives index -1, and so no flag.
        int flagColumn = cursor.getColumnIndex("flag_id");
        FlagEnum flag = flagColumn < 0 ? null : FlagEnum.fromId(cursor.getInt(flagColumn));
        if (flag != null) {
            mLabelsView.setFlag(flag);
        }
        // The label area is hidden only when there are no labels and no flag.
        mLabelsView.setVisibility(labels.isEmpty() && flag == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks each word of the search in the text, ignoring case.
     */
    private CharSequence highlight(String text) {
        // Without a search or text, the plain text is returned with no spans.
        if (TextUtils.isEmpty(mFilterText) || TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.getDefault());
        // The search is split into runs of letters and digits: "ann-marie 42" gives "ann", "marie"
        // and "42", and the punctuation is ignored.
        Matcher matcher = SEARCH_WORD.matcher(mFilterText);
        while (matcher.find()) {
            String word = matcher.group().toLowerCase(Locale.getDefault());
            // Each search resumes after the previous match, so matches don't overlap: "aa" in
            // "aaaa" marks 0-2 and 2-4.
            for (int start = lowerText.indexOf(word); start >= 0; start = lowerText.indexOf(word, start + word.length())) {
                // Each occurrence gets a new span object; setting one span object again would move
                // it, not add a second range.
                spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getContext(), R.color.mainui_search_highlight)),
                        start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
