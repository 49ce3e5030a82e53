package app.coroutines;

import j0.g_2;

class ContinuationUtilsKt {
    public static <T> b0.d_2<T> intercepted(b0.d_2<? super T> this_intercepted) {
        g_2.e(this_intercepted, "<this>");
        // Returns the result of e() only when the argument is a d0.c_2 and that result is
        // non-null; otherwise returns the argument itself.
        d0.c_2 continuationImpl = this_intercepted instanceof d0.c_2 ?
                (d0.c_2) this_intercepted :
                null;
        if (continuationImpl != null) {
            b0.d_2<Object> intercepted = continuationImpl.e();
            if (intercepted != null) {
                this_intercepted = intercepted;
            }
        }
        return (b0.d_2<T>) this_intercepted;
    }
}
