/*
 * Runs PokemonLocator, SpeciesIndex and NatureIndex without a running game. The test player is
 * built from a GameProfile and a MinecraftServer, and gets an Eevee, an untradeable Abra and a PC
 * Vulpix before each test. locate and revalidate return either LocateResult.Found, which carries a
 * location reference, or LocateResult.Failed, which carries a reason and an optional detail. The
 * helper casts make the test fail if the other variant comes back.
 */
package com.bravetix

import com.bravetix.integration.LocateFailure
import com.bravetix.integration.LocateResult
import com.bravetix.integration.NatureIndex
import com.bravetix.integration.PokemonLocator
import com.bravetix.integration.SpeciesIndex
import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.party
import com.cobblemon.mod.common.util.pc
import com.mojang.authlib.GameProfile
import java.nio.file.Path
import java.util.UUID
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** PokemonLocator against a player's party and PC, and the species and nature tables. */
class IntegrationRulesTest {
    private val player = class_3222(GameProfile(UUID.randomUUID(), "Alice"), MinecraftServer(Path.of("unused")))
    private val eevee = Pokemon(Species("Eevee"))
    private val abra = Pokemon(Species("Abra"), tradeable = false)
    private val vulpix = Pokemon(Species("Vulpix"))

    init {
        // PartyPosition is zero-based while references are one-based, so Eevee is party:2 and
        // party slot 1 stays empty.
        player.party().set(PartyPosition(1), eevee)
        player.party().set(PartyPosition(2), abra)
        // Box index 0, slot index 2 is the reference pc:1:3.
        player.pc().boxes[0].set(2, vulpix)
    }

    private fun locate(reference: String, allowPc: Boolean = true) = PokemonLocator.locate(player, reference, allowPc)

    private fun reference(result: LocateResult) = (result as LocateResult.Found).location.reference

    private fun failure(result: LocateResult) = (result as LocateResult.Failed).let { it.reason to it.detail }

    @Test
    fun `references resolve party slots, PC slots and uuids in any case`() {
        // References are trimmed and matched in any case, and always come back in lower case.
        assertEquals("party:2", reference(locate(" PARTY:2 ")))
        // A bare number means a party slot.
        assertEquals("party:2", reference(locate("2")))
        assertEquals("pc:1:3", reference(locate("Pc:1:3")))
        // allowPc defaults to true here, so a uuid search also reaches the PC.
        assertEquals("pc:1:3", reference(locate(vulpix.uuid.toString())))
        // A Pokemon that moved is found where it is now.
        player.party().set(PartyPosition(5), vulpix)
        // With PC search off, revalidate finds Vulpix at party position 5, which is reported as
        // party:6.
        assertEquals("party:6", reference(PokemonLocator.revalidate(player, vulpix.uuid, allowPc = false)))
    }

    @Test
    fun `bad references say what is wrong`() {
        // A blank reference fails with no detail.
        assertEquals(LocateFailure.MALFORMED_REFERENCE to null, failure(locate("  ")))
        assertEquals(LocateFailure.MALFORMED_REFERENCE to "Use a party slot (1-6), pc:<box>:<slot>, or a Pokemon UUID", failure(locate("abc")))
        // A non-numeric box is malformed and gets no detail.
        assertEquals(LocateFailure.MALFORMED_REFERENCE to null, failure(locate("pc:x:1")))
        // Party and PC numbers are checked against 1-6, 30 boxes and 30 slots before any slot is
        // read.
        assertEquals(LocateFailure.OUT_OF_RANGE to "Party slots are 1-6", failure(locate("party:0")))
        assertEquals(LocateFailure.EMPTY_SLOT to "Party slot 1 is empty", failure(locate("1")))
        assertEquals(LocateFailure.OUT_OF_RANGE to "Your PC has 30 boxes", failure(locate("pc:31:1")))
        assertEquals(LocateFailure.OUT_OF_RANGE to "PC slots are 1-30", failure(locate("pc:1:31")))
        // An unknown uuid fails as NOT_OWNED with no detail.
        assertEquals(LocateFailure.NOT_OWNED to null, failure(locate(UUID.randomUUID().toString())))
    }

    @Test
    fun `the PC rule comes before tradeability, which every party Pokemon must pass`() {
        // "pc:oops" is not even a valid reference, yet the PC rule is reported first.
        assertEquals(LocateFailure.PC_LISTINGS_DISABLED, failure(locate("pc:oops", allowPc = false)).first)
        assertEquals(LocateFailure.PC_LISTINGS_DISABLED, failure(locate(vulpix.uuid.toString(), allowPc = false)).first)
        // Abra moves to box 1, slot 4 and leaves the party, so it can only be found in the PC.
        player.pc().boxes[0].set(3, abra)
        player.party().set(PartyPosition(2), null)
        assertEquals(LocateFailure.PC_LISTINGS_DISABLED, failure(PokemonLocator.revalidate(player, abra.uuid, allowPc = false)).first)
        // Once the PC is allowed, the untradeable flag is what rejects Abra.
        assertEquals(LocateFailure.NOT_TRADEABLE, failure(PokemonLocator.revalidate(player, abra.uuid, allowPc = true)).first)
    }

    @Test
    fun `species suggestions list prefix matches before other matches, and unknown names are explained`() {
        // "ar" starts Arcanine and only appears inside Charizard and Gengar, so prefix matches
        // come first. limit caps the list at three.
        assertEquals(listOf("Arcanine", "Charizard", "Gengar"), SpeciesIndex.suggestions("ar", limit = 3))
        assertEquals("Did you mean Charizard?", SpeciesIndex.explainUnknown("chariz"))
        // With no name close enough, only a generic message is given.
        assertEquals("No such species.", SpeciesIndex.explainUnknown("qqqq"))
    }

    @Test
    fun `natures resolve in any case and suggest by prefix`() {
        // Input is trimmed and matched in any case; the nature's id path is compared.
        assertEquals("timid", NatureIndex.resolve(" TIMID ")?.name?.path)
        assertNull(NatureIndex.resolve("grumpy"))
        assertEquals(listOf("Serious", "Sassy"), NatureIndex.suggestions("s"))
        // displayNameFor capitalises "grumpy" even though resolve does not accept it.
        assertEquals("Grumpy", NatureIndex.displayNameFor("grumpy"))
    }
}
