/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.eltetix.aster.net;

class EventDriverClosure {}
