// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging.kt).
package com.google.firebase.messaging

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
