// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers:
// only the members that the app calls. The device token is made here, random and kept for the
// process; no message comes from outside.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forResult(deviceToken)

    /** The topics this device subscribed to. */
    val topics: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Completes at once and only records the topic, where Firebase's task completes after its
     * servers accept the subscription.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val deviceToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
