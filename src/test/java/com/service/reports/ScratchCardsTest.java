package com.service.reports;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import com.service.common.DateUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchCardsTest {
	@Test
	public void t() {
		ReportHelper.PublisherArgs p = new ReportHelper.PublisherArgs(0, "", true);
		ReportDao dao = new ReportDao(RuntimeEnvironment.getApplication(), false, p);
		dao.withReportType();
		DateUtils.DateValue d = DateUtils.today(); d.day = 1;
		dao.addService(d, 2, 0, 0L, 0, 3, 0, 0, 0, "");
		dao.close();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); SystemClock.sleep(50); }
		System.out.println("PREF " + a.getSharedPreferences("main", 0).getAll());
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			System.out.println("FRAG " + f);
			if (f instanceof ReportsFragment) {
				CardReport r = f.getView().findViewById(R.id.cardViewReport);
				System.out.println("DATA " + r.reportData.label + " " + r.reportData.range + " " + r.reportData.stats.total() + " margin " + r.reportData.margin);
			}
		}
		for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (l.type >= 5) { System.out.println("LOG " + l.tag + " " + l.msg); if (l.throwable != null) System.out.println("THR " + l.throwable); }
	}
}
