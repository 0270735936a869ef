/*
 * Nested under device in the tracker JSON; the tests expect dnt to be Y or N.
 */
package com.kakao.ad.common.json;

public class Device extends Node {
    public String dnt;
    public String carrier;
    public String network;
}
