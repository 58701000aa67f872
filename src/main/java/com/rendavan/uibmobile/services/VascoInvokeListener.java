package com.rendavan.uibmobile.services;

import com.rendavan.uibmobile.callbacks.InvokeCallBack;
import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResponse;
import com.worklight.wlclient.api.WLResponseListener;

/*
 * Class used to receive communication events coming from Secure Endpoint requests.
 */
public class VascoInvokeListener implements WLResponseListener {

    /**
     * Adapts the Worklight response listener to InvokeCallBack. Each event is forwarded unchanged.
     */
    private InvokeCallBack invokeCallBack;

    /**
     * Constructor that handles the InvokeCallBack.
     * @param invokeCallBack container for success and failure callbacks for Invoke communication.
     */
    VascoInvokeListener(InvokeCallBack invokeCallBack) {
        this.invokeCallBack = invokeCallBack;
    }

    @Override
    public void onSuccess(WLResponse response) {
        invokeCallBack.onSuccess(response);
    }

    @Override
    public void onFailure(WLFailResponse response) {
        invokeCallBack.onFailure(response);
    }
}
