// Stands in for SimpleCustomValidation of the AwesomeValidation library
// (com.basgeekball.awesomevalidation), which no registry here serves. Written from the app's
// validators: compare gets the field's text and answers whether it is valid.
package com.basgeekball.awesomevalidation.utility.custom;

public interface SimpleCustomValidation {
    boolean compare(String input);
}
