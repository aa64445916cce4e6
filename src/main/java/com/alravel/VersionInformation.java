/*
 * Plain mutable holder for major, minor and patch version numbers.
 */
package com.alravel;

class VersionInformation {
    public int major;
    public int minor;
    public int patch;
}
