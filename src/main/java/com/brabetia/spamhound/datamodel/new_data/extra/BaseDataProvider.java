package com.brabetia.spamhound.datamodel.new_data.extra;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the data providers: a write goes to the local store first and then, for a signed-in
 * user, to the remote store.
 */
public abstract class BaseDataProvider {

    /**
     * Completes empty when no user is signed in.
     */
    public Maybe<String> getUserId() {
        return Maybe.fromCallable(() -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            return user == null ? null : user.getUid();
        });
    }

    /**
     * Runs local, then, if sync is set and a user is signed in, the remote write for that user.
     * The remote write runs on an io thread, because some of them block on local reads.
     */
    protected Completable doAndSync(Completable local, boolean sync,
                                    Function<String, CompletableSource> remote) {
        return local.andThen(Completable.defer(() -> sync ? remoteWrite(remote)
                                                          : Completable.complete()));
    }

    protected <T> Completable doAndSync(Single<T> local, boolean sync,
                                        BiFunction<String, T, CompletableSource> remote) {
        return local.flatMapCompletable(result -> sync ? remoteWrite(userId -> remote.apply(userId, result))
                                                       : Completable.complete());
    }

    private Completable remoteWrite(Function<String, CompletableSource> remote) {
        return getUserId()
                .observeOn(Schedulers.io())
                .flatMapCompletable(userId -> {
                    // RemoteRulesDataSource.saveRule gives null when it has no key to write under
                    CompletableSource write = remote.apply(userId);
                    return write != null ? write : Completable.complete();
                });
    }
}
