/*
 * Shows rules wrapped in SelectableData as rows with the rule name, a sender summary and a body
 * summary built from each rule's filters, plus a check image that appears only in selectable mode.
 * Clicks and long clicks on a row are forwarded to AdapterCallbacks through a SoftReference. Items
 * are compared with RULE_DATA_DIFF_CALLBACK, which the constructor hands to the superclass.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.util.ImageUtils;
import com.brabetia.spamhound.util.rv.BasicRecyclerViewAdapter;
import com.brabetia.spamhound.util.rv.BindingViewHolder;
import com.brabetia.spamhound.util.rv.SelectableData;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.List;

public class RulesRVAdapter
    extends BasicRecyclerViewAdapter<SelectableData<RuleEntity>, RulesRVAdapter.FRuleViewHolder> {

    public interface AdapterCallbacks {
        void onItemClick(RuleEntity rule);
        void onItemLongClick(RuleEntity rule);
    }

    /**
     * Items match when their rule ids are equal by TextUtils.equals, which also treats two null
     * ids as equal.
     */
    private static final DiffUtil.ItemCallback<SelectableData<RuleEntity>> RULE_DATA_DIFF_CALLBACK =
            new DiffUtil.ItemCallback<SelectableData<RuleEntity>>() {
                @Override
                public boolean areItemsTheSame(SelectableData<RuleEntity> oldItem,
                                               SelectableData<RuleEntity> newItem) {
                    return TextUtils.equals(
                            oldItem.getData().getId(),
                            newItem.getData().getId());
                }

                @Override
                public boolean areContentsTheSame(SelectableData<RuleEntity> oldItem,
                                                  SelectableData<RuleEntity> newItem) {
                    // Contents never count as the same, so every item that matches by id is
                    // treated as changed and rebound on each diff.
                    return false;
                }
            };

    private final Reference<AdapterCallbacks> callbacks;
    /**
     * Starts false, so check images are hidden until setSelectable(true, ...) is called.
     */
    private boolean selectable = false;

    public RulesRVAdapter(AdapterCallbacks callbacks) {
        super(RULE_DATA_DIFF_CALLBACK);
        this.callbacks = new SoftReference<>(callbacks);
    }

    @NonNull
    @Override
    public FRuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FRuleViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull FRuleViewHolder holder, int position) {
        SelectableData<RuleEntity> selectableItem = getItem(holder.getAdapterPosition());
        RuleEntity item = selectableItem.getData();
        Context holderContext = holder.itemView.getContext();
        // Inactive rules are dimmed to 60% opacity on all three texts; active ones are fully
        // opaque.
        holder.title.setAlpha(item.isActive() ? 1f : 0.6f);
        holder.senderText.setAlpha(item.isActive() ? 1f : 0.6f);
        holder.bodyText.setAlpha(item.isActive() ? 1f : 0.6f);
        holder.title.setText(item.getName());
        CharSequence senderText = buildFilterText(
                holderContext,
                FieldType.FIELD_SENDER,
                item.getSenderFilterType(),
                item.getSenderFilters());
        // A rule with no sender filters gets an empty summary, and the line is hidden rather than
        // left blank.
        holder.senderText.setVisibility(TextUtils.isEmpty(senderText) ? View.GONE : View.VISIBLE);
        holder.senderText.setText(senderText);
        CharSequence bodyText = buildFilterText(
                holderContext,
                FieldType.FIELD_BODY,
                item.getBodyFilterType(),
                item.getBodyFilters());
        holder.bodyText.setVisibility(TextUtils.isEmpty(bodyText) ? View.GONE : View.VISIBLE);
        holder.bodyText.setText(bodyText);
        // Visibility follows the adapter-wide mode, while the activated state follows this item's
        // own selection.
        holder.checkImage.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.checkImage.setActivated(selectableItem.isSelected());
        holder.parentLayout.setOnClickListener(v -> {
            // The reference is read at click time, so clicks are dropped once the callbacks have
            // been cleared.
            if (callbacks.get() != null)
                callbacks.get().onItemClick(item);
        });
        holder.parentLayout.setOnLongClickListener(v -> {
            if (callbacks.get() != null)
                callbacks.get().onItemLongClick(item);
            // Returning true consumes the long press.
            return true;
        });
    }

    /**
     * Builds "label filterName : p1 • p2 ..." where the label is the sender or body string and the
     * name comes from the filter matcher factory. With null or empty filters it returns an empty
     * builder, which callers treat as "hide the line".
     */
    private CharSequence buildFilterText(Context context,
                                         @FieldType int fieldType,
                                         @FilterType int filterType,
                                         List<FilterEntity> filters) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (filters == null || filters.isEmpty())
            return result;

        // Any field type other than FIELD_SENDER is labelled as body.
        result.append(
                context.getString(fieldType == FieldType.FIELD_SENDER
                    ? R.string.sender
                    : R.string.body))
                .append(" ")
                .append(Factory.get().getFilterMatcherFactory().getNameFor(filterType))
                .append(" : ");
        int count = filters.size();
        for (int i = 0; i < count; i++) {
            result.append(filters.get(i).getPattern());
            // Only patterns before the last one get a separator.
            if (i != count - 1) {
                result.append(" \u2022 ");
                // After appending the three-char separator " • " at length L, the text is L+3
                // long, so the span [L+1, L+2) covers only the bullet and makes it bold.
                result.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        result.length() - 2, result.length() - 1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Nothing happens when the mode is unchanged; with notify false the caller must refresh the
     * rows itself to show or hide the check images.
     */
    public void setSelectable(boolean selectable, boolean notify) {
        if (this.selectable != selectable) {
            this.selectable = selectable;
            if (notify)
                notifyItemRangeChanged(0, getItemCount());
        }
    }

    protected static class FRuleViewHolder extends BindingViewHolder {

        @BindView(R.id.item_rule_title_text)
        TextView title;
        @BindView(R.id.item_rule_check_image)
        ImageView checkImage;
        @BindView(R.id.item_rule_sender_text)
        TextView senderText;
        @BindView(R.id.item_rule_body_text)
        TextView bodyText;
        @BindView(R.id.item_rule_parent_layout)
        LinearLayout parentLayout;

        FRuleViewHolder(ViewGroup parent) {
            super(R.layout.item_rule, parent);
            // The check drawable is set once when the holder is created; binds only toggle its
            // visibility and activated state.
            checkImage.setImageDrawable(ImageUtils.createCheckDrawable(itemView.getContext()));
        }
    }
}
