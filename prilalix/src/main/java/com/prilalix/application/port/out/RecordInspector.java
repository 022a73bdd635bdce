package com.prilalix.application.port.out;

import com.prilalix.domain.service.RecordFacts;

/**
 * Application-layer name for the domain facts about existing records.
 */
public interface RecordInspector extends RecordFacts {
}
