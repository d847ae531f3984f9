/*
 * Declares the file tree's settings keys, each tying a dotted string key to a default value, a
 * kotlinx serializer and the settings locations where it may be set.
 */
package fleet.frontend.filetree

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.schema.protocol.RelativeFilePath
import fleet.util.EnumSet
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

object WorkspaceTreeSettingsKeys {

    /**
     * Defaults to excluding the two paths .DS_Store and .git; it is the only key here that may be
     * set at project scope as well as locally.
     */
    val exclude = SettingsKey(
      key = "files.exclude",
      defaultValue = setOf(RelativeFilePath(".DS_Store"), RelativeFilePath(".git")),
      serializer = SetSerializer(RelativeFilePath.serializer()),
      mergeDefaults = false,
      possibleScopes = EnumSet.of(SettingsLocation.PROJECT, SettingsLocation.LOCAL)
    )

    @Serializable
    enum class ClickMode { singleClick, doubleClick }

    /**
     * Folder toggling and file opening share ClickMode but differ in default: doubleClick here,
     * singleClick for openFileMode below.
     */
    val toggleFolderMode = SettingsKey(
      key = "files.toggleFolderMode",
      defaultValue = ClickMode.doubleClick,
      serializer = ClickMode.serializer(),
      mergeDefaults = false,
      possibleScopes = EnumSet.of(SettingsLocation.LOCAL))
    val openFileMode = SettingsKey(
      key = "files.openFileMode",
      defaultValue = ClickMode.singleClick,
      serializer = ClickMode.serializer(),
      mergeDefaults = false,
      possibleScopes = EnumSet.of(SettingsLocation.LOCAL))

    /**
     * This key and selectOpenedFile both default to true and may be set only locally.
     */
    val compactDirectories = SettingsKey(
      key = "files.compactDirectories",
      defaultValue = true,
      serializer = Boolean.serializer(),
      mergeDefaults = false,
      possibleScopes = EnumSet.of(SettingsLocation.LOCAL))

    val selectOpenedFile = SettingsKey(
      key = "files.selectOpenedFile",
      defaultValue = true,
      serializer = Boolean.serializer(),
      mergeDefaults = false,
      possibleScopes = EnumSet.of(SettingsLocation.LOCAL))
}
