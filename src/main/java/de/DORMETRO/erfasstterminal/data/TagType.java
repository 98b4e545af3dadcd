/*
 * Card technology kinds, with Unknown for anything not recognised.
 */
package de.DORMETRO.erfasstterminal.data;

public enum  TagType {
    MifareClassic,
    MifareDesfire,
    Unknown
}
