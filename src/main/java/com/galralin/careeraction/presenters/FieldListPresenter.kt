/*
 * Loads the fields of a career action plan from a CareerRepository, turns them into a fixed list
 * of eleven view rows, saves edited rows back, and downloads the plan as a PDF into the public
 * Downloads folder. Each operation checks the network first, then runs its repository call through
 * async() and autoDispose() and reports every stage to the view as a ListViewStates value through
 * pushState. View events come in through onViewEvent, which either pushes a UI state directly or
 * starts a save. Saving and loading share mapData, so a row's position in that mapped list is the
 * pos the view sends back when it saves.
 */
package com.galralin.careeraction.presenters

import android.content.Context
import android.os.Environment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.galralin.careeraction.R
import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.galralin.careeraction.data.models.SaveRequest
import com.galralin.careeraction.data.repositories.CareerRepository
import com.galralin.careeraction.events.FieldClickEvents
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.isNetworkAvailable
import com.galralin.careeraction.states.ListViewStates
import com.joaquimverges.helium.core.presenter.BasePresenter
import com.joaquimverges.helium.core.util.async
import com.joaquimverges.helium.ui.util.RefreshPolicy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

/**
 * The refresh policy decides whether the ON_CREATE load runs, and is marked as refreshed after
 * every successful fetch.
 */
