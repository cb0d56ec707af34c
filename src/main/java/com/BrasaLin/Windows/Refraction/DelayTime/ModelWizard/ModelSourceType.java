/*
 * Declares five constant source kinds, with no fields or methods of their own.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

public enum ModelSourceType {
        AsciiTable,
        DelayTimeModel,
        Database,
        Function,
        UpholeSurvey
    }
