/*
 * Plain JUnit tests of LicenseAWS's seat counting. updateAssignedQuantity adds one assigned seat
 * while assigned is below current, and throws without changing it once they are equal.
 * hasAnyQuantityRemaining is false when a count is missing or assigned exceeds current.
 */
package com.nordara.onstation.data.dynamodb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseAWSTest {

    @Test
    fun seatIsAssignedOnlyWhileSomeRemain() {
        val license = LicenseAWS(assignedQuantity = 2, currentQuantity = 3)
        assertTrue(license.hasAnyQuantityRemaining())
        // With 2 of 3 assigned, one increment gives 3 of 3, so none remain.
        license.updateAssignedQuantity()
        assertEquals(3, license.assignedQuantity)
        assertFalse(license.hasAnyQuantityRemaining())
        assertThrows(Exception::class.java) { license.updateAssignedQuantity() }
        assertEquals(3, license.assignedQuantity)
    }

    @Test
    fun noSeatsWithoutCountsOrWithZeroBought() {
        assertFalse(LicenseAWS().hasAnyQuantityRemaining())
        assertFalse(LicenseAWS(assignedQuantity = null, currentQuantity = 5).hasAnyQuantityRemaining())
        assertFalse(LicenseAWS(assignedQuantity = 6, currentQuantity = 5).hasAnyQuantityRemaining())
    }
}
