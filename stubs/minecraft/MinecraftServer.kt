// Stand-in for Minecraft's dedicated server, written from the calls this mod makes: a world folder,
// the online players and a name. print() is the host console's output.
package net.minecraft.server

import java.nio.file.Path
import net.minecraft.class_3324
import net.minecraft.class_5218

/** Stand-in for MinecraftServer. */
class MinecraftServer(
    private val worldDir: Path,
    val print: (String) -> Unit = ::println,
    private val motd: String = "A Minecraft Server",
) {
    private val playerManager = class_3324()

    /** A folder inside the world save. */
    fun method_27050(savePath: class_5218): Path = worldDir.resolve(savePath.relativePath).normalize()

    fun method_3760(): class_3324 = playerManager

    /** Names of the online players. */
    fun method_3858(): Array<String> = playerManager.players.map { it.profile.name }.toTypedArray()

    /** The server's MOTD. */
    fun method_3818(): String = motd
}
