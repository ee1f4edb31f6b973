/*
 * Carries a value id, a field id and a nullable value, the same three that CareerField holds.
 */
package com.galralin.careeraction.data.models

class SaveRequest(
    val valueId: Int,
    val fieldId: Int,
    val value: String?
)
