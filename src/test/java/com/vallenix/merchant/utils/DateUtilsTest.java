/*
 * Checks DateUtils.calculateRegularInspectionDateByRegistration on registrations three and eight
 * years old, expecting the registration date plus a whole number of years.
 */
package com.vallenix.merchant.utils;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inspection-date rule that the vehicle editor (step 2) fills in from the registration date. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * The registration goes in as an ISO string and the result is wrapped in a DateTime, so the
     * two can be compared as milliseconds.
     */
    private static DateTime inspectionFor(DateTime registration) {
        return new DateTime(DateUtils.calculateRegularInspectionDateByRegistration(
                registration.toDateTimeISO().toString()));
    }

    @Test
    public void youngVehiclesAreInspectedEveryTwoYears() {
        // Registered 3 years and 1 month ago, the next inspection falls on the 4th anniversary;
        // the extra month puts the 2-yearly date already passed.
        DateTime registration = new DateTime().minusYears(3).minusMonths(1).withTimeAtStartOfDay();
        assertEquals(registration.plusYears(4).getMillis(), inspectionFor(registration).getMillis());
    }

    @Test
    public void vehiclesOverSixYearsAreInspectedTheYearAfterTheirAge() {
        // At 8 years and 1 month the inspection is yearly, so the 9th anniversary is expected.
        DateTime registration = new DateTime().minusYears(8).minusMonths(1).withTimeAtStartOfDay();
        assertEquals(registration.plusYears(9).getMillis(), inspectionFor(registration).getMillis());
    }
}
