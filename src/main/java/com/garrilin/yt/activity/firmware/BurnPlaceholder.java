/*
 * Empty package-private abstract class holding only a no-argument constructor.
 */
package com.garrilin.yt.activity.firmware;

abstract class BurnPlaceholder {
    BurnPlaceholder() {
    }
}
