/*
 * Offers sign-in with Facebook, Twitter or Google through FirebaseUI's single-provider sign-in
 * screen, or a skip. Skip, Back and a successful sign-in all go through onTutorialDone, which
 * clears the log-in prompt flag and finishes. It opens MainActivity only when this activity
 * started the task. signInPending blocks a second sign-in launch until onResume resets it.
 */
package com.brabetia.spamhound.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.data.model.User;
import com.firebase.ui.auth.ui.idp.SingleSignInActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.util.SharedPreferencesHelper;
import com.brabetia.spamhound.util.UiUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class TutorialSignIn extends BaseActivity {
    private static final int REQUEST_SIGN_IN = 0;
    /**
     * Set by the first provider click and reset in onResume, so a double tap before the sign-in
     * screen appears starts only one flow.
     */
    private final AtomicBoolean signInPending = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_sign_in);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.signInFbBtn)
    public void onSignInWithFbClick() {
        signInWithProvider(FacebookAuthProvider.PROVIDER_ID);
    }

    @OnClick(R.id.signInTwBtn)
    public void onSignInWithTwitterClick() {
        signInWithProvider(TwitterAuthProvider.PROVIDER_ID);
    }

    @OnClick(R.id.signInGoogleBtn)
    public void onSignInWithGoogleClick() {
        signInWithProvider(GoogleAuthProvider.PROVIDER_ID);
    }

    @SuppressLint("RestrictedApi")
    private void signInWithProvider(String providerId) {
        // Only the caller that flips false to true launches the flow; later clicks do nothing
        // until the reset.
        if (signInPending.compareAndSet(false, true)) {
            FlowParameters params = new FlowParameters(
                    FirebaseApp.getInstance().getName(),
                    Arrays.asList(
                            new AuthUI.IdpConfig.GoogleBuilder().build(),
                            new AuthUI.IdpConfig.FacebookBuilder().build(),
                            new AuthUI.IdpConfig.TwitterBuilder().build()
                    ),
                    R.style.AppTheme,
                    -1,
                    null,
                    null,
                    true, true, false
            );

            // All three providers are configured, but the providerId in the User passed here picks
            // the one actually used.
            Intent intent = SingleSignInActivity.createIntent(getApplication(), params, new User.Builder(providerId, null).build());
            startActivityForResult(intent, REQUEST_SIGN_IN);
        }
    }

    @OnClick(R.id.skipBtn)
    public void onSkipClick() {
        onTutorialDone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            IdpResponse.fromResultIntent(data);
            // A failure only shows a toast, so the user stays on this screen and can try another
            // provider.
            if (resultCode == RESULT_OK) {
                // user is signed in
                onTutorialDone();
            } else {
                // user is not signed in
                UiUtils.showToast(R.string.error_log_in);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the sign-in screen returns, which allows a new attempt.
        signInPending.set(false);
    }

    @Override
    public void onBackPressed() {
        // Back is treated like Skip and still clears the prompt flag.
        onTutorialDone();
    }

    /**
     * A failed sign-in never reaches this method, so on failure the flag keeps its value.
     */
    private void onTutorialDone() {
        SharedPreferencesHelper.setNeedShowLogInPrompt(false);

        // Open main if this activity is the root of its task
        if (isTaskRoot()) {
            startActivity(MainActivity.getIntentFor(this, false));
        }
        finish();
    }
}
