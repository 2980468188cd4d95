/*
 * Platform categories that Bootstrap.detectOs returns to choose directories and the java
 * executable.
 */
package fr.dormetra.bootstrap;

public enum OperatingSystem {
    linux,
    solaris,
    windows,
    macos,
    unknown
}
