/*
 * Stand-in for the uni-app SDK (io.dcloud), which no registry here serves: the base of a native
 * module whose @UniJSMethod methods the uni-app host calls.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    /** Set by the host when it creates the module. */
    public AbsSDKInstance mUniSDKInstance;
}
