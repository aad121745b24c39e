// Stand-in for firebase-ui-auth's FlowParameters: the sign-in options, of which the local sign-in reads none.
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.AuthUI;

import java.util.List;

public class FlowParameters {

    public FlowParameters(String appName, List<AuthUI.IdpConfig> providerInfo, int themeId, int logoId,
            String termsOfServiceUrl, String privacyPolicyUrl, boolean enableCredentials,
            boolean enableHints, boolean enableAnonymousUpgrade) {
    }
}
