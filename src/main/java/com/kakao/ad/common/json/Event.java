/*
 * Names each event by its runtime class, so renaming a subclass changes the code that is sent.
 */
package com.kakao.ad.common.json;

/**
 * An event whose public fields are sent as the tracker's params.
 */
public abstract class Event extends Node {

    /**
     * The event code, which is the simple name of the event class.
     */
    public String getEventCode() {
        return getClass().getSimpleName();
    }
}
