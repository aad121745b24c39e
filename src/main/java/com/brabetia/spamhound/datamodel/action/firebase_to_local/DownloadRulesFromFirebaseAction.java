/*
 * Pulls the signed-in user's rules from the remote store and makes the local rule table match it,
 * then removes duplicates among the local rules. executeAction first diffs local against remote by
 * id. Remote rules that are new, or whose content differs, are written locally, and local rules
 * with no remote counterpart are deleted. It then reloads the local rules and compares them
 * pairwise, deleting copies and renaming rules that share a name. Every step blocks on its Rx
 * source, so the whole sync runs in order on the thread that executes the action.
 */
package com.brabetia.spamhound.datamodel.action.firebase_to_local;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.new_data.mapping.LocalRemoteMapper;
import com.brabetia.spamhound.datamodel.new_data.rules.RulesDataProvider;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.entity.FRuleData;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.Constants;
import com.brabetia.spamhound.util.RuleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Executed periodically and download rules from firebase
 */
public class DownloadRulesFromFirebaseAction extends Action {

    public static void downloadNow() {
        DownloadRulesFromFirebaseAction action = new DownloadRulesFromFirebaseAction();
        action.start();
    }

    public static void scheduleRepeating() {
        DownloadRulesFromFirebaseAction action = new DownloadRulesFromFirebaseAction();
        // The delay before the first run is drawn from 0 to 99, and INTERVAL then repeats the
        // action every 30 seconds (30 × 1000 = 30000 ms).
        Factory.get().getActionService().scheduleRepeatingAction(action, REQUEST_CODE, new Random().nextInt(100), INTERVAL);
    }

    public static void cancelRepeating() {
        // Passing a null action with the same request code cancels the schedule;
        // the settings action's own code keeps the two apart.
        Factory.get().getActionService().scheduleRepeatingAction(null, REQUEST_CODE, Long.MAX_VALUE, 0);
    }

    private static final int REQUEST_CODE = Constants.ACTION_DOWNLOAD_RULES_ID;
    private static final long INTERVAL = 30 * DateUtils.SECOND_IN_MILLIS;

    private DownloadRulesFromFirebaseAction() {}

