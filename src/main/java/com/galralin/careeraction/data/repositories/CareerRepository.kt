/*
 * Reads and writes a student's career plan through the shared CCCApiServer service, returning each
 * call as an RxJava Single. getData loads the whole plan as a list of career fields; save stores
 * one field, while saveBulk sends many requests and gets the resulting list back.
 */
package com.galralin.careeraction.data.repositories

import com.galralin.careeraction.data.CCCApiServer
import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.data.models.SaveRequest
import com.joaquimverges.helium.ui.repository.BaseRepository
import io.reactivex.Single
import okhttp3.ResponseBody

class CareerRepository : BaseRepository<List<CareerField>> {

    private val api = CCCApiServer.service

    override fun getData(): Single<List<CareerField>> {
        return api.getCareerActionPlanForStudent()
    }

    fun save(careerField: CareerField): Single<CareerField> {
        return api.saveCareerPlan(careerField)
    }

    fun saveBulk(saveRequests: List<SaveRequest>): Single<List<CareerField>> {
        return api.saveCareerPlans(saveRequests)
    }

    /**
     * Emits the raw OkHttp body, so the caller must read the PDF bytes from the stream itself.
     */
    fun downloadPDF(): Single<ResponseBody> {
        return api.downloadPDF()
    }
}
