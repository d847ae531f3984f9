// Stand-in for the host IDE's notifications: categories, and notifications printed to the console.
package fleet.frontend.notifications

data class NotificationCategoryId(val id: String)

class NotificationCategory(val id: NotificationCategoryId, val title: String)
