// Stand-in provider (see com/mixpush/providers/Providers.kt).
package com.mixpush.vivo

class VivoPushProvider : com.mixpush.providers.UnsupportedProvider("vivo")
