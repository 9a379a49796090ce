package com.caltanix.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Nest camera, read from devices/cameras. The app reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Camera {
}
