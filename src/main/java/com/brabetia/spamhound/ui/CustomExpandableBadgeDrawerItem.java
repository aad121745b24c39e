/*
 * Drawer entry built on the library's expandable badge item that decides, on every bind, whether
 * its arrow and badge show and whether the entry itself can be selected. Entries with sub-items
 * always show the arrow and badge and are not selectable. Leaf entries hide the arrow and show the
 * badge only by the position rule, except at adapter position 3, where a labels subscription sets
 * the badge from the label count. Each bind replaces that subscription, and
 * clearDrawerItemDisposable ends it.
 */
package com.brabetia.spamhound.ui;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.mikepenz.materialdrawer.model.ExpandableBadgeDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.ui.activity.EditLabelActivity;
import com.brabetia.spamhound.ui.activity.MainActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class CustomExpandableBadgeDrawerItem extends ExpandableBadgeDrawerItem {

    private CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    public void bindView(final ViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        // The badge is only shown for positions 1, 4 and 5 and only when it holds a non-zero value
        boolean hideBadge = TextUtils.isEmpty(viewHolder.badge.getText()) ||
                !(viewHolder.getAdapterPosition() == 4 || viewHolder.getAdapterPosition() == 5
                        || viewHolder.getAdapterPosition() == 1)
                || (TextUtils.isDigitsOnly(viewHolder.badge.getText())
                        && (Integer.parseInt(viewHolder.badge.getText().toString()) == 0));

        // Tapping the badge does something only when the row view's id is 3: it closes and
        // collapses the drawer, pops the whole fragment back stack, then opens EditLabelActivity
        // with false. The cast requires the row to live in a MainActivity.
        viewHolder.badge.setOnClickListener(view -> {
            if (viewHolder.itemView.getId() == 3) {
                MainActivity mainActivity = (MainActivity) viewHolder.itemView.getContext();
                mainActivity.getmDrawer().closeDrawer();
                mainActivity.collapseDrawerExpandableItems();
                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                viewHolder.itemView.getContext().startActivity(EditLabelActivity.getIntentFor(
                        viewHolder.itemView.getContext(), false));
            }
        });

        viewHolder.arrow.setVisibility(mSubItems != null && !mSubItems.isEmpty() ? View.VISIBLE
                : View.GONE);
        viewHolder.badge.setVisibility(mSubItems != null && !mSubItems.isEmpty() ? View.VISIBLE
                : hideBadge ? View.GONE : View.VISIBLE);

        // Each bind replaces this entry's labels subscription, so at most one stays live.
        mDisposable.clear();
        if (viewHolder.getAdapterPosition() == 3) {
            // The emitted label list sets visibility after the rule above, so an empty list hides
            // the badge even on an expandable entry, as long as the holder still shows this entry.
            mDisposable.add(Factory.get().getLabelsProvider().getLabels().subscribe(labels -> {
                        if (viewHolder.itemView.getTag() == this) {
                            viewHolder.badge.setVisibility(labels.size() == 0 ? View.GONE : View.VISIBLE);
                        }
                    }, Throwable::printStackTrace));
        }

        // Only entries without sub-items can be selected.
        mSelectable = mSubItems == null || mSubItems.isEmpty();
    }

    public boolean isEmpty() {
        return mSubItems == null || mSubItems.isEmpty();
    }

    public boolean isSubItemSelected() {
        // Returns true at the first sub-item that reports itself selected; mSubItems must be
        // non-null here.
        for (IDrawerItem item : mSubItems) {
            if (item.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Disposes the label subscription made by bindView, and the container stays usable for later
     * binds.
     */
    public void clearDrawerItemDisposable() {
        if (mDisposable != null) {
            mDisposable.clear();
        }
    }
}