    @Override
    protected Bundle executeAction() {
        LocalRemoteMapper mapper = LocalRemoteMapper.getInstance();
        RulesDataProvider dataProvider = Factory.get().getRulesProvider();

        // With no signed-in user there is no remote rule set to compare with, so the sync is
        // skipped.
        String userId = dataProvider.getUserId().blockingGet();

        if (userId == null) {
            return null;
        }

        List<RuleEntity> rulesToAdd = new ArrayList<>();
        List<String> rulesToDelete = new ArrayList<>();

        // get data to compare local and remote data

        List<RuleEntity> localData = dataProvider.getRulesOnce().blockingGet();
        // take(1) waits for the first remote snapshot only. If runSafe returns null, the check
        // below stops the sync before any local rule is deleted. An empty list, by contrast, would
        // mark every local rule for deletion.
        List<FRuleData> firebaseData = CommonUtils.runSafe(() -> dataProvider.getRulesRemote(userId).take(1).blockingFirst());

        if (firebaseData == null) {
            return null;
        }

        // add new rules

        for (FRuleData fb : firebaseData) {
            boolean found = false;

            // Linear search by id, so n remote and m local rules cost up to n × m comparisons. A
            // matching rule whose content differs is replaced by the remote version, so remote
            // wins over local edits.
            for (RuleEntity lc : localData) {
                if (TextUtils.equals(lc.getId(), fb.getId())) {
                    found = true;
                    if (!mapper.equals(lc, fb)) {
                        rulesToAdd.add(mapper.toLocal(fb));
                    }
                    break;
                }
            }

            if (!found) {
                RuleEntity newRule = mapper.toLocal(fb);
                rulesToAdd.add(newRule);
            }
        }

        // delete rules

        for (RuleEntity lc : localData) {
            boolean found = false;

            for (FRuleData fb : firebaseData) {
                if (TextUtils.equals(lc.getId(), fb.getId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                rulesToDelete.add(lc.getId());
            }
        }

        // apply changes to local db

        for (RuleEntity addRule : rulesToAdd) {
            // Each write is awaited in turn so the reload below sees all of them.
            dataProvider.saveRule(addRule, false).blockingAwait();
        }

        if (!rulesToDelete.isEmpty()) {
            dataProvider.deleteRules(false, rulesToDelete.toArray(new String[rulesToDelete.size()])).blockingAwait();
        }

        // get data again and compare local rules between themselves

        localData = dataProvider.getRulesOnce().blockingGet();
        rulesToDelete.clear();
        rulesToAdd.clear();

        List<String> alreadyUsed = new ArrayList<>();

        for (RuleEntity ruleA : localData) {
            for (RuleEntity ruleB : localData) {
                // Skips a rule paired with itself, rules already queued for deletion or already
                // renamed, and pairs of different rule types. Because rulesToDelete is checked
                // inside the loop, a deleted B is never compared again, so at most one of two
                // identical rules survives.
                if (ruleB.getId().equals(ruleA.getId())
                        || rulesToDelete.contains(ruleB.getId())
                        || rulesToDelete.contains(ruleA.getId())
                        || alreadyUsed.contains(ruleB.getId())
                        || alreadyUsed.contains(ruleA.getId())
                        || ruleA.getRuleType() != ruleB.getRuleType()) {
                    continue;
                }

                boolean namesEqual = TextUtils.equals(ruleA.getName(), ruleB.getName());
                boolean senderMatch = ruleA.getSenderFilterType() == ruleB.getSenderFilterType()
                        && RuleUtils.findFiltersMatch(ruleA.getSenderFilters(), ruleB.getSenderFilters());
                boolean bodyMatch = ruleA.getBodyFilterType() == ruleB.getBodyFilterType()
                        && RuleUtils.findFiltersMatch(ruleA.getBodyFilters(), ruleB.getBodyFilters());
                boolean filtersEqual = senderMatch && bodyMatch;

                // Example: A and B share a type, a name, and matching sender and body filters (as
                // judged by RuleUtils.findFiltersMatch), so B is deleted. With the same filters
                // but different names, B is also deleted, and a removal on the server is requested
                // too. With the same name but different filters, A gets a generated name and is
                // saved, and alreadyUsed keeps A out of further pairs so it is renamed only once.
                if (namesEqual && filtersEqual) {
                    rulesToDelete.add(ruleB.getId());
                } else if (filtersEqual) {
                    // delete on the server
                    dataProvider.deleteUserRulesRemote(Factory.get().getRulesProvider().getUserId().blockingGet(), ruleB.getId());
                    rulesToDelete.add(ruleB.getId());
                } else if (namesEqual) {
                    ruleA.setName(RuleUtils.generateName(ruleA));
                    rulesToAdd.add(ruleA);
                    alreadyUsed.add(ruleA.getId());
                }
            }
        }

        // apply changes to locals

        for (RuleEntity addRule : rulesToAdd) {
            dataProvider.saveRule(addRule, true).blockingAwait();
        }

        if (!rulesToDelete.isEmpty()) {
            dataProvider.deleteRules(true, rulesToDelete.toArray(new String[rulesToDelete.size()])).blockingAwait();
        }

        return null;
    }

    private DownloadRulesFromFirebaseAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DownloadRulesFromFirebaseAction> CREATOR
            = new Parcelable.Creator<DownloadRulesFromFirebaseAction>() {
        @Override
        public DownloadRulesFromFirebaseAction createFromParcel(Parcel in) {
            return new DownloadRulesFromFirebaseAction(in);
        }

        @Override
        public DownloadRulesFromFirebaseAction[] newArray(int size) {
            return new DownloadRulesFromFirebaseAction[size];
        }
    };
}
