/*
 * Names three outcomes of a pick: a peak, a trough, or no event.
 */
package com.BrasaLin.survey;

public enum PickEvent {
    Peak,
    Trough,
    NoEvent
}
