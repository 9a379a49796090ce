package com.caltanix.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Nest smoke and CO alarm, read from devices/smoke_co_alarms. The app reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmokeCOAlarm {
}
