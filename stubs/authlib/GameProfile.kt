// Stand-in for authlib's GameProfile: a player's uuid and name.
package com.mojang.authlib

import java.util.UUID

/** Stand-in for GameProfile. */
class GameProfile(val id: UUID, val name: String)
