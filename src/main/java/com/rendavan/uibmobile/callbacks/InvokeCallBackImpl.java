package com.rendavan.uibmobile.callbacks;

/**
 * The base of the callbacks that VascoService builds for each step of a flow.
 */
public abstract class InvokeCallBackImpl implements InvokeCallBack {
}
