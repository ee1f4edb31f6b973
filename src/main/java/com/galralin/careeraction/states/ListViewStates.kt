package com.galralin.careeraction.states

import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.joaquimverges.helium.core.state.ViewState

/**
 * T is used only by DataReady; the other states take it just to be subtypes of ListViewStates<T>.
 */
sealed class ListViewStates<T> : ViewState {
  
    /**
     * Global loading state
     */
    class Loading<T> : ListViewStates<T>()

    /**
     * Saving, Empty and the download start and success states are plain classes, so two instances
     * never compare equal, unlike the data classes here.
     */
    class Saving<T> : ListViewStates<T>()

    class Empty<T> : ListViewStates<T>()

    class FileDownloadStart<T> : ListViewStates<T>()

    class FileDownloadSuccess<T> : ListViewStates<T>()

    data class FileDownloadUpdate<T>(val progress: Int) : ListViewStates<T>()

    /**
     * Give feedback with a message to user about some action that happened.
     */
    data class ShowMessage<T>(val message: String) : ListViewStates<T>()

    data class Error<T>(val error: Throwable) : ListViewStates<T>()

    data class FinishedSavingSingle<T>(val data: CareerField, val pos: Int) : ListViewStates<T>()

    data class FinishedSavingBulk<T>(val careerFieldDto: MultipleCareerFieldDTO, val pos: Int) : ListViewStates<T>()

    data class OpenCareerZoneSection<T>(val url: String) : ListViewStates<T>()

    /**
     * Once the data has been obtained, we can emit this state to the view.
     */
    data class DataReady<T>(val data: T) : ListViewStates<T>()

    data class DataChanged<T>(val value: String, val pos: Int, val careerFieldPos: Int) : ListViewStates<T>()

    data class Expanded<T>(val pos:Int) : ListViewStates<T>()
}
