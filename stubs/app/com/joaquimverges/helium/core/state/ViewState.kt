// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.core.state

/** Something a presenter asks its view delegate to show. */
interface ViewState
