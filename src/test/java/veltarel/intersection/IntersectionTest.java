/*
 * Inserts a TB_INTERSECTION row straight into H2 and checks that an Intersection loaded by the
 * name I7B_INTERS returns that row's caption.
 */
package veltarel.intersection;

import static org.junit.Assert.assertEquals;

import java.sql.Statement;

import org.junit.Test;

import veltarel.H2;

public class IntersectionTest {

	@Test
	public void loadedByNameKeepsItsCaption() throws Exception {
		Statement st = H2.start().createStatement();
		st.execute("insert into TB_INTERSECTION (ID, NAME, CAPTION, F_CLASS_NAME_PRIM, F_CLASS_NAME_SEC)"
			+ " values (901, 'I7B_INTERS', 'Parcels by zone', 'I7B_PARCEL', 'I7B_ZONE')");
		st.close();
		assertEquals("Parcels by zone", new Intersection("I7B_INTERS").getIntersectionCaption());
	}
}
