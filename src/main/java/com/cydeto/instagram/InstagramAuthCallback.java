package com.cydeto.instagram;

/**
 * Outcome of InstagramApp.auhtorize: OnSuccess once a token is held, OnFail when the user backs
 * out of the sign-in or Instagram refuses it.
 */
public interface InstagramAuthCallback {

    void OnSuccess();

    void OnFail();
}
