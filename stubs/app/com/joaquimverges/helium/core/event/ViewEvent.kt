// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.core.event

/** Something the user did on a view delegate, sent to its presenter. */
interface ViewEvent
