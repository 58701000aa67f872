package com.rendavan.uibmobile.services;

/**
 * Interface used for communicating with time server
 * connector.
 */
public interface IVascoTimeServer {
    /**
     * Single abstract method, so callers can pass a lambda for it.
     */
    public void onTimeServerSuccess(long clientServerTimeShift);
}
