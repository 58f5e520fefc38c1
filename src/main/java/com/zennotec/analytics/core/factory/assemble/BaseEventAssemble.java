/*
 * One link in a chain of responsibility: assemble runs this link's process, then hands the same
 * event to the next link. The order of the chain fixes the order of changes.
 */
package com.zennotec.analytics.core.factory.assemble;

import com.zennotec.analytics.core.factory.HinaEvent;

/**
 * One link of the chain that completes an event.
 */
public abstract class BaseEventAssemble {
    public BaseEventAssemble mNext;

    public void setNext(BaseEventAssemble next) {
        mNext = next;
    }

    public void assemble(HinaEvent event) {
        process(event);
        if (mNext != null) mNext.assemble(event);
    }

    public abstract void process(HinaEvent event);
}
