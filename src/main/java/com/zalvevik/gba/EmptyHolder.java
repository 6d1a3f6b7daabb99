/*
 * Declares an empty final class with no members.
 */
package com.zalvevik.gba;

final class EmptyHolder {
}
