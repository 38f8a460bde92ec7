// Stand-in provider (see com/mixpush/providers/Providers.kt).
package com.mixpush.oppo

class OppoPushProvider : com.mixpush.providers.UnsupportedProvider("oppo")
