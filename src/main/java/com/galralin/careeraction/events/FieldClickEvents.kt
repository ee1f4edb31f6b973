/*
 * Sealed set of view events a presenter can match exhaustively: a view tapped at a position, text
 * edited at a row and field index, a save carrying field data, and a URL to open.
 */
package com.galralin.careeraction.events

import android.view.View
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.joaquimverges.helium.core.event.ViewEvent

sealed class FieldClickEvents : ViewEvent {
    data class FieldClick(val view: View, val pos: Int) : FieldClickEvents()
    /**
     * pos and careerFieldPos are two separate indices, so a handler can find both the row and the
     * field within it that the text belongs to.
     */
    data class TextChange(val value: String, val pos: Int, val careerFieldPos:Int) : FieldClickEvents()
    data class SaveClick(val careerFields: MultipleCareerFieldDTO, val pos:Int) : FieldClickEvents()
    data class VisitCareerZoneClick(val url:String) : FieldClickEvents()

}
