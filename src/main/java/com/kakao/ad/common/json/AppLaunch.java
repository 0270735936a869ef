/*
 * An event with no fields; its event code is AppLaunch, taken from the class name.
 */
package com.kakao.ad.common.json;

public class AppLaunch extends Event {
}
