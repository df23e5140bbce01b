/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dorvalix.swadrt;

class EmptyHolder {
}
