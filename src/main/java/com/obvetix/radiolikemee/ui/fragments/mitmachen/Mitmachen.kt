package com.obvetix.radiolikemee.ui.fragments.mitmachen

import com.obvetix.regiocastapi.model.Participate

/**
 * The participation form that is being filled in.
 */
object Mitmachen {
    var participate: Participate? = null
}
