/*
 * Holds a working-time calendar: identity, year, name, change counter and date, a list of time
 * blocks plus a keyed map of them, and per-month calendar entries. Each Zeitblock carries up to
 * five Block start/end pairs. Block supplies value equality, a field copy and a test that compares
 * its times with another block's.
 */
package de.DORMETRO.erfasstterminal.data;

import de.DORMETRO.erfasstterminal.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AZKalender {

    public String Ident;
    public List<Zeitblock> Zeitbloecke = new ArrayList<Zeitblock>();
    /**
     * Unlike the two lists, this map is not initialised here, so it stays null until a caller
     * assigns it.
     */
    public HashMap<String, Zeitblock> ZeitblockList;
    public List<Kalender> Kalender = new ArrayList<>();
    public Integer Jahr;
    public String Name;
    public Long LstChgCnt;
    public Date LstChg;

    public static class Zeitblock {
        public Integer BlockID;
        public String Ident;
        public String KalenderIdent;
        public Time FruehesterBeginn;
        public Time SpaetestesEnde;
        public Block Block01;
        public Block Block02;
        public Block Block03;
        public Block Block04;
        public Block Block05;
    }

    public static class Kalender {
        public Integer Monat;
        public List<Integer> Zeiten = new ArrayList<Integer>();
    }

    public static class Block {
        public Time Beginn;
        public Time Ende;
        public boolean Folgetag = false;

        /**
         * Returns false whenever any of the four times is null. Otherwise it returns true if this
         * block begins before the other ends, or if the other ends before it begins.
         */
        public boolean isFolgetag(Block other) {
            Time beginnThis = this.Beginn;
            Time endeThis = this.Ende;
            Time beginnOther = other.Beginn;
            Time endeOther = other.Ende;
            if ((beginnThis == null) || (endeThis == null) || (beginnOther == null) || (endeOther == null)) {
                return false;
            }
            if (beginnThis.isBefore(endeOther) || endeOther.isBefore(beginnOther)) {
                return true;
            }
            return false;
        }

        /**
         * Two blocks are equal when Beginn and Ende match, with both null counting as a match, and
         * their Folgetag flags agree.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Block)) {
                return false;
            }
            if (o == this) {
                return true;
            }
            Block that = (Block) o;
            return (that.Beginn == null ? this.Beginn == null : that.Beginn.equals(this.Beginn))
                    && (that.Ende == null ? this.Ende == null : that.Ende.equals(this.Ende))
                    && that.Folgetag == this.Folgetag;
        }

        /**
         * This is a shallow copy: the new block shares the same Time instances for Beginn and
         * Ende.
         */
        public Block clone() {
            Block newBlock = new Block();
            newBlock.Beginn = this.Beginn;
            newBlock.Ende = this.Ende;
            newBlock.Folgetag = this.Folgetag;
            return newBlock;
        }
    }
}
