/*
 * Coordinates the compose area's three inputs, the soft keyboard, the emoji panel and the SIM
 * selector, so that opening one closes the others. It reads the text field and the self
 * participants from the ComposeMessageView it is given. It reports each change to the host through
 * ConversationInputHost, so the host can update the emoji toggle and the SIM area. The emoji
 * fragment is looked up or created on its first show and then kept in a field.
 */
package com.brabetia.spamhound.ui.mediapicker;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.data.DraftMessageData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.ui.fragments.EmojiFragment;
import com.brabetia.spamhound.ui.view.ComposeMessageView;
import com.brabetia.spamhound.ui.view.SimSelectorView;
import com.brabetia.spamhound.util.ImeUtil;

/**
 * Keeps the inputs of the compose area apart: the keyboard, the emoji panel and the SIM selector;
 * opening one closes the others.
 */
public class ConversationInputManager {
    private final Context mContext;
    private final ConversationInputHost mHost;
    private final ComposeMessageView mSink;
    private final FragmentManager mFragmentManager;
    private EmojiFragment mEmojiFragment;

    public ConversationInputManager(final Context context, final ConversationInputHost host,
                                    final ComposeMessageView sink,
                                    final FragmentManager fragmentManager,
                                    final DraftMessageData draft) {
        mContext = context;
        mHost = host;
        mSink = sink;
        mFragmentManager = fragmentManager;
    }

    public boolean isEmojiOpen() {
        return mEmojiFragment != null && mEmojiFragment.isOpen();
    }

    /**
     * Shows the emoji panel in place of the keyboard, or the keyboard in place of the panel.
     */
    public void showHideEmoji(final boolean show) {
        if (show) {
            showHideSimSelector(false);
            ImeUtil.get().hideImeKeyboard(mContext, mSink.getComposeEditText());
            if (mEmojiFragment == null) {
                // After the activity is recreated, the fragment may already be in the manager;
                // finding it by tag stops a second one from being added to the container.
                mEmojiFragment = (EmojiFragment) mFragmentManager.findFragmentByTag(EmojiFragment.FRAGMENT_TAG);
            }
            if (mEmojiFragment == null) {
                mEmojiFragment = mHost.createEmojiFragment();
                // commitAllowingStateLoss does not throw when the activity's state has already
                // been saved.
                mFragmentManager.beginTransaction()
                        .replace(R.id.conversation_emoji_container, mEmojiFragment, EmojiFragment.FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }
            mEmojiFragment.open(true);
        } else {
            if (mEmojiFragment != null) {
                mEmojiFragment.dismiss(true);
            }
            ImeUtil.get().showImeKeyboard(mContext, mSink.getComposeEditText());
        }
        // Passes show on as shouldShowKeyboard: while the panel is open, the host's toggle offers
        // the keyboard back.
        mHost.replaceEmojiWithKeyboard(show);
    }

    public void showHideSimSelector(final boolean show) {
        final SimSelectorView simSelector = mHost.getSimSelectorView();
        // A host layout without a selector view turns every show or hide into a no-op.
        if (simSelector == null) {
            return;
        }
        if (show) {
            simSelector.setItemLayoutId(mHost.getSimSelectorItemLayoutId());
            // Picking a SIM selects it and closes the selector, so a choice takes a single tap.
            simSelector.setListener(sim -> {
                mHost.selectSim(sim);
                showHideSimSelector(false);
            });
            // The list is bound on each opening, with only the self participants whose SIM is
            // active right now.
            simSelector.bind(mSink.getSelfParticipants());
        }
        simSelector.showOrHide(show);
        mHost.showHideSimSelector(show);
    }

    public boolean isSimSelectorOpen() {
        final SimSelectorView simSelector = mHost.getSimSelectorView();
        return simSelector != null && simSelector.isOpen();
    }

    /**
     * Tapping the text field closes the emoji panel and the SIM selector.
     */
    public void onComposeStarted() {
        if (isEmojiOpen()) {
            mEmojiFragment.dismiss(false);
            mHost.replaceEmojiWithKeyboard(false);
        }
        if (isSimSelectorOpen()) {
            showHideSimSelector(false);
        }
        mHost.onStartComposeMessage();
    }

    public void onKeyboardHidden() {
        // Opening the panel hides the keyboard. The toggle is reset only when the panel is not
        // open, so that it keeps offering the keyboard while the emoji panel is shown.
        if (!isEmojiOpen()) {
            mHost.replaceEmojiWithKeyboard(false);
        }
    }

    /**
     * The callbacks the conversation screen supplies; showHideEmoji and showHideSimSelector call
     * them after changing their own views.
     */
    public interface ConversationInputHost {
        void onStartComposeMessage();

        SimSelectorView getSimSelectorView();

        int getSimSelectorItemLayoutId();

        void showHideSimSelector(boolean show);

        void selectSim(ParticipantData sim);

        EmojiFragment createEmojiFragment();

        void replaceEmojiWithKeyboard(boolean shouldShowKeyboard);

        void invalidateActionBar();

        void dismissActionMode();
    }
}
