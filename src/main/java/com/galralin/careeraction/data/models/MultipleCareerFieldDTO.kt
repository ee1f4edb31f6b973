package com.galralin.careeraction.data.models

class MultipleCareerFieldDTO(
    val careerField1: CareerField?,
    val careerField2: CareerField?,
    val careerField3: CareerField?,
    val careerField4: CareerField?,
    val viewType: Int,
    val fieldDescription: String,
    val fieldInfo: String,
    val shouldShowButton: Boolean,
    val buttonText: String,
    val btnLinkUrl: String = "https://www.cacareerzone.org/ip/"
) {

    var isExpanded: Boolean = false
    /**
     * Each instance starts collapsed and marked saved.
     */
    var isSaved: Boolean = true

    /**
     * Starts with four slots, nulls kept; edits here leave careerField1 to careerField4 unchanged.
     */
    val careerFields = mutableListOf(careerField1, careerField2, careerField3, careerField4)

}
