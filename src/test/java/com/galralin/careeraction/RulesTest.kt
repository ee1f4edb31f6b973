/*
 * Checks three behaviours of FieldListPresenter and CareerRecyclerItem on the JVM under
 * Robolectric. The first test covers how mapData groups a flat field list into sections. The
 * second covers which status icon a bound list row shows. The third covers writing a response body
 * to the Downloads folder and the progress arithmetic. setUp runs before each test and gives it a
 * fresh presenter over a real CareerRepository.
 */
package com.galralin.careeraction

import android.os.Environment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.galralin.careeraction.data.repositories.CareerRepository
import com.galralin.careeraction.presenters.FieldListPresenter
import com.galralin.careeraction.views.recycleritems.CareerRecyclerItem
import java.io.File
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private lateinit var presenter: FieldListPresenter

    @Before
    fun setUp() {
        // Reading standIn starts the local servers once per process and sets the ccc.api.url and
        // msjc.api.url properties, and this happens before CareerRepository is created.
        standIn
        presenter = FieldListPresenter(CareerRepository())
    }

    /**
     * The value defaults to an empty string and may be null; the name is always "field <id>", so
     * any other name seen later was put there by mapData.
     */
    private fun field(id: Int, value: String? = "") = CareerField().apply { fieldId = id; fieldName = "field $id"; this.value = value }

    @Test
    fun mapDataPlacesFieldsInTheirSectionsAndRenamesThree() {
        val ids = listOf(1, 2, 272, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 17, 20)
        val sections = presenter.mapData(ids.map { field(it) })
        // 17 ids become 11 sections: five single-field sections, three grouped sections and three
        // renamed ones.
        assertEquals(11, sections.size)
        assertEquals(listOf(1, 2, 272, 3, 4), sections.take(5).map { it.careerField1!!.fieldId })
        // Grouped sections always carry four slots, with unused ones null; for example, the second
        // group holds 9, 10, 11 and null.
        assertEquals(listOf(listOf(5, 6, 7, 8), listOf(9, 10, 11, null), listOf(12, 13, null, null)),
            sections.subList(5, 8).map { s -> s.careerFields.map { it?.fieldId } })
        // Each group's viewType equals its count of real fields: 4, then 3, then 2.
        assertEquals(listOf(4, 3, 2), sections.subList(5, 8).map { it.viewType })
        assertEquals(listOf("Action Steps", "Plan B", "Resources"), sections.takeLast(3).map { it.careerField1!!.fieldName })
        assertEquals("Visit the Handbook", sections[3].buttonText)
        assertEquals("https://www.bls.gov/ooh/", sections[3].btnLinkUrl)
        // Section 5 hides its button yet still carries a link URL.
        assertFalse(sections[5].shouldShowButton)
        assertEquals("https://www.cacareerzone.org/ip/", sections[5].btnLinkUrl)

        // a field the server did not send leaves its slot empty
        assertNull(presenter.mapData(listOf(field(1)))[1].careerField1)
    }

    @Test
    fun iconShowsUnsavedEmptyOrFulfilled() {
        // Wraps the application context in AppTheme for inflating the row layout.
        val context = ContextThemeWrapper(appContext, R.style.AppTheme)
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        fun bind(saved: Boolean, vararg values: String?): CareerRecyclerItem {
            // Ids are assigned by position from 1, and a null value stands for a field the server
            // did not send.
            val fields = values.mapIndexed { i, v -> if (v == null) null else field(i + 1, v) }
            // The DTO holds at most three fields with viewType 4; isSaved is set after
            // construction.
            val dto = MultipleCareerFieldDTO(fields[0], fields.getOrNull(1), fields.getOrNull(2), null, 4, "", "", false, "")
            dto.isSaved = saved
            return CareerRecyclerItem(R.layout.item_field_four, LayoutInflater.from(context), parent).apply { bind(dto) }
        }
        // Reads which drawable resource the icon was created from, through Robolectric's shadow.
        fun icon(item: CareerRecyclerItem) = shadowOf(item.view.findViewById<ImageView>(R.id.imgFulfilled).drawable).createdFromResId

        assertEquals(R.drawable.ic_check_circle_fulfilled, icon(bind(true, "a", "b", "c")))
        // A value of only whitespace counts as unfilled.
        assertEquals(R.drawable.ic_check_circle_unfulfilled, icon(bind(true, "a", " ", "c")))
        // the first empty slot is a missing field, so the blank one after it is not looked at
        assertEquals(R.drawable.ic_check_circle_fulfilled, icon(bind(true, "a", null, " ")))
        val unsaved = bind(false, "a", "b", "c")
        // An unsaved row shows the warning icon even when every value is filled.
        assertEquals(R.drawable.ic_warning, icon(unsaved))
        assertEquals(View.VISIBLE, unsaved.view.findViewById<View>(R.id.txtUnsavedChanges).visibility)
    }

    @Test
    fun downloadWritesTheBodyToDownloadsAndReportsProgress() {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The folder is created first so that the write has a destination.
        folder.mkdirs()
        // Byte values wrap: index 256 gives 0 and index 300 gives 44.
        val bytes = ByteArray(10000) { it.toByte() }
        assertTrue(presenter.writeResponseToDisk(ResponseBody.create(MediaType.parse("application/pdf"), bytes)))
        assertArrayEquals(bytes, File(folder, "career_action_plan.pdf").readBytes())
        // 2048 of 4096 bytes read is 50 percent.
        assertEquals(50, presenter.getDownloadProgress(2048, 4096))

        // a folder where the file should go makes the write fail
        File(folder, "career_action_plan.pdf").apply { delete(); mkdirs() }
        // The failure is reported as false rather than thrown.
        assertFalse(presenter.writeResponseToDisk(ResponseBody.create(MediaType.parse("application/pdf"), bytes)))
    }
}
