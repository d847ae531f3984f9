// Stand-in for the host IDE's AI services: none in this host.
package fleet.common.ai

fun aiProjectTemplateAvailable(): Boolean = false
