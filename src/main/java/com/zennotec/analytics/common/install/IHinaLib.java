/*
 * Contract for a pluggable SDK module. It names itself, is initialised once on install, and
 * answers calls dispatched by function name, with arguments in the order each caller passes them.
 */
package com.zennotec.analytics.common.install;

/**
 * A module of the SDK, reached by its name through HinaLibManager.
 */
public interface IHinaLib {
    void init();

    String getLibName();

    String getLibDesc();

    <T> T invokeModuleFunction(String funcName, Object... args);

    /** Called on every lib when the SDK is disabled. */
    default void onSdkDisabled() {
    }
}
