/*
 * Checks two CommonUtils helpers directly. One copies the current cursor row into a Bundle with
 * the types its readers expect. The other builds a group filter whose SQL placeholders and
 * argument list stay in step.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.os.Bundle;

import com.service.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CommonUtils rules the list and edit screens rest on: a record read into a Bundle keeps the types
 * its readers ask for, and a group filter binds as many arguments as it has placeholders.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
	@Test
	public void recordBundleKeepsIdsAsLongsAndFlagsAsInts() {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "idGroup", "Disabled", "Name", "Hours"});
		// Each numeric value here is a Long or a Double, yet the Bundle gives long for the ids,
		// int for Disabled and float for Hours, so readers must use those getters.
		cursor.addRow(new Object[] {5L, 3L, 1L, "Ana", 2.5});
		cursor.moveToFirst();
		Bundle b = CommonUtils.cursorToBundle(cursor);
		assertEquals(5L, b.getLong("_id"));
		assertEquals(3L, b.getLong("idGroup"));
		assertEquals(1, b.getInt("Disabled"));
		assertEquals("Ana", b.getString("Name"));
		assertEquals(2.5f, b.getFloat("Hours"), 0.001f);
	}

	@Test
	public void groupFilterArgumentsMatchItsPlaceholders() {
		// Group 7 binds Disabled and its id. Group 0 uses Is Null and binds only Disabled. The
		// three-argument form with true drops the group clause and binds Disabled as 1.
		Object[][] cases = {
				{new CommonUtils.GroupSelection(7L, "G"), " AND s.Disabled=? AND s.idGroup=?", Arrays.asList("0", "7")},
				{new CommonUtils.GroupSelection(0L, "Default"), " AND s.Disabled=? AND s.idGroup Is Null", Arrays.asList("0")},
				{new CommonUtils.GroupSelection(-3L, "None", true), " AND s.Disabled=?", Arrays.asList("1")},
		};
		for (Object[] c : cases) {
			CommonUtils.GroupSelection group = (CommonUtils.GroupSelection) c[0];
			StringBuilder sql = new StringBuilder();
			group.appendGroupFilter(sql, "s");
			List<String> args = new ArrayList<>();
			group.addQueryArgs(args);
			assertEquals(c[1], sql.toString());
			assertEquals(c[2], args);
		}
	}
}
