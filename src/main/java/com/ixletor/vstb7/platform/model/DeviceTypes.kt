/*
 * Groups the accepted device type strings with a source-only @StringDef annotation that restricts
 * annotated String values to these constants.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.StringDef

interface DeviceTypes {
  /**
   * SOURCE retention keeps DeviceType out of compiled classes, so the constraint is checked only
   * by lint at build time.
   */
  @Retention(AnnotationRetention.SOURCE)
  @StringDef(
    ANDROID_TV,
    ANDROID_STB,
    ANDROID_STB_V2,
    ANDROID_TABLET,
    ANDROID_MOBILE,
    IOS_TABLET,
    IOS_MOBILE,
    WEB,
    MOBILE_WEB,
    HUAWEI_TABLET,
    HUAWEI_MOBILE,
    SAMSUNG_TIZEN_TV,
    LG_WEB_OS_TV
  )
  annotation class DeviceType

  companion object {
    const val ANDROID_TV = "androidtv"
    const val ANDROID_STB = "androidstb"
    const val ANDROID_STB_V2 = "androidstbv2"
    const val ANDROID_TABLET = "androidtablet"
    const val ANDROID_MOBILE = "androidmobile"
    const val IOS_TABLET = "iostablet"
    const val IOS_MOBILE = "iosmobile"
    const val WEB = "web"
    const val MOBILE_WEB = "mobileweb"
    const val HUAWEI_TABLET = "huaweitablet"
    const val HUAWEI_MOBILE = "huaweimobile"
    const val SAMSUNG_TIZEN_TV = "samsungtizentv"
    const val LG_WEB_OS_TV = "lgwebostv"
  }
}
