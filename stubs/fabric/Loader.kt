// Stand-in for the Fabric loader's API: the mod initializer interface and the loader's config folder.
package net.fabricmc.loader.api

import java.nio.file.Path

/** Stand-in for FabricLoader; the host console sets [configDir]. */
class FabricLoader private constructor() {
    var configDir: Path = Path.of("config")

    companion object {
        private val INSTANCE = FabricLoader()

        fun getInstance(): FabricLoader = INSTANCE
    }
}
