// Stand-in for the host IDE's workspace API: the key of the remote undo service.
package fleet.api.workspace.document

/** Key of the backend's undo service; `service(UndoApi)` asks for it. */
object UndoApi
