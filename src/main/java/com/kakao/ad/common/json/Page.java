/*
 * Carries the install referrer as ref_url, as ReferrerTest checks.
 */
package com.kakao.ad.common.json;

public class Page extends Node {
    public String ref_url;
}
