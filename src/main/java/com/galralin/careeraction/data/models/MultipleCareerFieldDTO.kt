/*
 * Bundles up to four nullable career fields with a view type, display text, a button flag and
 * label, and a link URL that has a default.
 */
package com.galralin.careeraction.data.models

class MultipleCareerFieldDTO(
    val careerField1: CareerField?,
    val careerField2: CareerField? = null,
    val careerField3: CareerField? = null,
    val careerField4: CareerField? = null,
    val viewType: Int,
    title: String,
    description: String,
    showButton: Boolean,
    onClickLiteral: String,
    url: String = "https://www.cacareerzone.org/ip/"
) {

    val fieldDescription = title
    val fieldInfo = description
    val shouldShowButton = showButton
    val buttonText = onClickLiteral
    val btnLinkUrl = url

    var isExpanded: Boolean = false
    var isSaved: Boolean = true

    /**
     * Starts with four entries in slot order, with empty slots included as null.
     */
    val careerFields = mutableListOf(careerField1, careerField2, careerField3, careerField4)

}
