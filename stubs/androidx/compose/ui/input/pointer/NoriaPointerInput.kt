// Stand-in for the host IDE's forked Compose UI: pointer input that also receives drags started elsewhere.
package androidx.compose.ui.input.pointer

/**
 * Whether this pointer input also sees moves of a drag that started outside it. Drags started in
 * the host's drag sources below it reach it anyway (they share the hit path), so this only records
 * the request.
 */
var PointerInputScope.inboundDragEnabled: Boolean
  get() = true
  set(@Suppress("UNUSED_PARAMETER") value) {}
