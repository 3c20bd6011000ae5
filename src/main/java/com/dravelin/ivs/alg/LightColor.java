/*
 * Light colour choices, with None as the value for no light.
 */
package com.dravelin.ivs.alg;

public enum  LightColor {
    None,
    White,
    Red,
    Green,
    Blue
}
