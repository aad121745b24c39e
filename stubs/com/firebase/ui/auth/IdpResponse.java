// Stand-in for firebase-ui-auth's IdpResponse: the result of a sign-in, carried in the result intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String providerType;
    private final String email;

    public IdpResponse(String providerType, String email) {
        this.providerType = providerType;
        this.email = email;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null
                : (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, this);
    }

    public String getProviderType() {
        return providerType;
    }

    public String getEmail() {
        return email;
    }
}
