/*
 * App identity; StartTest expects the package name as identifier.
 */
package com.kakao.ad.common.json;

public class Site extends Node {
    public String identifier;
    public String app_version;
}
