package org.cytaren.carservice.validator;

import java.util.Calendar;

import org.cytaren.carservice.R;

/**
 * Valid for a year from 1900 to next year, so a car of next year's model can be entered.
 */
public class CarYearValidator implements Validator {

    private static final int MIN_YEAR = 1900;

    @Override
    public boolean isValid(String value) {
        int year = NumberIntValidator.parseNonNegativeInt(value);
        int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        return year >= MIN_YEAR && year <= maxYear;
    }

    @Override
    public int getValidationHintResId() {
        return R.string.validation_hint_car_year;
    }
}
