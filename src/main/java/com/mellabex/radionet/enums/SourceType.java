/*
 * Two bare constants with no values attached, so the name and ordinal identify each.
 */
package com.mellabex.radionet.enums;

/**
 * Where an update source's file is kept: a plain download address (GD) or a Firebase storage path.
 */
public enum SourceType {
    GD, Firebase
}
