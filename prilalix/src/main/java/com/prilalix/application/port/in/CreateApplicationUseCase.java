/*
 * Inbound port that creates an application from a command and returns its result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.CreateApplicationCommand;
import com.prilalix.application.result.ApplicationResult;

public interface CreateApplicationUseCase {
    ApplicationResult createApplication(CreateApplicationCommand command);
}
