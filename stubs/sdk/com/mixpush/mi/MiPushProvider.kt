// Stand-in provider (see com/mixpush/providers/Providers.kt).
package com.mixpush.mi

class MiPushProvider : com.mixpush.providers.TokenProvider("mi")
