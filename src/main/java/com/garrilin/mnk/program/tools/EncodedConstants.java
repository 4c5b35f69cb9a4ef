/*
 * Holds two hex-encoded string constants.
 */
package com.garrilin.mnk.program.tools;

public interface EncodedConstants {
    String ENCODED_CONSTANT_1 = "6d6e6b536f66747761726556657273696f6e456e6372797074";

    String ENCODED_CONSTANT_2 = "6b7869323330686341";
}
