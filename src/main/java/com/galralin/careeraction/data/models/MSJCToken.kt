/*
 * Mutable holder for a single token string, which starts empty.
 */
package com.galralin.careeraction.data.models

class MSJCToken {
    var token: String = ""
}
