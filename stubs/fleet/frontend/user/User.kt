// Stand-in for the host IDE's users: the stand-in host has one local user.
package fleet.frontend.user

/** A user of the session. */
data class UserId(val name: String) {
  override fun toString(): String = name
}

private val localUser = UserId(System.getProperty("user.name") ?: "user")

fun currentUser(): UserId = localUser

fun currentUserOrNull(): UserId? = localUser
