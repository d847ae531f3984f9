// Stand-in for the host IDE's entity database: a group of entity types a plug-in provides.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}
