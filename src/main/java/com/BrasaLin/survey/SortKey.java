/*
 * Orders records by three integer keys: primary, then secondary, then tertiary. Ordinal and extra
 * are carried along but take no part in comparison, equality or hashing, so keys that tie on all
 * three compare as 0, are equal, and count as duplicates in sorted or hashed sets.
 */
package com.BrasaLin.survey;

class SortKey implements Comparable {
    
    public int ordinal;
    public int primary;
    public int secondary;
    public int tertiary;
    public int extra;

    public SortKey(int ordinal, int primary, int secondary, int tertiary, int extra) {
        this.ordinal = ordinal;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.extra = extra;
    }
    
    public int compareKeys(SortKey other) {
        int c = Integer.compare(this.primary, other.primary);
        if (c != 0) return c;
        c = Integer.compare(this.secondary, other.secondary);
        if (c != 0) return c;
        c = Integer.compare(this.tertiary, other.tertiary);
        if (c != 0) return c;
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SortKey)) return false;
        SortKey other = (SortKey) obj;
        if (this.primary != other.primary) return false;
        if (this.secondary != other.secondary) return false;
        if (this.tertiary != other.tertiary) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; for example, (2, 3, 4) hashes to 200304. Distinct
        // triples can collide, such as secondary 1000 and primary 1.
        return this.primary * 100000 + this.secondary * 100 + this.tertiary;
    }
    
    @Override
    public int compareTo(Object o) {
        SortKey other = (SortKey) o;
        return this.compareKeys(other);
    }
    
}
