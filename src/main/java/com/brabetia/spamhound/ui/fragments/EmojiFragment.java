/*
 * Hosts an emoji picker inside an expandable holder view and forwards emoji and backspace clicks
 * to an EmojiHost. The open flag records the requested state. When open is called before the
 * fragment is attached, the animate choice is kept for onAttach. onViewCreated adds the picker
 * child fragment and expands the holder again if the fragment is marked open.
 */
package com.brabetia.spamhound.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.EmojiHolderView;

import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiFragment extends Fragment implements EmojiconsFragment.OnEmojiconBackspaceClickedListener,
		EmojiconGridFragment.OnEmojiconClickedListener {
	public static final String FRAGMENT_TAG = "emoji_fragment";

	private EmojiHolderView mEmojiHolder;
	/**
	 * Requested open state, which outlives the view, so a newly created view is expanded again
	 * when this is true.
	 */
	private boolean mOpen;
	private boolean isAttached;
	/**
	 * Animate choice saved by open while detached, then used by onAttach.
	 */
	private boolean animateOnAttach;
	/**
	 * Must be set, through newInstance or setHost, before any picker click arrives, because both
	 * click callbacks call it directly.
	 */
	private EmojiHost mHost;

	public static EmojiFragment newInstance(EmojiHost host) {
		EmojiFragment fragment = new EmojiFragment();
		fragment.setHost(host);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_emoji, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmojiHolder = view.findViewById(R.id.emoji_fragment_holder);
		// The child picker is added only when the child manager holds none: a recreated fragment
		// gets its previous picker back.
		if (getChildFragmentManager().findFragmentById(R.id.emoji_fragment) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.emoji_fragment, EmojiconsFragment.newInstance(true))
					.commit();
		}
		// The holder is re-expanded without animation because the fragment was already open before
		// its view was rebuilt.
		if (mOpen) {
			doOpen(true);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		isAttached = true;
		doOpen(animateOnAttach);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isAttached = false;
	}

	public void setHost(EmojiHost host) {
		mHost = host;
	}

	/**
	 * Before attach only the flag and the animate choice are stored; the expansion happens once
	 * onAttach runs.
	 */
	public void open(boolean animate) {
		mOpen = true;
		if (isAttached) {
			doOpen(animate);
		} else {
			animateOnAttach = animate;
		}
	}

	/**
	 * This does nothing until onViewCreated has found the holder view, since mEmojiHolder stays
	 * null before that.
	 */
	public void doOpen(boolean animate) {
		if (mEmojiHolder != null) {
			mEmojiHolder.setExpanded(true, animate);
		}
	}

	/**
	 * The flag is cleared even when there is no view yet, so a later onViewCreated will not
	 * re-expand the holder.
	 */
	public void dismiss(boolean animate) {
		mOpen = false;
		if (mEmojiHolder != null) {
			mEmojiHolder.setExpanded(false, animate);
		}
	}

	public boolean isOpen() {
		return mOpen;
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		mHost.onEmojiconClicked(emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		mHost.onEmojiconBackspaceClicked(v);
	}

	public interface EmojiHost {
		void onEmojiconClicked(Emojicon emojicon);

		void onEmojiconBackspaceClicked(View v);
	}
}
