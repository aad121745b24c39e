/*
 * Runs a three-page onboarding flow. Page one is whatever the layout shows, page two asks to
 * become the default SMS app, and page three requests SMS, contact and phone-state permissions;
 * the flow hands off to MainActivity once both conditions hold. onCreate picks the starting page
 * from a stored flag and the current system state. The Next and Skip handlers then either jump
 * straight to MainActivity or slide to the next page through a hide-then-show animation whose end
 * listener swaps the page content. mCurrentPage and isNeedShowSettingsBtn are the shared state:
 * they are saved in the instance bundle and read by the button handlers, the result callbacks and
 * checkChangeBtn.
 */
package com.brabetia.spamhound.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.util.CustomROMChecker;
import com.brabetia.spamhound.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {

    final private static String TAG = "TutorialActivity";

    /**
     * Filled by ButterKnife.bind in onCreate and null before it, so the page openers and animator
     * builders must run after that call.
     */
    @BindView(R.id.ll_tutorial_main) LinearLayout mMainLayout;
    @BindView(R.id.iv_tutorial_image) ImageView mImage;
    @BindView(R.id.tv_tutorial_title) TextView mTitle;
    @BindView(R.id.tv_tutorial_desc) TextView mDescription;
    @BindView(R.id.btn_tutorial_skip) Button mSkip;
    @BindView(R.id.btn_tutorial_next) Button mNext;

    /**
     * hide slides the current content out and show slides it back in. fullAnimation plays them in
     * order, and the hide listener swaps the content between the two.
     */
    private AnimatorSet hide;
    private AnimatorSet show;
    private AnimatorSet fullAnimation;

    /**
     * Values held in mCurrentPage and in the saved bundle; every switch in this class branches on
     * them.
     */
    final private int FIRST_PAGE = 1;
    final private int SECOND_PAGE = 2;
    final private int THIRD_PAGE = 3;

    /**
     * Milliseconds, applied to the hide set and the show set separately, so one full page
     * transition takes about 1000 ms.
     */
    final private int ANIMATION_DURATION = 500;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult only acts on results carrying this
     * code.
     */
    final private int PERMISSION_REQUEST_CODE = 344;
    /**
     * Screen width in pixels, used as the slide distance for every translation animator.
     */
    private int mDisplayWidth;
    private int mCurrentPage = FIRST_PAGE;
    public static final String SHOW_TUTORIAL_PARAM = "com.brabetia.spamhound.SHOW_TUTORIAL_PARAM";

    /**
     * Written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_CURRENT_PAGE = "com.brabetia.spamhound.BUNDLE_CURRENT_PAGE";
    private static final String BUNDLE_SHOW_SETTINGS = "com.brabetia.spamhound.BUNDLE_SHOW_SETTINGS";

    /**
     * checkPermissions returns true only when every entry here is granted, and it requests only
     * the ones still missing.
     */
    private String[] permissions = new String[]{
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Set when a denied permission has no rationale and is still not granted, meaning the system
     * will not prompt again. It turns Next into a button that opens the app details settings.
     */
    private boolean isNeedShowSettingsBtn;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order of checks: the first-run flag wins, then the default-SMS check, then the
        // permission check. If all pass and no page was saved, the activity goes straight to
        // MainActivity. Example: a returning user who is the default SMS app but lacks
        // READ_CONTACTS lands on page three.
        if (SharedPreferencesHelper.isNeedShowTutorial()) {
            mCurrentPage = FIRST_PAGE;
            SharedPreferencesHelper.setShowTutorial();
        } else if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            mCurrentPage = SECOND_PAGE;
        } else if (!checkPermissions(false)) {
            mCurrentPage = THIRD_PAGE;
        } else if (savedInstanceState == null
                || savedInstanceState.getInt(BUNDLE_CURRENT_PAGE, -1) == -1) {
            // Execution continues after this call, so the layout below is still inflated and
            // bound.
            openMainActivity();
        }

        setContentView(R.layout.activity_tutorial_main);
        ButterKnife.bind(this);

        // A restored bundle overrides the page chosen above, so after a configuration change the
        // user stays on the same page even if the system state changed meanwhile.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(BUNDLE_CURRENT_PAGE);
            isNeedShowSettingsBtn = savedInstanceState
                    .getBoolean(BUNDLE_SHOW_SETTINGS, false);
        }

        // FIRST_PAGE has no case, so the views keep their inflated content.
        switch (mCurrentPage) {
            case SECOND_PAGE:
                openSecondPage();
                mSkip.setVisibility(View.VISIBLE);
                break;
            case THIRD_PAGE:
                openThirdPage();
                mSkip.setVisibility(View.VISIBLE);
                break;
        }

        // The width must be known before the animators are built, because they capture
        // mDisplayWidth as fixed start and end values.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayWidth = size.x;

        hide = getHideAnimatorSet();
        show = getShowAnimatorSet();

        fullAnimation = new AnimatorSet();
        fullAnimation.playSequentially(hide, show);

        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // Reacts only to the hide set ending, while the views are off-screen. It swaps the
                // content, advances mCurrentPage and re-enables the button that was disabled
                // before the animation. checkChangeBtn runs again after the page update so the
                // Skip label matches the new page.
                if (animation.equals(hide)) {
                    switch (mCurrentPage) {
                        case FIRST_PAGE:
                            openSecondPage();
                            mCurrentPage = SECOND_PAGE;
                            checkChangeBtn();
                            mNext.setEnabled(true);
                            break;
                        case SECOND_PAGE:
                            openThirdPage();
                            mCurrentPage = THIRD_PAGE;
                            checkChangeBtn();
                            mSkip.setEnabled(true);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // These are exactly the two values onCreate restores.
        outState.putInt(BUNDLE_CURRENT_PAGE, mCurrentPage);
        outState.putBoolean(BUNDLE_SHOW_SETTINGS, isNeedShowSettingsBtn);

        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.btn_tutorial_skip)
    public void skipTutorial(final View view) {
        // Page two: Skip bypasses the default-SMS step. It opens MainActivity if permissions are
        // already granted, otherwise it animates to page three; the button stays disabled until
        // the hide listener re-enables it. Page three: Skip acts as Exit and finishes unless both
        // conditions happen to be met. Page one has no case.
        switch (mCurrentPage) {
            case SECOND_PAGE: {
                mSkip.setEnabled(false);
                if (checkPermissions(false)) {
                    openMainActivity();
                } else {
                    openNextScreenWithAnimation();
                }
                break;
            }
            case THIRD_PAGE: {
                if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))
                        || !checkPermissions(false)) {
                    finish();
                } else {
                    openMainActivity();
                }
                break;
            }
        }
    }

    @OnClick(R.id.btn_tutorial_next)
    public void nextPage(final View view) {
        switch (mCurrentPage) {
            case FIRST_PAGE: {
                mNext.setEnabled(false);
                // If the app is already the default SMS app with all permissions, the rest of the
                // tutorial is skipped.
                if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))
                        && checkPermissions(false)) {
                    openMainActivity();
                } else {
                    openNextScreenWithAnimation();
                }
                break;
            }
            case SECOND_PAGE: {
                mNext.setEnabled(false);
                if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))
                        && checkPermissions(false)) {

                    setDefaultSettingsIfNeed();
                    openMainActivity();
                } else {
                    // The default-SMS answer arrives in onActivityResult with code 1002; mNext
                    // stays disabled until then.
                    initializeDefaultPreference();
                }
                break;
            }
            case THIRD_PAGE: {
                // Once permissions are permanently denied, only the settings screen can grant
                // them. Otherwise checkPermissions(true) prompts for the missing ones and returns
                // false, and the answer arrives in onRequestPermissionsResult.
                if (isNeedShowSettingsBtn) {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)
                    );

                    // The settings screen opens in its own task; coming back triggers onResume,
                    // which re-checks the permissions.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (checkPermissions(true)) {
                    openMainActivity();
                }
                // wait for permission request result
                break;
            }
        }
    }

    /**
     * Every page opener and the settings-button variant change the background, image and both
     * texts through this one call.
     */
    private void updateViews(Drawable background, @DrawableRes int image, @StringRes int title, @StringRes int desc) {
        mMainLayout.setBackground(background);

        mImage.setImageResource(image);
        mTitle.setText(title);
        mDescription.setText(desc);
    }

    /**
     * The image moves up and the texts move left, each by the screen width, all in parallel.
     * Example: on a 1080 px wide screen the image goes from translationY 0 to -1080 and the title
     * from translationX 0 to -1080.
     */
    private AnimatorSet getHideAnimatorSet() {
        AnimatorSet hideSet = new AnimatorSet();
        hideSet.setDuration(ANIMATION_DURATION);

        Animator imageHide = createTranslateYAnimator(mImage,
                0, -mDisplayWidth);
        Animator titleHide = createTranslateXAnimator(mTitle,
                0, -mDisplayWidth);
        Animator descriptionHide = createTranslateXAnimator(mDescription,
                0, -mDisplayWidth);

        hideSet.playTogether(imageHide, titleHide, descriptionHide);
        return hideSet;
    }

    /**
     * Mirror of the hide set: the image drops back from -width while the texts enter from +width
     * to 0, so the new content comes in from the opposite side.
     */
    private AnimatorSet getShowAnimatorSet() {
        AnimatorSet showSet = new AnimatorSet();
        showSet.setDuration(ANIMATION_DURATION);

        Animator imageShow = createTranslateYAnimator(mImage,
                -mDisplayWidth, 0);
        Animator titleShow = createTranslateXAnimator(mTitle,
                mDisplayWidth, 0);
        Animator descriptionShow = createTranslateXAnimator(mDescription,
                mDisplayWidth, 0);

        showSet.playTogether(imageShow, titleShow, descriptionShow);
        return showSet;
    }

    private Animator createTranslateXAnimator(View view, float fromX, float toX) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX);
    }

    private Animator createTranslateYAnimator(View view, float fromY, float toY) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
    }

    /**
     * Page content changes only in the hide listener, so callers leave mCurrentPage for that
     * listener to update.
     */
    private void openNextScreenWithAnimation() {
        fullAnimation.start();
    }

    private void openSecondPage() {
        updateViews(getResources().getDrawable(R.color.tutorialSecondScreenBackgroundColor)
                , R.drawable.turotial_second_image
                , R.string.tutorial_second_title, R.string.tutorial_second_desc);

        mSkip.setVisibility(View.VISIBLE);
        // When called from the hide listener, mCurrentPage still holds the old page here; the
        // listener calls checkChangeBtn again after updating it.
        checkChangeBtn();
    }

    private void openThirdPage() {
        updateViews(getResources().getDrawable(R.color.tutorialThirdScreenBackgroundColor)
                , R.drawable.tutorial_third_image
                , R.string.tutorial_third_title, R.string.tutorial_third_desc);

        checkChangeBtn();
        mSkip.setVisibility(View.VISIBLE);
    }

    private void checkChangeBtn() {
        // With the flag set, the permission-denied texts override whatever page content was just
        // shown and Next is relabelled. On FIRST_PAGE the Skip text is left untouched.
        if (isNeedShowSettingsBtn) {
            mNext.setText(R.string.tutorial_settings);
            updateViews(getResources().getDrawable(R.color.tutorialThirdScreenBackgroundColor)
                    , R.drawable.tutorial_third_image, R.string.tutorial_third_title_permission, R.string.tutorial_third_desc_permission);
        } else {
            mNext.setText(R.string.tutorial_next);
        }

        switch (mCurrentPage) {
            case SECOND_PAGE:
                mSkip.setText(R.string.tutorial_skip);
                break;
            case THIRD_PAGE:
                mSkip.setText(R.string.tutorial_exit);
                break;
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes this activity and everything else in the task, so
     * Back cannot return to the tutorial without an explicit finish.
     */
    private void openMainActivity() {
        Intent intent = MainActivity.getIntentFor(this, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    private void initializeDefaultPreference() {
        final Intent intent =
                new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        // Names this app as the one to become the default.
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        // 1002: request to become the default SMS app
        startActivityForResult(intent, 1002);
    }

    /**
     * Collects every ungranted entry from the list and returns true only when none are missing.
     * With isNeedRequest it also prompts for just the missing ones; the answer is asynchronous, so
     * false means not yet granted rather than denied.
     */
    private boolean checkPermissions(boolean isNeedRequest) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            if (isNeedRequest) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
            }
            return false;
        }

        return true;
    }

    private void setDefaultSettingsIfNeed() {
        // The change flag makes this one-shot: defaults are applied the first time the app becomes
        // the default SMS app and not on later calls.
        if (!SharedPreferencesHelper.isChangeDefaultSettings()) {
            SharedPreferencesHelper.setDefaultSettings();
            SharedPreferencesHelper.setChangeDefaultSettings(true);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On acceptance, defaults are applied. Then either the dialog activity is shown once or
        // MainActivity opens. A rejection leaves the user on page two.
        if (requestCode == 1002) {

            if (resultCode == Activity.RESULT_OK) {
                setDefaultSettingsIfNeed();
                if (CustomROMChecker.isMiUi() && SharedPreferencesHelper.shouldShowMIUIAutostartDialog(this)) {
                    showMIUIPermissionsDialogs();
                } else {
                    openMainActivity();
                }
            }
        }

        // MIUI autostart dialog
        if (requestCode == DialogActivity.MIUI_PERMISSIONS_REQUEST && resultCode == Activity.RESULT_OK) {
            openMainActivity();
        } else {
            // Every result other than an OK from the dialog, including the 1002 result, re-enables
            // Next, so the user can retry after declining.
            mNext.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers returning from the settings screen: if the permissions were granted there, the
        // activity leaves page three.
        if (checkPermissions(false) && mCurrentPage == THIRD_PAGE) {
            openMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array means the request was interrupted, so nothing changes.
                if (permissions.length == 0) {
                    return;
                }

                boolean allPermissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                        break;
                    }
                }

                if (!allPermissionGranted) {
                    for (String permission : permissions) {
                        // For a permission that is still denied after a request, a false rationale
                        // answer means the system will no longer ask, so only the settings screen
                        // can grant it.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            Log.e(TAG, "denied: " + permission);
                        } else {
                            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                                Log.e(TAG, "allowed: " + permission);
                            } else {
                                Log.e(TAG, "set to never ask again: " + permission);
                                isNeedShowSettingsBtn = true;
                            }
                        }
                    }

                    // Otherwise the user stays on page three and Next requests the permissions
                    // again.
                    if (isNeedShowSettingsBtn) {
                        checkChangeBtn();
                    }
                } else {
                    openMainActivity();
                }
                break;
        }
    }

    private void showMIUIPermissionsDialogs() {
        // The stored flag is cleared before launch so the dialog appears at most once. Its result
        // comes back with MIUI_PERMISSIONS_REQUEST.
        SharedPreferencesHelper.setShowMIUIAutostartDialog(this, false);
        Intent intent = new Intent(this, DialogActivity.class);
        intent.putExtra(DialogActivity.TYPE, DialogActivity.MIUI_PERMISSIONS);
        startActivityForResult(intent, DialogActivity.MIUI_PERMISSIONS_REQUEST);
    }
}
