/*
 * An event with no fields; its event code is AppInstall, taken from the class name.
 */
package com.kakao.ad.common.json;

public class AppInstall extends Event {
}
