package com.garmeto.garmeto.core;

/**
 * Subscription packages as the subscription server names them.
 */
public class SubscriptionConstants {

    public static class SubscriptionTypes {
        /** The package that includes the alarm footage service. */
        public static final String ALARM_PACKAGE = "ALARM_PACKAGE";
    }
}
