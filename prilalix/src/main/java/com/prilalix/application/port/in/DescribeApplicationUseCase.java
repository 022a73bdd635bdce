/*
 * Inbound port answering a DescribeApplicationQuery, which carries stage and inactive-inclusion
 * options, with a description result.
 */
package com.prilalix.application.port.in;

import com.prilalix.application.command.DescribeApplicationQuery;
import com.prilalix.application.result.DescribeApplicationResult;

public interface DescribeApplicationUseCase {
    DescribeApplicationResult describeApplication(DescribeApplicationQuery query);
}
