/*
 * Passes logger requests straight to slf4j's factory, one logger per class.
 */
package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * Hands on to slf4j's logger factory.
 */
public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
