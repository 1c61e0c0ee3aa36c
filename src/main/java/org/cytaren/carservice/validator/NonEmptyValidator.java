package org.cytaren.carservice.validator;

import org.cytaren.carservice.R;

/**
 * Valid when the text has at least one non-whitespace character.
 */
public class NonEmptyValidator implements Validator {

    @Override
    public boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    @Override
    public int getValidationHintResId() {
        return R.string.validation_hint_required;
    }
}
