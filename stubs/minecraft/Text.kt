// Stand-in for Minecraft's chat text classes (intermediary names), written from the calls this mod
// makes. A text keeps its string, colour, bold flag, click command and hover, so the host console
// and the tests can read what a player was shown.
package net.minecraft

/** Stand-in for Text. */
interface class_2561 {
    /** The plain text of this component and everything appended to it. */
    val string: String

    /** A copy that can be changed without touching this one. */
    fun method_27661(): class_5250

    /** The plain text with each clickable part followed by its command, as `[offer](/pokehave 1)`. */
    fun rendered(): String

    companion object {
        /** A literal text. */
        fun method_43470(text: String): class_5250 = class_5250(text)

        /** An empty text. */
        fun method_43473(): class_5250 = class_5250("")
    }
}

/** Stand-in for MutableText: content, a style, and appended siblings. */
class class_5250(val content: String, var style: class_2583 = class_2583.field_24360) : class_2561 {
    val siblings = mutableListOf<class_2561>()

    override val string: String get() = content + siblings.joinToString("") { it.string }

    override fun method_27661(): class_5250 = class_5250(content, style).also { it.siblings += siblings }

    override fun rendered(): String {
        val own = content + siblings.joinToString("") { it.rendered() }
        return style.click?.let { "$own(${it.value})" } ?: own
    }

    /** Appends [text]. */
    fun method_10852(text: class_2561): class_5250 = apply { siblings += text }

    /** Sets the colour. */
    fun method_27692(colour: class_124): class_5250 = apply { style = style.method_10977(colour) }

    /** Replaces the style. */
    fun method_27696(newStyle: class_2583): class_5250 = apply { style = newStyle }
}

/** Stand-in for Style; each setter returns a changed copy. */
data class class_2583(
    val colour: class_124? = null,
    val bold: Boolean? = null,
    val click: class_2558? = null,
    val hover: class_2568? = null,
) {
    fun method_10977(newColour: class_124): class_2583 = copy(colour = newColour)
    fun method_10982(newBold: Boolean): class_2583 = copy(bold = newBold)
    fun method_10958(event: class_2558): class_2583 = copy(click = event)
    fun method_10949(event: class_2568): class_2583 = copy(hover = event)

    companion object {
        /** The empty style. */
        val field_24360 = class_2583()
    }
}

/** Stand-in for ClickEvent. */
data class class_2558(val action: class_2559, val value: String) {
    /** Stand-in for ClickEvent.Action; field_11750 runs a command. */
    enum class class_2559 { field_11750 }
}

/** Stand-in for HoverEvent. */
data class class_2568(val action: class_5247, val value: class_2561) {
    /** Stand-in for HoverEvent.Action; field_24342 shows a text. */
    enum class class_5247 { field_24342 }
}

/** Stand-in for Formatting: the chat colours this mod uses. */
enum class class_124 {
    field_1075, // aqua
    field_1080, // gray
    field_1068, // white
    field_1060, // green
    field_1061, // red
    field_1065, // gold
    field_1054, // yellow
    field_1076, // light purple
    field_1078, // blue
    field_1063, // dark gray
}
