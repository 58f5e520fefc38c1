/*
 * Exposes AES encryption and decryption from EncryptHelper as the lib_encrypt module, dispatched
 * by function name; init must run before invokeModuleFunction because init creates the helper.
 */
package com.zennotec.analytics.common.encrypt;

import com.zennotec.analytics.common.install.IHinaLib;

public class EncryptLib implements IHinaLib {

    EncryptHelper mEncryptHelper;

    @Override
    public void init() {
        mEncryptHelper = new EncryptHelper();
    }

    @Override
    public String getLibName() {
        return "lib_encrypt";
    }

    @Override
    public String getLibDesc() {
        return null;
    }

    @Override
    public <T> T invokeModuleFunction(String funcName, Object... objects) {
        // Both AES calls read two String arguments in order; any other function name returns null.
        switch (funcName) {
            case "encrypt_aes":
                return (T) mEncryptHelper.encryptUseAes((String) objects[0], (String) objects[1]);
            case "decrypt_aes":
                return (T) mEncryptHelper.decryptUseAes((String) objects[0], (String) objects[1]);
        }
        return null;
    }
}
