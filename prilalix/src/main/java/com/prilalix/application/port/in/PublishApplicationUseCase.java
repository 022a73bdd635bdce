/*
 * Inbound port taking a PublishApplicationCommand and returning a PublicationResult.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.PublishApplicationCommand;
import com.prilalix.application.result.PublicationResult;

public interface PublishApplicationUseCase {
    PublicationResult publishApplication(PublishApplicationCommand command);
}
