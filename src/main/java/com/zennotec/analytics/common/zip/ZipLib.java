/*
 * Wraps ZipHelper as a plug-in library named lib_zip whose one callable function, gzip_data,
 * returns compressed Base64 text.
 */
package com.zennotec.analytics.common.zip;

import com.zennotec.analytics.common.install.IHinaLib;

public class ZipLib implements IHinaLib {

    ZipHelper mZipHelper;

    @Override
    public void init() {
        mZipHelper = new ZipHelper();
    }

    @Override
    public String getLibName() {
        return "lib_zip";
    }

    @Override
    public String getLibDesc() {
        return null;
    }

    @Override
    public <T> T invokeModuleFunction(String methodName, Object... args) {
        // init must have run, since mZipHelper is created only there; args[0] must be a String,
        // and any other method name yields null.
        if ("gzip_data".equals(methodName)) {
            return (T) mZipHelper.gzipData((String) args[0]);
        }
        return null;
    }
}
