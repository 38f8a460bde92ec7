// Stand-in provider (see com/mixpush/providers/Providers.kt).
package com.mixpush.huawei

class HuaweiPushProvider : com.mixpush.providers.UnsupportedProvider("huawei")
