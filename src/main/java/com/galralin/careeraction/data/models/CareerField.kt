/*
 * Mutable career field with ids, name, description, an unsaved flag and a nullable value.
 */
package com.galralin.careeraction.data.models

class CareerField {
    var fieldId: Int = 0
    var unsaved: Boolean = false
    var valueId: Int = 0
    var value: String? = ""
    var fieldName: String = ""
    var fieldDescription: String = ""
}
