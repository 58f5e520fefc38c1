/*
 * Exposes NetHelper as the lib_net module; init must run before any invokeModuleFunction call
 * because init creates the helper.
 */
package com.zennotec.analytics.common.net;

import com.zennotec.analytics.common.install.IHinaLib;
import com.zennotec.analytics.common.listener.OnSendDataListener;

public class NetLib implements IHinaLib {

    NetHelper mNetHelper;

    @Override
    public void init() {
        mNetHelper = new NetHelper();
    }

    @Override
    public String getLibName() {
        return "lib_net";
    }

    @Override
    public String getLibDesc() {
        return null;
    }

    @Override
    public <T> T invokeModuleFunction(String funcName, Object... objects) {
        // send_data expects an OnSendDataListener as its first argument and returns null, since
        // results come back through the listener callbacks.
        switch (funcName) {
            case "send_data":
                mNetHelper.send((OnSendDataListener) objects[0]);
                break;
        }
        return null;
    }
}
