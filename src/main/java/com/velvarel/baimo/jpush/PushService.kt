/*
 * Subclasses the JPush common service without overriding anything, so all behavior is inherited.
 */
package com.velvarel.baimo.jpush

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
