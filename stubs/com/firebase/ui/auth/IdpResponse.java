// Stand-in for firebase-ui-auth's IdpResponse: the result of a sign-in, carried in the result intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null
                : (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, this);
    }
}
