package com.rendavan.uibmobile.callbacks;

import com.worklight.wlclient.api.WLFailResponse;
import com.worklight.wlclient.api.WLResponse;

/**
 * The two outcomes of an adapter call.
 */
public interface InvokeCallBack {

    void onSuccess(WLResponse response);

    void onFailure(WLFailResponse response);
}
