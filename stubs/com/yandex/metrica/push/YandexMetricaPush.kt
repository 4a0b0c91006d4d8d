// Stand-in for AppMetrica push (com.yandex.android:mobmetricapush), which no registry here serves
// and which needs a push service: it keeps the context that it is set up with.
package com.yandex.metrica.push

import android.content.Context

object YandexMetricaPush {
    var context: Context? = null

    fun init(context: Context) {
        this.context = context
    }
}
