/*
 * Reads and writes a user's filter rules in Firebase Realtime Database under app/rules/{userId},
 * with one child per rule keyed by its id. Readers turn on keepSynced for their query and convert
 * each child snapshot with FRuleData.fromDataSnapshot, dropping children that convert to null.
 * Writers build a field map, or null-valued entries, and send it with updateChildren or setValue.
 * Each writer returns a Completable: an already-completed one if the started task reports success,
 * otherwise one from RxFirebaseDatabase that completes when the write does.
 */
package com.brabetia.spamhound.datamodel.new_data.rules.remote;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.entity.FRuleData;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteRulesDataSource {
    /**
     * Every method builds its reference from the database root, so all paths start at app/rules.
     */
    private final FirebaseDatabase database;

    public RemoteRulesDataSource (FirebaseDatabase database) {
        this.database = database;
    }

    /**
     * Emits the user's full rule list again each time anything under the user's node changes,
     * because observeValueEvent stays subscribed until disposed.
     */
    public Flowable<List<FRuleData>> getUserRules(String userId) {
        Query query = database.getReference()
                .child("app")
                .child("rules")
                .child(userId);
        // Keeps this location mirrored in the local cache, so emissions can come from disk and
        // stay current while offline.
        query.keepSynced(true);
        return RxFirebaseDatabase.observeValueEvent(
                query,
                dataSnapshot -> {
                    // The capacity is the child count, but the list may end up shorter because
                    // children that fail to map are skipped.
                    List<FRuleData> rules = new ArrayList<>((int) dataSnapshot.getChildrenCount());
                    for(DataSnapshot ruleSnapshot : dataSnapshot.getChildren()) {
                        FRuleData rule = FRuleData.fromDataSnapshot(ruleSnapshot);
                        if(rule != null) {
                            rules.add(rule);
                        }
                    }

                    return rules;
                }
        );
    }

    /**
     * Same stream as the one-argument overload, but narrowed on the database side to rules whose
     * ruleType child equals the argument; for example, ruleType 1 returns only children that store
     * ruleType 1.
     */
    public Flowable<List<FRuleData>> getUserRules(String userId, @RuleType int ruleType) {
        Query query = database.getReference()
                .child("app")
                .child("rules")
                .child(userId)
                .orderByChild(FRuleData.Fields.FIELD_RULE_TYPE)
                .equalTo(ruleType);
        query.keepSynced(true);
        return RxFirebaseDatabase.observeValueEvent(
                query,
                dataSnapshot -> {
                    List<FRuleData> rules = new ArrayList<>((int) dataSnapshot.getChildrenCount());
                    for(DataSnapshot ruleSnapshot : dataSnapshot.getChildren()) {
                        FRuleData rule = FRuleData.fromDataSnapshot(ruleSnapshot);
                        if(rule != null) {
                            rules.add(rule);
                        }
                    }

                    return rules;
                }
        );
    }

    /**
     * Creates or overwrites one rule. A rule without an id gets a fresh push key, which is stored
     * back into the passed object so the caller can address the rule later.
     */
    public Completable saveRule(String userId, FRuleData rule) {
        DatabaseReference userRulesRef = database.getReference()
                .child("app")
                .child("rules")
                .child(userId);

        String ruleKey = rule.getId();
        if(TextUtils.isEmpty(ruleKey)) {
            // push() creates the key locally without writing anything; the write happens only
            // through updateChildren below.
            ruleKey = userRulesRef.push().getKey();
            rule.setId(ruleKey);
        }

        // When no key could be obtained, the method returns null instead of a Completable, so a
        // caller that subscribes to the result must allow for that.
        if(TextUtils.isEmpty(ruleKey)) {
            return null;
        }

        DatabaseReference ruleRef = userRulesRef.child(ruleKey);
        // updateChildren merges: keys in the map are set, keys absent from it keep their stored
        // values, and keys mapped to null are removed.
        Map<String, Object> rulesMap = rule.toMap();
        Task updateTask = ruleRef.updateChildren(rulesMap);
        if(updateTask.isSuccessful()) {
            return Completable.complete();
        } else {
            return RxFirebaseDatabase.updateChildren(ruleRef, rulesMap);
        }
    }

    /**
     * Reads the rule once, driven by a single value event rather than a live listener.
     */
    public Maybe<FRuleData> getUserRule(String userId, String ruleId) {
        Query query = database.getReference()
                .child("app")
                .child("rules")
                .child(userId)
                .child(ruleId);
        query.keepSynced(true);
        return RxFirebaseDatabase.observeSingleValueEvent(
                query,
                FRuleData::fromDataSnapshot
        );
    }

    /**
     * Removes several rules in one multi-location update, where each id maps to null and so
     * deletes that child. With no ids the map is empty and nothing is removed.
     */
    public Completable deleteUserRules(String userId, String ...ruleIds) {
        Map<String, Object> rules = new HashMap<>(ruleIds.length);
        for(String ruleId : ruleIds) {
            rules.put(ruleId, null);
        }
        DatabaseReference userRulesRef = database.getReference()
                .child("app")
                .child("rules")
                .child(userId);

        Task updateTask = userRulesRef.updateChildren(rules);
        if(updateTask.isSuccessful()) {
            return Completable.complete();
        } else {
            return RxFirebaseDatabase.updateChildren(userRulesRef, rules);
        }
    }

    /**
     * Touches only the isActive child and leaves the rest of the rule as stored.
     */
    public Completable changeRuleActiveState(String userId, String ruleId, boolean isActive) {
        DatabaseReference ruleRef = database.getReference()
                .child("app")
                .child("rules")
                .child(userId)
                .child(ruleId);

        Map<String, Object> state = new HashMap<>(1);
        state.put(FRuleData.Fields.FIELD_IS_ACTIVE, isActive);
        Task updateTask = ruleRef.updateChildren(state);
        if(updateTask.isSuccessful()) {
            return Completable.complete();
        } else {
            return RxFirebaseDatabase.updateChildren(ruleRef, state);
        }
    }

    /**
     * Replaces the whole labelIds list; passing null deletes the key.
     */
    public Completable updateRuleLabels(String userId, String ruleId, List<String> labels) {
        DatabaseReference ruleRef = database.getReference()
                .child("app")
                .child("rules")
                .child(userId)
                .child(ruleId);

        Map<String, Object> labelUpdate = new HashMap<>(1);
        labelUpdate.put(FRuleData.Fields.FIELD_LABEL_ID, labels);
        Task updateTask = ruleRef.updateChildren(labelUpdate);
        if(updateTask.isSuccessful()) {
            return Completable.complete();
        } else {
            return RxFirebaseDatabase.updateChildren(ruleRef, labelUpdate);
        }
    }

    /**
     * Deletes the user's entire rules node, removing every rule at once.
     */
    public Completable deleteAllUserRules(String userId) {
        DatabaseReference userRulesRef = database.getReference()
                .child("app")
                .child("rules")
                .child(userId);

        Task task = userRulesRef.setValue(null);
        if(task.isSuccessful()) {
            return Completable.complete();
        } else {
            return RxFirebaseDatabase.setValue(userRulesRef, null);
        }
    }
}