open class FieldListPresenter(
    private val repository: CareerRepository,
    private val refreshPolicy: RefreshPolicy = RefreshPolicy()
) : BasePresenter<ListViewStates<List<MultipleCareerFieldDTO>>, FieldClickEvents>() {

    /**
     * Taken from the application object when the presenter is built, so it is used for network
     * checks and string lookups without holding any screen's context.
     */
    val context: Context = CareerActionApplication.applicationContext()
    /**
     * As a PublishSubject, it hands each loaded list only to observers already subscribed at that
     * moment; a later subscriber does not receive earlier loads.
     */
    private val loadDataCompleteSub = PublishSubject.create<List<CareerField>>()

    /**
     * Runs when the observed lifecycle reaches ON_CREATE, so the first load happens only if the
     * refresh policy allows it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    internal fun refreshIfNeeded() {
        if (refreshPolicy.shouldRefresh()) {
            loadData()
        }
    }

    /**
     * Without a network, only a message state is pushed and no request or Loading state is
     * produced.
     */
    fun loadData() {
        if (!isNetworkAvailable(context)) {
            pushState(ListViewStates.ShowMessage("No network connection available"))
            return
        }
        // Loading is pushed when the request is subscribed to. The refresh time is updated on
        // every successful fetch, including one that returns an empty list.
        autoDispose(repository.getData()
                .async()
                .doOnSubscribe { pushState(ListViewStates.Loading()) }
                .doOnSuccess { refreshPolicy.updateLastRefreshedTime() }
                .subscribe({ sources ->
                    if (sources.isEmpty()) {
                        // An empty result is reported as Empty, and loadDataCompleteSub is not
                        // notified.
                        pushState(ListViewStates.Empty())
                    } else {
                        val mappedData = mapData(sources)
                        pushState(ListViewStates.DataReady(mappedData))
                        // Emitted after DataReady, so observers see the same field objects that
                        // mapData has just renamed.
                        loadDataCompleteSub.onNext(sources)
                    }
                }, { error ->
                    pushState(ListViewStates.Error(error))
                }))
    }

    /**
     * Always returns eleven entries in the same order, whatever the input holds. A fieldId missing
     * from the data leaves that slot's careerField null, and with duplicate fieldIds find keeps
     * the first match.
     */
    fun mapData(data: List<CareerField>): List<MultipleCareerFieldDTO> {
        val visitCareerZoneLiteral = context.getString(R.string.visit_career_zone_section)
        val mutableList = mutableListOf<MultipleCareerFieldDTO>();

        // Each lookup returns the element of the input list itself, so the renaming below changes
        // the objects held by the caller's list.
        val state_occup = data.find { it.fieldId == 1 }
        val txt_career_path = data.find { it.fieldId == 2 }
        val dd_occup_selected = data.find { it.fieldId == 272 }
        val txt_occup_req = data.find { it.fieldId == 3 }
        val txt_training = data.find { it.fieldId == 4 }
        val rb_find_work = data.find { it.fieldId == 5 }
        val txt_find_work = data.find { it.fieldId == 6 }
        val txt_work_name = data.find { it.fieldId == 7 }
        val txt_address = data.find { it.fieldId == 8 }
        val rb_communicate = data.find { it.fieldId == 9 }
        val txt_comm = data.find { it.fieldId == 10 }
        val txt_comm_who = data.find { it.fieldId == 11 }
        val rb_joining_prof = data.find { it.fieldId == 12 }
        val txt_joining_prof = data.find { it.fieldId == 13 }
        val txt_other_activities = data.find { it.fieldId == 14 }
        val txt_plan_b = data.find { it.fieldId == 17 }
        val txt_resources = data.find { it.fieldId == 20 }
        // These names are overwritten on every call, whatever the repository returned for them.
        txt_plan_b?.fieldName = "Plan B"
        txt_resources?.fieldName = "Resources"
        txt_other_activities?.fieldName = "Action Steps"

        // In every row built here, viewType matches the number of careerField slots it fills: one
        // for type 1, two for type 2, three for type 3 and four for type 4.
        val firstView = MultipleCareerFieldDTO(
                careerField1 = state_occup,
                viewType = 1,
                title = "Identify occupations that match your interests.",
                description = "Go to the California CareerZone Interest Profiler to identify occupations that match your interests.",
                showButton = true,
                onClickLiteral = "CareerZone Interest Profiler",
                url = "https://www.cacareerzone.org/ip"
        )
        val secondView = MultipleCareerFieldDTO(
                careerField1 = txt_career_path,
                viewType = 1,
                title = "Identify occupations that match your lifestyle goals.",
                description = "Go to the California CareerZone Make Money Choices to create a budget and identify occupations that match your goals.",
                showButton = true,
                onClickLiteral = "CareerZone Make Money Choices",
                url = "https://www.cacareerzone.org/budget/"
        )
        val thirdView = MultipleCareerFieldDTO(
                careerField1 = dd_occup_selected,
                viewType = 1,
                title = "Choose one occupation that looks interesting to research.",
                description = "Choose an occupation from your saved occupations in your CareerZone student account.",
                showButton = true,
                onClickLiteral = "CareerZone Student Account",
                url = "https://www.cacareerzone.org/personalprofile"
        )
        val fourthView = MultipleCareerFieldDTO(
                careerField1 = txt_occup_req,
                viewType = 1,
                title = "Identify this occupation’s requirements.",
                description = "Use the Occupational Outlook Handbook to discover the training, education, certification, and/or license you’d need to enter the occupation you’re researching.",
                showButton = true,
                onClickLiteral = "Visit the Handbook",
                url = "https://www.bls.gov/ooh/"
        )
        val fifthView = MultipleCareerFieldDTO(
                careerField1 = txt_training,
                viewType = 1,
                title = "Find programs you can complete to prepare you for this occupation.",
                description = "Go to the California CareerZone occupational profile you saved in your account to find programs to prepare you for this occupation. ",
                showButton = true,
                onClickLiteral = "CareerZone Student Account",
                url = "https://www.cacareerzone.org/personalprofile"
        )
        // Rows with empty title and description rely on their grouped fields for content. They
        // pass no url and use the string resource as their button literal.
        val sixthView = MultipleCareerFieldDTO(
                careerField1 = rb_find_work,
                careerField2 = txt_find_work,
                careerField3 = txt_work_name,
                careerField4 = txt_address,
                viewType = 4,
                title = "",
                description = "",
                showButton = false,
                onClickLiteral = visitCareerZoneLiteral
        )
        val seventhView = MultipleCareerFieldDTO(
                careerField1 = rb_communicate,
                careerField2 = txt_comm,
                careerField3 = txt_comm_who,
                viewType = 3,
                title = "",
                description = "",
                showButton = false,
                onClickLiteral = visitCareerZoneLiteral
        )
        // The only multi-field row with showButton set to true, so it is given its own url.
        val eighthView = MultipleCareerFieldDTO(
                careerField1 = rb_joining_prof,
                careerField2 = txt_joining_prof,
                viewType = 2,
                title = "",
                description = "",
                showButton = true,
                onClickLiteral = "CareerOneStop Association Finder",
                url = "https://www.careeronestop.org/Toolkit/Training/find-professional-associations.aspx"
        )
        // Rows with showButton false still get the resource literal as onClickLiteral.
        val ninthView = MultipleCareerFieldDTO(
                careerField1 = txt_other_activities,
                viewType = 1,
                title = "Describe the steps you’ll take starting now.",
                description = "Clearly describe steps to take starting now to prepare for your transition from school to additional education, training, or work.",
                showButton = false,
                onClickLiteral = visitCareerZoneLiteral
        )
        val tenthView = MultipleCareerFieldDTO(
                careerField1 = txt_plan_b,
                viewType = 1,
                title = "Select an alternate occupational goal.",
                description = "Identify and create a Plan B occupational goal. \n\nGo to the California CareerZone occupational profiles you saved in your account to identify an alternate occupation.",
                showButton = true,
                onClickLiteral = "CareerZone Student Account",
                url = "https://www.cacareerzone.org/personalprofile"
        )
        val eleventhView = MultipleCareerFieldDTO(
                careerField1 = txt_resources,
                viewType = 1,
                title = "Track your resources.",
                description = "List the resources you used to create your Career Action Plan (including URLs).",
                showButton = false,
                onClickLiteral = visitCareerZoneLiteral
        )

        // The order of these adds fixes each row's index, from 0 to 10. save() reads its bulk
        // result by that index, so reordering here changes which row the view gets back after a
        // save.
        mutableList.add(firstView)
        mutableList.add(secondView)
        mutableList.add(thirdView)
        mutableList.add(fourthView)
        mutableList.add(fifthView)
        mutableList.add(sixthView)
        mutableList.add(seventhView)
        mutableList.add(eighthView)
        mutableList.add(ninthView)
        mutableList.add(tenthView)
        mutableList.add(eleventhView)
        return mutableList
    }

    /**
     * hide() exposes the subject only as an Observable, so callers can subscribe but cannot emit
     * into it.
     */
    fun loadDataCompleteObs(): Observable<List<CareerField>> {
        return loadDataCompleteSub.hide()
    }

    /**
     * The pos must be the row's index in the mapData order; the bulk path indexes the re-mapped
     * response with it.
     */
    fun save(careerFields: MultipleCareerFieldDTO, pos: Int) {
        if (!isNetworkAvailable(context)) {
            pushState(ListViewStates.ShowMessage("No network connection available"))
            return
        }
        // Single-field rows save careerField1 alone, and that field must be non-null or the !!
        // throws before any request starts.
        if (careerFields.viewType == 1) {
            val careerField = careerFields.careerField1!!
            // FinishedSavingSingle is pushed in doOnSuccess, which runs before the subscriber's
            // success handler. The view therefore receives the field object before its valueId is
            // replaced, though it is the same object that is updated right after.
            autoDispose(repository.save(careerField)
                    .async()
                    .doOnSubscribe { pushState(ListViewStates.Saving()) }
                    .doOnSuccess { pushState(ListViewStates.FinishedSavingSingle(careerField, pos)) }
                    .subscribe({ savedField ->
                        //update valueID
                        careerField.valueId = savedField.valueId
                    }, { error ->
                        pushState(ListViewStates.Error(error))
                    }))
        } else {
            // Each non-null field in the row becomes a SaveRequest, so a row with an empty slot
            // sends fewer requests. An all-null row sends an empty list.
            val saveRequests = mutableListOf<SaveRequest>()
            careerFields.careerFields.forEach {
                if (it != null)
                    saveRequests.add(SaveRequest(it.valueId, it.fieldId, it.value))
            }
            // Unlike the single save, no state is pushed in doOnSuccess; FinishedSavingBulk is
            // pushed only from the success handler.
            autoDispose(repository.saveBulk(saveRequests)
                    .async()
                    .doOnSubscribe { pushState(ListViewStates.Saving()) }
                    .subscribe({ returnedCareerFields ->
                        val dtoList = mapData(returnedCareerFields)
                        // The response goes through mapData, so pos must be in 0..10 or the lookup
                        // throws. Only fields present in the response fill the returned row; any
                        // slot whose fieldId is absent comes back null.
                        val viewToSend = dtoList[pos] // mapping response and sending viewState
                        pushState(ListViewStates.FinishedSavingBulk(viewToSend, pos))
                    }, { error ->
                        pushState(ListViewStates.Error(error))
                    }))
        }
    }

    /**
     * The PDF is written inside map, so a failed write arrives as false rather than as an error.
     * Both outcomes end in a pushed state.
     */
    fun downloadPDF() {
        if (!isNetworkAvailable(context)) {
            pushState(ListViewStates.ShowMessage("No network connection available"))
            return
        }
        // The file is written on the IO thread; only the result comes back to the main thread.
        autoDispose(repository.downloadPDF()
                .map { writeResponseToDisk(it) }
                .async()
                .doOnSubscribe { pushState(ListViewStates.FileDownloadStart()) }
                .subscribe({ wasFileDownloaded ->
                    if (wasFileDownloaded) {
                        pushState(ListViewStates.FileDownloadSuccess())
                    } else {
                        // A false result from writeResponseToDisk, meaning an IOException while
                        // writing, becomes this generic error. Exceptions thrown elsewhere reach
                        // the error handler below.
                        pushState(ListViewStates.Error(Throwable("Error downloading file")))
                    }
                }, { error ->
                    pushState(ListViewStates.Error(error))
                }))
    }

    /**
     * Only SaveClick starts a request; the other events just turn their payload into a view state.
     */
    override fun onViewEvent(event: FieldClickEvents) {
        when (event) {
            is FieldClickEvents.FieldClick -> pushState(ListViewStates.Expanded(event.pos))
            is FieldClickEvents.SaveClick -> save(event.careerFields, event.pos)
            is FieldClickEvents.TextChange -> pushState(ListViewStates.DataChanged(event.value, event.pos, event.careerFieldPos))
            is FieldClickEvents.VisitCareerZoneClick -> pushState(ListViewStates.OpenCareerZoneSection(event.url))
        }
    }

    /**
     * Writes to a fixed file name in the public Downloads directory, and FileOutputStream
     * truncates it, so each download replaces the previous file. Returns true only after every
     * byte has been written and flushed.
     */
    fun writeResponseToDisk(responseBody: ResponseBody): Boolean {
        try {
            // The leading separator joins with the parent directory as a single child path.
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    File.separator + "career_action_plan.pdf")
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val fileReader = ByteArray(4096)
                // OkHttp reports -1 when the length is unknown, which getDownloadProgress turns
                // into 0 progress.
                val totalSize = responseBody.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = responseBody.byteStream()
                outputStream = FileOutputStream(file)

                while (true) {
                    // read fills up to 4096 bytes and returns -1 at the end of the stream, which
                    // ends the loop.
                    val bytesRead = inputStream!!.read(fileReader)
                    if (bytesRead == -1) {
                        break
                    }
                    // Only bytesRead bytes are written, because the last chunk usually does not
                    // fill the buffer.
                    outputStream.write(fileReader, 0, bytesRead)
                    fileSizeDownloaded += bytesRead.toLong()
                    val progress = getDownloadProgress(fileSizeDownloaded, totalSize)
                    // One progress state is pushed per chunk of up to 4096 bytes, so large files
                    // produce many updates. They are pushed on the main thread, where the view renders.
                    AndroidSchedulers.mainThread().scheduleDirect { pushState(ListViewStates.FileDownloadUpdate(progress)) }
                }
                // Flushing before returning true makes sure the buffered bytes reach the file
                // before success is reported.
                outputStream.flush()
                return true

            } catch (e: IOException) {
                return false
            } finally {
                // An IOException thrown by close() here escapes the inner try, and the outer catch
                // turns it into false, even after the inner block returned true.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            return false
        }

    }

    /**
     * The division is done in floating point, because integer division of a smaller count by a
     * larger size would always give 0 before the multiply.
     */
    fun getDownloadProgress(fileSizeDownloaded: Long, fileSize: Long): Int {
        // Example: 2048 of 4096 bytes gives 50. An unknown (-1) or zero size gives 0.
        if (fileSize <= 0) return 0
        // toInt truncates, so 1000 of 3000 bytes gives 33.33 and reports 33.
        return (fileSizeDownloaded.toFloat() / fileSize * 100).toInt()
    }
}
