// Stand-in for firebase-ui-auth's SingleSignInActivity: signs in a local user of the requested provider.
package com.firebase.ui.auth.ui.idp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.data.model.User;
import com.google.firebase.auth.FirebaseAuth;

public class SingleSignInActivity extends Activity {
    private static final String EXTRA_USER = "extra_user";

    public static Intent createIntent(Context context, FlowParameters flowParams, User user) {
        return new Intent(context, SingleSignInActivity.class).putExtra(EXTRA_USER, user);
    }

    /**
     * Unlike firebase-ui, no provider sign-in screen runs: the user is signed in at once and an
     * empty IdpResponse is returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = (User) getIntent().getSerializableExtra(EXTRA_USER);
        if (user == null || user.getProviderId() == null) {
            setResult(RESULT_CANCELED);
        } else {
            FirebaseAuth.getInstance().signInWithProvider(user.getProviderId(), user.getEmail());
            setResult(RESULT_OK, new IdpResponse().toIntent());
        }
        finish();
    }
}
