/*
 * Collects a sender name and a feedback text and hands them to an email app through a chooser. A
 * press on bSend runs validate, which marks each empty field and shakes the button text; only when
 * both fields hold text is a mailto intent built and started for a result. onStop sets isFromStop
 * and onResume clears it, so onActivityResult empties the fields only when the fragment was
 * stopped while the launched activity was shown. Field contents survive recreation through
 * onSaveInstanceState and onViewCreated, and textWatcher drops a field's error as soon as it is
 * edited.
 */
package com.brabetia.spamhound.ui.fragments.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import butterknife.BindView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.SendFeedbackButton;
import com.brabetia.spamhound.ui.fragments.BaseFragment;

public class FeedbackFragment extends BaseFragment implements SendFeedbackButton.OnSendClickListener {
    @BindView(R.id.bSend)
    SendFeedbackButton bSend;
    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.etFeedback)
    EditText etFeedback;
    @BindView(R.id.input_layout_name)
    TextInputLayout inputLayoutName;
    @BindView(R.id.input_layout_Feedback)
    TextInputLayout inputLayoutFeedback;

    /**
     * Tags the chooser launch so onActivityResult acts only on results for this request.
     */
    final int REQUEST_CODE_FEEDBACK = 1010;
    /**
     * True between onStop and the next onResume; onActivityResult arrives before onResume, so the
     * flag still tells whether the user left this screen.
     */
    private boolean isFromStop = false;

    private static final String KEY_NAME = "com.brabetia.spamhound.ui.fragments.about.keyName";
    private static final String KEY_FEEDBACK = "com.brabetia.spamhound.ui.fragments.about.keyFeedback";

    private static final String EMAIL = "feedback@mail.example";

    public static Fragment newInstance() {
        return new FeedbackFragment();
    }

    @LayoutRes
    protected int viewLayout() {
        return R.layout.fragment_feedback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(viewLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSendCommentButton();

        // A fresh fragment has no saved state; after recreation the texts saved under KEY_NAME and
        // KEY_FEEDBACK are put back.
        if (savedInstanceState != null) {
            etName.setText(savedInstanceState.getString(KEY_NAME));
            etFeedback.setText(savedInstanceState.getString(KEY_FEEDBACK));
        }
    }

    private void setupSendCommentButton() {
        bSend.setOnSendClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isFromStop = false;
        // Each resume removes the watcher before adding it, so a field holds it once.
        etName.removeTextChangedListener(textWatcher);
        etName.addTextChangedListener(textWatcher);
        etFeedback.removeTextChangedListener(textWatcher);
        etFeedback.addTextChangedListener(textWatcher);
    }

    @Override
    public void onSendClickListener(View v) {
        // Nothing is sent unless validate passes; on failure the errors it set stay until the
        // field is edited.
        if (validate()) {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            // ACTION_SENDTO with a mailto address limits the chooser to apps that handle mail
            // links and fills in the recipient.
            emailIntent.setData(Uri.parse("mailto:" + EMAIL));
            // The subject joins the app name and the typed name through a format string; the
            // feedback text becomes the body as typed.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, formatSubject(etName.getText().toString()));
            emailIntent.putExtra(Intent.EXTRA_TEXT, etFeedback.getText().toString());
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.select_email_sending_app)), REQUEST_CODE_FEEDBACK);
            bSend.setCurrentState(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the launched activity only paused this screen, isFromStop stays false and the draft
        // is kept.
        if (requestCode == REQUEST_CODE_FEEDBACK && isFromStop)
            clearFields();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String formatSubject(String senderName) {
        return getString(R.string.feedback_subject_format, getString(R.string.app_name), senderName);
    }

    private boolean validate() {
        // Both checks always run, so both errors can show at once; trimming makes a field of only
        // spaces count as empty, e.g. three spaces fail.
        boolean isValidate = true;
        if (TextUtils.isEmpty(etName.getText().toString().trim())) {
            inputLayoutName.setErrorEnabled(true);
            inputLayoutName.setError(getString(R.string.feedback_validate_error));
            // Each failing check starts the same shake; with both fields empty, the second start
            // replaces the first.
            bSend.sendTv.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
            isValidate = false;
        }
        if (TextUtils.isEmpty(etFeedback.getText().toString().trim())) {
            inputLayoutFeedback.setErrorEnabled(true);
            inputLayoutFeedback.setError(getString(R.string.feedback_validate_error));
            bSend.sendTv.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
            isValidate = false;
        }
        return isValidate;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The raw, untrimmed text is saved, so restored fields match exactly what was typed.
        outState.putString(KEY_NAME, etName.getText().toString());
        outState.putString(KEY_FEEDBACK, etFeedback.getText().toString());
    }

    @Override
    public void onStop() {
        isFromStop = true;
        super.onStop();
    }

    /**
     * Setting empty text also fires textWatcher while it is attached, which turns off any error
     * still shown.
     */
    public void clearFields() {
        etName.setText("");
        etFeedback.setText("");
    }

    /**
     * Shared by both fields; only onTextChanged does any work.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Matches the edited field by its text object, so equal text in both fields still
            // finds the right one.
            if (etName.getText() == s) {
                // Disabling the error hides the message validate set, for this field only.
                inputLayoutName.setErrorEnabled(false);
            } else if (etFeedback.getText() == s) {
                inputLayoutFeedback.setErrorEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
