// Stand-in for RxFirebase2's RxFirebaseDatabase: Rx streams over the firebase-database stand-in.
package durdinapps.rxfirebase2;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.functions.Function;

import java.util.Map;

public class RxFirebaseDatabase {

    private RxFirebaseDatabase() {
    }

    /** Emits the current value at once and then every change; never completes. */
    public static <T> Flowable<T> observeValueEvent(Query query,
            Function<? super DataSnapshot, ? extends T> mapper) {
        return Flowable.<DataSnapshot>create(emitter -> {
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    emitter.onNext(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(error.toException());
                }
            };
            emitter.setCancellable(() -> query.removeEventListener(listener));
            query.addValueEventListener(listener);
        }, BackpressureStrategy.BUFFER).map(mapper);
    }

    /** Succeeds with the mapped value, or completes empty when the location holds nothing. */
    public static <T> Maybe<T> observeSingleValueEvent(Query query,
            Function<? super DataSnapshot, ? extends T> mapper) {
        return Maybe.create(emitter -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    T value = snapshot.exists() ? mapper.apply(snapshot) : null;
                    if (value != null) {
                        emitter.onSuccess(value);
                    } else {
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                emitter.onError(error.toException());
            }
        }));
    }

    public static <T> Maybe<T> observeSingleValueEvent(Query query, Class<T> clazz) {
        return observeSingleValueEvent(query, snapshot -> snapshot.getValue(clazz));
    }

    public static Completable updateChildren(DatabaseReference ref, Map<String, Object> updateData) {
        return Completable.create(emitter -> complete(ref.updateChildren(updateData), emitter));
    }

    public static Completable setValue(DatabaseReference ref, Object value) {
        return Completable.create(emitter -> complete(ref.setValue(value), emitter));
    }

    /**
     * The task's outcome is read at once instead of being awaited as RxFirebase2 does, and
     * Task.isSuccessful is false until a task completes, so a write whose task has not finished
     * ends in an error here.
     */
    private static void complete(Task<Void> task, CompletableEmitter emitter) {
        if (task.isSuccessful()) {
            emitter.onComplete();
        } else {
            emitter.onError(task.getException() != null ? task.getException()
                    : new IllegalStateException("write failed"));
        }
    }
}
