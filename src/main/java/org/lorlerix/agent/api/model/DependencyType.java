/*
 * Dependency kinds; only YOCTO exists, and its name() is part of HashCalculator's hash input.
 */
package org.lorlerix.agent.api.model;

public enum DependencyType {
    YOCTO
}
