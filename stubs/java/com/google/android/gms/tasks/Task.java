/*
 * Stand-in for the Google Play services class com.google.android.gms.tasks.Task (a host program on
 * the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.tasks;

/**
 * The outcome of an operation. Every task of these stand-ins is already complete when it is
 * handed out, so listeners are called at once, on the thread that adds them.
 */
public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /** A task that succeeded with {@code result}. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /** A task that failed with {@code exception}. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** Calls {@code listener} with the result if the task succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    /** Calls {@code listener} with the exception if the task failed. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) {
            listener.onFailure(mException);
        }
        return this;
    }

    /**
     * The result of a task that succeeded.
     *
     * @throws X the task's exception, if it failed with one of type {@code exceptionType}
     * @throws RuntimeException wrapping the task's exception otherwise
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            if (exceptionType.isInstance(mException)) {
                throw exceptionType.cast(mException);
            }
            throw new RuntimeException(mException);
        }
        return mResult;
    }
}
