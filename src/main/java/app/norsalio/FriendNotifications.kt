/*
 * Fetches unseen paper recommendations and incoming friend requests, posts one notification for
 * each item whose id is not stored in shared preferences, then stores every fetched id so later
 * checks skip it. Keys prefixed "r" or "f" let both kinds of id share one string set.
 */
package app.norsalio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object FriendNotifications {

    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * stay equal.
     */
    private const val CHANNEL = "friends"

    /**
     * If either Api call throws, the exception propagates before preferences are written, so
     * nothing is marked as notified.
     */
    suspend fun check(context: Context, config: ServerConfig) {
        val api = Api(config)
        val recs = api.recommendations().filter { !it.seen }
        val incoming = api.friends().incoming

        val prefs = context.getSharedPreferences("notified", Context.MODE_PRIVATE)
        val seen = prefs.getStringSet("ids", emptySet()) ?: emptySet()
        val manager = NotificationManagerCompat.from(context)
        // When notifications are off, nothing is posted, but the ids are still saved below, so
        // these items stay silent after notifications are re-enabled.
        if (manager.areNotificationsEnabled()) {
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName("Friends")
                    .setDescription("Papers friends recommend to you, and friend requests")
                    .build(),
            )

            // Recommendation id 7 becomes key "r7". The sender name "Ana Lima" yields the title
            // "Ana recommends a paper".
            recs.filter { "r${it.id}" !in seen }.forEach { rec ->
                show(context, manager, "r${rec.id}",
                    title = "${rec.from.name.substringBefore(' ')} recommends a paper",
                    text = rec.title)
            }
            // Friend id 7 becomes "f7", so it does not clash with recommendation "r7".
            incoming.filter { "f${it.id}" !in seen }.forEach { friend ->
                show(context, manager, "f${friend.id}",
                    title = "${friend.name} wants to be friends",
                    text = "Open Proper Motion to accept or decline.")
            }
        }

        // Ids are remembered even when notifications are disabled
        prefs.edit()
            .putStringSet("ids", seen + recs.map { "r${it.id}" } + incoming.map { "f${it.id}" })
            .apply()
    }

    private fun show(context: Context, manager: NotificationManagerCompat, key: String, title: String, text: String) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; a tap opens MainActivity, and CLEAR_TOP reuses an existing instance.
        val tap = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        try {
            // An equal key gives an equal id, so posting the same item again replaces its
            // notification.
            manager.notify(key.hashCode(), notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted
        }
    }
}
