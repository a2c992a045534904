/*
 * Routes party, PC, raw-reference and list-all lookups to PokemonLocator, reading allowPcListings
 * from the passed service's config on every call instead of keeping a copy, so the object holds no
 * state and each lookup sees the service's current setting.
 */
package com.bravetix.command

import com.bravetix.integration.LocateResult
import com.bravetix.integration.PokemonLocation
import com.bravetix.integration.PokemonLocator
import com.bravetix.service.BraveTixService
import net.minecraft.class_3222

/**
 * Thin shim over [PokemonLocator] that passes the service's `allowPcListings` setting into each
 * lookup.
 */
internal object PokemonLocatorFacade {

    fun party(player: class_3222, slot: Int, service: BraveTixService): LocateResult =
        PokemonLocator.locateParty(player, slot, service.config.allowPcListings)

    fun pc(player: class_3222, box: Int, slot: Int, service: BraveTixService): LocateResult =
        PokemonLocator.locatePc(player, box, slot, service.config.allowPcListings)

    /**
     * The raw text is passed on unparsed, so how it is read is left entirely to
     * PokemonLocator.locate.
     */
    fun reference(player: class_3222, raw: String, service: BraveTixService): LocateResult =
        PokemonLocator.locate(player, raw, service.config.allowPcListings)

    fun all(player: class_3222, service: BraveTixService): List<PokemonLocation> =
        PokemonLocator.listAll(player, service.config.allowPcListings)
}
