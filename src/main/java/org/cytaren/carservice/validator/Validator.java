package org.cytaren.carservice.validator;

import androidx.annotation.StringRes;

/**
 * Checks a form field's text and names the hint to show when it fails.
 */
public interface Validator {

    boolean isValid(String value);

    @StringRes
    int getValidationHintResId();
}
