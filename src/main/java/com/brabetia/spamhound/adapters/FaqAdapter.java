/*
 * Shows a RecyclerView list of question and answer pairs and keeps the adapter positions of open
 * rows in expanded, so a rebind restores each row's state. A tap calls toggle, which flips that
 * position in the set, fades the answer in or out over 200 ms and tells the listener an animation
 * started; the end callback then sets the final visibility from the set and reports the end.
 * onBindViewHolder cancels any running fade first, so a recycled row does not keep a fade started
 * for another item.
 */
package com.brabetia.spamhound.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetia.spamhound.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FAQ rows: a question whose answer opens and closes on a tap. The listener hears true while an
 * answer animates and false once it has settled.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    private static final long ANIMATION_DURATION = 200;

    public interface AnimationStateChangeListener {
        void onAnimationStateChanged(boolean animating);
    }

    private final List<Pair<String, String>> titleDescription;
    private final AnimationStateChangeListener listener;
    private final Set<Integer> expanded = new HashSet<>();

    public FaqAdapter(List<Pair<String, String>> titleDescription, AnimationStateChangeListener listener) {
        this.titleDescription = titleDescription;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Pair<String, String> item = titleDescription.get(position);
        holder.title.setText(item.first);
        holder.description.setText(item.second);
        final boolean open = expanded.contains(position);
        // Cancel before setting alpha and visibility, so a fade begun for the row's previous item
        // cannot overwrite the values set here.
        holder.description.animate().cancel();
        holder.description.setAlpha(1f);
        holder.description.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titleDescription.size();
    }

    private void toggle(ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        // NO_POSITION comes back when the row is no longer bound to an item, for example while it
        // is being removed; there is then no position to flip.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // remove returns true when the row was open, so open is the new state: a closed row at
        // position 3 gives remove false, open true, and 3 is added back; an open row is simply
        // left out of the set.
        final boolean open = !expanded.remove(position);
        if (open) {
            expanded.add(position);
            // Start visible but transparent so the fade in has something to show; a closing row
            // stays visible until its fade ends.
            holder.description.setAlpha(0f);
            holder.description.setVisibility(View.VISIBLE);
        }
        if (listener != null) listener.onAnimationStateChanged(true);
        holder.description.animate().alpha(open ? 1f : 0f).setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Also runs when a rebind cancels the animation; the row then shows the
                        // state of the item it holds now.
                        holder.description.animate().setListener(null);
                        // After a close the position is gone from the set, so the answer becomes
                        // GONE and alpha goes back to 1, ready for the next open.
                        final boolean shown = expanded.contains(holder.getAdapterPosition());
                        holder.description.setAlpha(1f);
                        holder.description.setVisibility(shown ? View.VISIBLE : View.GONE);
                        if (listener != null) listener.onAnimationStateChanged(false);
                    }
                });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_faq_title);
            description = itemView.findViewById(R.id.item_faq_description);
            itemView.setOnClickListener(v -> toggle(this));
        }
    }
}
