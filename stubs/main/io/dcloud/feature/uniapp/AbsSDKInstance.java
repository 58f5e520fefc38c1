/*
 * Stand-in for the uni-app SDK (io.dcloud), which no registry here serves: the instance of the
 * uni-app a module belongs to. The host app hands it in.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public interface AbsSDKInstance {
    Context getContext();
}
