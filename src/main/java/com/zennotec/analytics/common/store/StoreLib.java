/*
 * Routes function names to StoreHelper's kv and event-store methods as the lib_store module. init
 * must run first, and any failure inside a call is logged and returned as null.
 */
package com.zennotec.analytics.common.store;

import com.zennotec.analytics.common.install.IHinaLib;
import com.zennotec.analytics.common.utils.LogUtils;

public class StoreLib implements IHinaLib {

    StoreHelper mStoreHelper;

    @Override
    public void init() {
        mStoreHelper = new StoreHelper();
    }

    @Override
    public String getLibName() {
        return "lib_store";
    }

    @Override
    public String getLibDesc() {
        return null;
    }

    @Override
    public <T> T invokeModuleFunction(String funcName, Object... objects) {
        // Arguments are cast by position; a wrong type or too few arguments throws inside the try
        // and yields null.
        try {
            switch (funcName) {
                case "kv_put":
                    mStoreHelper.putKv((String) objects[0], objects[1]);
                    break;
                case "kv_get":
                    return (T) mStoreHelper.getKv((String) objects[0], objects[1]);
                case "kv_remove":
                    mStoreHelper.removeKv((String) objects[0]);
                    break;
                case "insert_data":
                    // The primitive casts need exact boxed types: objects[1] must be an Integer
                    // and objects[2] a Long, so passing 100 where 100L is needed fails with
                    // ClassCastException.
                    return (T) (Boolean) mStoreHelper.providerInsert((String) objects[0],
                            (int) objects[1], (long) objects[2]);
                case "query_data":
                    return (T) mStoreHelper.providerQuery((Boolean) objects[0], (int) objects[1]);
                case "delete_data":
                    mStoreHelper.providerDelete((String[]) objects[0]);
                    break;
                case "query_count":
                    return (T) (Integer) mStoreHelper.providerQueryCount((int) objects[0]);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return null;
    }
}
