/*
 * Receives each WarningEvent that a Monitor sends when the warning changes.
 */
package com.bosch.wdw.evaluation;

import com.bosch.wdw.WarningEvent;

public interface WarningListener {

    void onWarning(WarningEvent event);
}
