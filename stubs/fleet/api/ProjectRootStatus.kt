// Stand-in for the host IDE's file-system API: the state of a project root on the backend.
package fleet.api

sealed class ProjectRootStatus {
  data object Ignored : ProjectRootStatus()
  data object Opening : ProjectRootStatus()
  data class Configuring(val description: String) : ProjectRootStatus()
  data object Ready : ProjectRootStatus()
  data class Failed(val reason: String) : ProjectRootStatus()
}

val ProjectRootStatus.isReadyForRequests: Boolean get() = this is ProjectRootStatus.Ready
