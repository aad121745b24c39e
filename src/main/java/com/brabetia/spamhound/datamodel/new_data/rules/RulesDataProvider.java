/*
 * Gives callers one entry point for spam rules, backed by the local Room source and the remote
 * Firebase source. @Local methods read or write the local database. Their writes go through
 * doAndSync from BaseDataProvider, which pairs the local step with a remote step that takes the
 * user id, and the sync flag is passed to it along with both steps. @Remote methods talk to
 * Firebase only. Rx results are passed through RxUtils wrappers, while LiveData results are
 * returned as they are.
 */
package com.brabetia.spamhound.datamodel.new_data.rules;

import android.arch.lifecycle.LiveData;

import com.google.firebase.database.FirebaseDatabase;
import com.brabetia.spamhound.datamodel.new_data.AppDB;
import com.brabetia.spamhound.datamodel.new_data.extra.BaseDataProvider;
import com.brabetia.spamhound.datamodel.new_data.extra.Local;
import com.brabetia.spamhound.datamodel.new_data.extra.Remote;
import com.brabetia.spamhound.datamodel.new_data.mapping.LocalRemoteMapper;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.LocalRulesDataSource;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.RemoteRulesDataSource;
import com.brabetia.spamhound.datamodel.new_data.rules.remote.entity.FRuleData;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.RxUtils;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class RulesDataProvider extends BaseDataProvider {

    private final LocalRulesDataSource localRulesDataSource;

    private final RemoteRulesDataSource remoteRulesDataSource;

    public RulesDataProvider(AppDB database, FirebaseDatabase firebaseDatabase) {
        this.localRulesDataSource = new LocalRulesDataSource(database);
        this.remoteRulesDataSource = new RemoteRulesDataSource(firebaseDatabase);
    }

    // local
    @Local
    public Single<List<RuleEntity>> getRulesOnce() {
        return localRulesDataSource.getRulesOnce()
                .compose(RxUtils.getSingleWrap());
    }

    @Local
    public Single<List<RuleEntity>> getRulesOnce(@RuleType int ruleType) {
        return localRulesDataSource.getRulesOnce(ruleType)
                .compose(RxUtils.getSingleWrap());
    }

    @Local
    public LiveData<List<RuleEntity>> getRules() {
        return localRulesDataSource.getRules();
    }

    @Local
    public LiveData<List<RuleEntity>> getRules(@RuleType int ruleType) {
        return localRulesDataSource.getRules(ruleType);
    }

    @Local
    public LiveData<RuleEntity> getRule(String ruleId) {
        return localRulesDataSource.getRule(ruleId);
    }

    @Local
    public Single<Integer> getRuleCount(@RuleType int ruleType) {
        return localRulesDataSource.getRuleCount(ruleType)
                .compose(RxUtils.getSingleWrap());
    }

    @Local
    public Completable saveRule(RuleEntity ruleEntity, boolean sync) {
        // The mapper converts the rule inside the lambda, so conversion happens only when
        // doAndSync calls the remote step.
        return doAndSync(localRulesDataSource.saveRule(ruleEntity), sync, userId ->
                remoteRulesDataSource.saveRule(userId, LocalRemoteMapper.getInstance().toRemote(ruleEntity)))
                .compose(RxUtils.getCompletableWrap());
    }

    @Local
    public Completable saveRule(RuleEntity ruleEntity) {
        // The overloads without a sync flag pass true.
        return saveRule(ruleEntity, true);
    }

    @Local
    public Completable deleteRules(boolean sync, String... rulesIds) {
        // The same id array is passed to both the local and the remote delete.
        return doAndSync(localRulesDataSource.deleteRules(rulesIds), sync, userId
                -> remoteRulesDataSource.deleteUserRules(userId, rulesIds))
                .compose(RxUtils.getCompletableWrap());
    }

    @Local
    public Completable deleteRules(String... rulesIds) {
        return deleteRules(true, rulesIds);
    }

    @Local
    public Completable changeRuleActiveState(String ruleId, boolean isActive, boolean sync) {
        return doAndSync(localRulesDataSource.changeRuleActiveState(ruleId, isActive), sync,
                userId -> remoteRulesDataSource.changeRuleActiveState(userId, ruleId, isActive))
                .compose(RxUtils.getCompletableWrap());
    }

    @Local
    public Completable changeRuleActiveState(String ruleId, boolean isActive) {
        return changeRuleActiveState(ruleId, isActive, true);
    }

    // remote
    @Remote
    public Maybe<FRuleData> getUserRule(String userId, String ruleId) {
        return remoteRulesDataSource.getUserRule(userId, ruleId)
                .compose(RxUtils.getMaybeWrap());
    }

    @Remote
    public Completable saveRuleRemote(String userId, FRuleData fRuleData) {
        return remoteRulesDataSource.saveRule(userId, fRuleData)
                .compose(RxUtils.getCompletableWrap());
    }

    @Remote
    public Completable changeRuleActiveStateRemote(String userId, String ruleId, boolean isActive) {
        return remoteRulesDataSource.changeRuleActiveState(userId, ruleId, isActive)
                .compose(RxUtils.getCompletableWrap());
    }

    @Remote
    public Completable deleteUserRulesRemote(String userId, String... rulesIds) {
        return remoteRulesDataSource.deleteUserRules(userId, rulesIds)
                .compose(RxUtils.getCompletableWrap());
    }

    @Remote
    public Flowable<List<FRuleData>> getRulesRemote(String userId) {
        return remoteRulesDataSource.getUserRules(userId)
                .compose(RxUtils.getFlowableWrap());
    }

    public Completable syncLocalToRemote() {
        // An already-completed local step is passed, so only the remote lambda does any work.
        return doAndSync(Completable.complete(), true, userId -> {
            // blockingGet stops the thread running this lambda until the local rules have been
            // read.
            List<RuleEntity> entities = getRulesOnce().blockingGet();
            // With no local rules there is nothing to upload, and the call completes at once.
            if (entities.isEmpty())
                return Completable.complete();

            final List<Completable> completables = new ArrayList<>(entities.size());
            CommonUtils.forEach(entities, entity -> completables.add(
                    saveRuleRemote(userId, LocalRemoteMapper.getInstance().toRemote(entity))));
            // mergeDelayError subscribes to every save and reports an error only after all of them
            // finish. With three rules where the second save fails, the first and third are still
            // written and then the error is emitted.
            return Completable.mergeDelayError(completables)
                    .compose(RxUtils.getCompletableWrap());
        }).compose(RxUtils.getCompletableWrap());
    }

    public Completable deleteRemote() {
        // Deletes every remote rule for the id that getUserId supplies; local rules are untouched.
        return getUserId()
                .flatMapCompletable(remoteRulesDataSource::deleteAllUserRules)
                .compose(RxUtils.getCompletableWrap());
    }
}
