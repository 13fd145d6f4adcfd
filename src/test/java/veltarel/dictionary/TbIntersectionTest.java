/*
 * Checks that TbIntersection rows are written and read back intact on the shared H2 database, that
 * names are unique regardless of case, and that deletion frees a name again.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;
import veltarel.intersection.IntersectionException;

public class TbIntersectionTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	private static TbIntersection intersection(String name) {
		// Class names are given in lower case and the secondary where clause is null, so the reads
		// below show which values are upper-cased and how NULL comes back.
		return new TbIntersection("h2_parcel", "h2_zone", "h2_parcel_zone", "S", name, "Parcels by zone", 0.01,
				"area > 0", null, 1, 0.5, "zone_type = 'F'", 7, 8, 0, null, "update x", 2.5);
	}

	@Test
	public void insertedRowIsReadBackByName() throws Exception {
		intersection("h2_inters_read").insertIntoTBIntersection();
		TbIntersection read = new TbIntersection("H2_INTERS_READ");
		read.getIntersection();
		// Class names come back upper-cased, while the caption keeps its case.
		assertEquals("H2_PARCEL;H2_ZONE;H2_PARCEL_ZONE;S;Parcels by zone", read._primFeatureClassName + ";"
				+ read._secFeatureClassName + ";" + read._interFeatureClassName + ";" + read._intersType + ";" + read._intersCaption);
		// A null field prints as null in this concatenation.
		assertEquals("area > 0;null;zone_type = 'F';update x", read._whereClausePrimFC + ";" + read._whereClauseSecFC
				+ ";" + read._whereClauseExclude + ";" + read._secUpdateStatement);
		assertEquals(1, read._adjustSecondFC);
		assertEquals(8, read._secJobID);
		assertEquals(2.5, read._bufferSelectionPrimFC, 0);
	}

	@Test
	public void nameTakenInOtherCaseRaises20157AndDeleteFreesIt() throws Exception {
		intersection("H2_INTERS_TWICE").insertIntoTBIntersection();
		try {
			intersection("h2_inters_twice").insertIntoTBIntersection();
			fail();
		} catch (IntersectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-20157"));
		}
		// The delete finds the row despite mixed case, and a lookup of the freed name then gives
		// id -1.
		new TbIntersection("h2_Inters_Twice").deleteFromTBIntersection();
		assertEquals(-1, new TbIntersection("H2_INTERS_TWICE").getID());
	}
}
