/*
 * Callback that receives the result, as an untyped Object, when work ends.
 */
package com.cydeto.Utils;

public interface TheardWorkEndEventListener {
    void OnWorkEnd(Object result);
}
