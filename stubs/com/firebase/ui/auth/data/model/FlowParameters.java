// Stand-in for firebase-ui-auth's FlowParameters: the sign-in options, carried in the intent.
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.AuthUI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FlowParameters implements Serializable {
    public final String appName;
    public final List<AuthUI.IdpConfig> providerInfo;
    public final int themeId;
    public final int logoId;
    public final String termsOfServiceUrl;
    public final String privacyPolicyUrl;
    public final boolean enableCredentials;
    public final boolean enableHints;
    public final boolean enableAnonymousUpgrade;

    public FlowParameters(String appName, List<AuthUI.IdpConfig> providerInfo, int themeId, int logoId,
            String termsOfServiceUrl, String privacyPolicyUrl, boolean enableCredentials,
            boolean enableHints, boolean enableAnonymousUpgrade) {
        this.appName = appName;
        this.providerInfo = new ArrayList<>(providerInfo);
        this.themeId = themeId;
        this.logoId = logoId;
        this.termsOfServiceUrl = termsOfServiceUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.enableCredentials = enableCredentials;
        this.enableHints = enableHints;
        this.enableAnonymousUpgrade = enableAnonymousUpgrade;
    }
}
