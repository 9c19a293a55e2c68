package com.bosch.wdw.evaluation;

import com.bosch.wdw.internal.evaluation.message.Message;
import com.bosch.wdw.internal.trip.Trip;

/**
 * Holds server messages and own trips and tells its listeners when the warning changes.
 */
public interface Monitor {

    void addMessage(Message message);

    void addTrip(Trip trip);

    void addListener(WarningListener listener);

    void removeListener(WarningListener listener);

    /**
     * Evaluates the messages left from before, if any.
     */
    void evaluate();

    void stop();
}
