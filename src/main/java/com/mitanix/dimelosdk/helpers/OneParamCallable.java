/*
 * A function taking one argument of type P and returning R.
 */
package com.mitanix.dimelosdk.helpers;

public interface OneParamCallable<R, P> {
    R call(P p);
}
