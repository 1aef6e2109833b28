/*
 * Outcome of a scan; the test expects ERROR for a missing build script or target.
 */
package org.lorlerix.utils;

public enum StatusCode {
    SUCCESS,
    ERROR
}
