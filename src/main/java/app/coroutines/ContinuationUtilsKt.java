package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class ContinuationUtilsKt {
    public static <T> Continuation<T> intercepted(Continuation<? super T> this_intercepted) {
        Intrinsics.checkNotNullParameter(this_intercepted, "<this>");
        // Returns the result of intercepted() only when the argument is a ContinuationImpl and that result is
        // non-null; otherwise returns the argument itself.
        ContinuationImpl continuationImpl = this_intercepted instanceof ContinuationImpl ?
                (ContinuationImpl) this_intercepted :
                null;
        if (continuationImpl != null) {
            Continuation<Object> intercepted = continuationImpl.intercepted();
            if (intercepted != null) {
                this_intercepted = intercepted;
            }
        }
        return (Continuation<T>) this_intercepted;
    }
}
