/*
 * Links conversations to labels through join rows kept by ConversationLabelDao, and resolves those
 * joins into LabelEntity rows from LabelDao. The write methods wrap DAO calls in a Completable, so
 * nothing touches the database until the caller subscribes. The reactive read methods start from a
 * join query and pass each emitted join list to loadLabelsFromJoins. That method builds one
 * observed label stream per distinct label id and groups the results as LabelsWithConversations.
 * The id-list variants flatten those groups into distinct conversation ids, and every reactive
 * method goes through an RxUtils compose wrapper.
 */
package com.brabetia.spamhound.datamodel.new_data.label_conversations.local;

import android.text.TextUtils;

import com.brabetia.spamhound.datamodel.new_data.AppDB;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.extra.LabelsWithConversations;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelDao;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.RxUtils;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationLabelsDataProvider {
    private final ConversationLabelDao dao;
    private final LabelDao labelDao;

    private final Map<String, List<LabelEntity>> conversationLabelsCache = new HashMap<>();

    public ConversationLabelsDataProvider(AppDB db) {
        labelDao = db.getLabelsDao();
        dao = db.getConversationLabelDao();
    }

    /**
     * Every join for the conversation is deleted before any insert, so afterwards only the given
     * label ids remain. Called with no label ids, it leaves the conversation with no labels, the
     * same as clearConversationLabels.
     */
    public Completable replaceConversationLabels(String conversationId, String... labelIds) {
        return Completable.fromAction(() -> {
            dao.deleteConversationLabels(conversationId);
            for (String labelId : labelIds)
                dao.insert(ConversationLabelJoin.create(conversationId, labelId));
        }).compose(RxUtils.getCompletableWrap());
    }
    /**
     * Adds joins without removing existing ones; what happens to a pair that is already stored
     * depends on the conflict rule of ConversationLabelDao's insert.
     */
    public Completable addConversationLabels(String conversationId, String... labelIds) {
        return Completable.fromAction(() -> {
            for (String labelId : labelIds)
                dao.insert(ConversationLabelJoin.create(conversationId, labelId));
        }).compose(RxUtils.getCompletableWrap());
    }
    public Completable clearConversationLabels(String conversationId) {
        return Completable.fromAction(() -> dao.deleteConversationLabels(conversationId)).compose(RxUtils.getCompletableWrap());
    }
    /**
     * Blocks on the calling thread. When the conversation has no joins, a new empty list is
     * returned before any label query runs, so getLabelsSync is never given an empty id array from
     * here.
     */
    public List<LabelEntity> getLabelsForConversationSync(String conversationId) {
        List<String> labelIds = dao.getConversationLabelIdsSync(conversationId);
        if (labelIds == null || labelIds.size() == 0) return new ArrayList<>();

        return CommonUtils.elvis(labelDao.getLabelsSync(labelIds.toArray(new String[labelIds.size()])), ArrayList::new);
    }

    public Flowable<List<ConversationLabelJoin>> getJoins() {
        return dao.queryAll().compose(RxUtils.getFlowableWrap());
    }
    /**
     * Emits again whenever the join query emits a new list, and also whenever any label row it
     * refers to changes.
     */
    public Flowable<List<LabelsWithConversations>> getLabelsWithConversations() {
        return getJoins()
                .switchMap(this::loadLabelsFromJoins)
                .compose(RxUtils.getFlowableWrap());
    }

    public Flowable<List<ConversationLabelJoin>> getJoins(String... labelIds) {
        return dao.getJoinsWithLabels(labelIds).compose(RxUtils.getFlowableWrap());
    }
    public Single<List<ConversationLabelJoin>> getJoinsSingle(String... labelIds) {
        return dao.getJoinsWithLabelsSingle(labelIds).compose(RxUtils.getSingleWrap());
    }
    /**
     * Like the unfiltered version this uses switchMap, so label streams built from earlier join
     * lists stop when the joins emit again.
     */
    public Flowable<List<LabelsWithConversations>> getLabelsWithConversations(String... labelIds) {
        return getJoins(labelIds)
                .switchMap(this::loadLabelsFromJoins)
                .compose(RxUtils.getFlowableWrap());
    }
    /**
     * The HashSet removes conversations filed under several labels, and the output order is
     * unspecified. Example: L1 -> [c1, c2] and L2 -> [c2] give c1 and c2 once each.
     */
    public Flowable<List<String>> getConversationIdsWithLabels(String... labelIds) {
        return getLabelsWithConversations(labelIds).map(labelsWithConversations -> {
            Set<String> ids = new HashSet<>();
            CommonUtils.forEach(labelsWithConversations, conversations -> ids.addAll(conversations.getConversationIds()));
            return new ArrayList<>(ids);
        }).compose(RxUtils.getFlowableWrap());
    }
    /**
     * Resolves the joins only once: take(1) keeps the first combined label list, and single(...)
     * supplies an empty list if the stream completes without emitting. That default list is built
     * once with the chain, not once per subscription.
     */
    public Single<List<LabelsWithConversations>> getLabelsWithConversationsSingle(String... labelIds) {
        return getJoinsSingle(labelIds)
                .flatMapPublisher(this::loadLabelsFromJoins)
                .take(1)
                .single(new ArrayList<>())
                .compose(RxUtils.getSingleWrap());
    }
    /**
     * Same de-duplication as getConversationIdsWithLabels, but completes after a single result.
     */
    public Single<List<String>> getConversationIdsWithLabelsSingle(String... labelIds) {
        return getLabelsWithConversationsSingle(labelIds).map(labelsWithConversations -> {
            Set<String> ids = new HashSet<>();
            CommonUtils.forEach(labelsWithConversations, conversations -> ids.addAll(conversations.getConversationIds()));
            return new ArrayList<>(ids);
        }).compose(RxUtils.getSingleWrap());
    }

    private Flowable<List<LabelsWithConversations>> loadLabelsFromJoins(List<ConversationLabelJoin> labelJoins) {
        // combineLatest over an empty list of sources completes without emitting, so an empty join
        // list is answered with one empty result instead.
        if (labelJoins.size() == 0) return Flowable.just(new ArrayList<>());

        // De-duplicating the ids gives exactly one getLabel stream per label, even when many
        // conversations share that label.
        Set<String> labelIds = new HashSet<>(labelJoins.size());
        CommonUtils.forEach(labelJoins, join -> labelIds.add(join.getLabelId()));

        List<Flowable<?>> labelFlows = new ArrayList<>(labelIds.size());
        for (String id : labelIds)
            labelFlows.add(labelDao.getLabel(id));

        // combineLatest waits until every label stream has emitted once, then rebuilds the whole
        // result whenever any of those labels changes. The result order follows the HashSet
        // iteration order of the ids, not the label names.
        return Flowable.combineLatest(labelFlows, labels -> {
            List<LabelsWithConversations> result = new ArrayList<>();

            // The combined values arrive as Object because the sources are Flowable<?>, so only
            // LabelEntity instances are kept.
            List<LabelEntity> realLabels = new ArrayList<>();
            for (Object label : labels)
                if (label instanceof LabelEntity)
                    realLabels.add((LabelEntity) label);

            // Each label scans every join, so the work grows with labels times joins. Example:
            // joins (c1,L1), (c2,L1), (c1,L2) yield L1 -> [c1, c2] and L2 -> [c1];
            // TextUtils.equals also compares null ids without throwing.
            for (LabelEntity label : realLabels) {
                List<String> conversationIds = new ArrayList<>();

                for (ConversationLabelJoin join : labelJoins) {
                    if (TextUtils.equals(join.getLabelId(), label.getId()))
                        conversationIds.add(join.getConversationId());
                }

                result.add(new LabelsWithConversations(label, conversationIds));
            }

            return result;
        });
    }
}
