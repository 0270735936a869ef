/*
 * Body of each POST: the event goes under params and its class name under event_code.
 */
package com.kakao.ad.common.json;

public class Tracker extends Node {
    public String track_id;
    public Site site;
    public Sdk sdk;
    public String ad_id;
    public Device device;
    public String event_code;
    public Event params;
    public Page page;
}
