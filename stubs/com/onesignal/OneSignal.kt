// Stand-in for the OneSignal push SDK, which needs Google Play services and a push server that
// can't be had here: it keeps the context, app id and observers that the app hands it and
// subscribes nothing by itself.
package com.onesignal

import android.content.Context

object OneSignal {
    var context: Context? = null
    var id: String? = null
        private set
    val observers = mutableListOf<OSSubscriptionObserver>()

    fun initWithContext(context: Context) {
        this.context = context
    }

    fun setAppId(appId: String) {
        id = appId
    }

    fun addSubscriptionObserver(observer: OSSubscriptionObserver) {
        observers.add(observer)
    }
}

interface OSSubscriptionObserver {
    fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?)
}

class OSSubscriptionStateChanges(val from: OSSubscriptionState, val to: OSSubscriptionState)

class OSSubscriptionState(val isSubscribed: Boolean, val userId: String?)
