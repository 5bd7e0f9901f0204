// Stands in for ValidationStyle of the AwesomeValidation library
// (com.basgeekball.awesomevalidation), which no registry here serves. Written from the app's
// calls: BASIC shows the error text on an invalid field; COLORATION also colours its text red.
package com.basgeekball.awesomevalidation;

/**
 * AwesomeValidation also has UNDERLABEL and TEXT_INPUT_LAYOUT.
 */
public enum ValidationStyle {
    BASIC,
    COLORATION
}
