package com.prilalix.application.result;

import com.quanebex.metamodel.model.Application;

/** An application together with a summary of its structure. */
public record ApplicationResult(
        Application application,
        int entityCount,
        int enumCount,
        int relationCount,
        boolean hasDraftChanges) {
}
