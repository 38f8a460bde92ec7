// Stand-in provider (see com/mixpush/providers/Providers.kt).
package com.mixpush.meizu

class MeizuPushProvider : com.mixpush.providers.UnsupportedProvider("meizu")
