/*
 * Library identity; StartTest expects type AA and version 0.3.2.
 */
package com.kakao.ad.common.json;

public class Sdk extends Node {
    public String type;
    public String version;
}
