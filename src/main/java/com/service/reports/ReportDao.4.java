package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import app.database.DatabaseHelper;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.ImportPreferenceBase;
import util.ErrorReporter;
import util.StringUtils;
import java.util.List;

public class ReportDao extends DatabaseHelper {
	/**
	 * index starts at 0; serviceRecord is the publisher the state was built for.
	 */
	public static class ReportState {
		public DateUtils.DateValue filter;
		public int index;
		public ReportHelper.PublisherArgs serviceRecord;
		public GroupEntry groupEntry = new GroupEntry();
		public ReportQuery day = new ReportQuery();
		public List entries;
		public AverageTotals detail;

		public ReportState(ReportHelper.PublisherArgs args) {
			serviceRecord = args;
			index = 0;
		}
	}

	public static class ServiceRecord {
		public long id;
		public int month;
		public int hours;
		public int minutes;
		public String groupName;
		public int day;
		public String notes;
		public String bibleStudiesNames;
		public int year;
		public int bibleStudies;
		public int miles;
		public int returnVisits;
		public int books2;
		public int brochures;
		public String bibleStudiesNames2;
		public int bibleStudies2;
		public int bibleStudies3;
		public int placements;
		public int books;
		public int video;
		public int magazines;
	}

	private ReportHelper.PublisherArgs currentReport;

	/**
	 * Builds one row per Year, Month and service group, with hours, minutes, miles, placements,
	 * video and return visits summed. where is inserted after WHERE as is and must not be empty.
	 * order is appended straight after Year and Month, so it must be empty or start with a space.
	 */
	private String buildReportQuery(StringBuilder where, boolean isCsv, String order) {
		ColumnList columns = new ColumnList("service");

		columns.addColumn("Year");
		columns.addColumn("Month");
		columns.addSumColumn("Hours");
		columns.addSumColumn("Minutes");
		columns.addSumColumn("Miles");
		columns.addSumColumn("Placements");
		columns.addSumColumn("Video");
		columns.addSumColumn("ReturnVisits");

		columns.addColumn("idGroup");
		addGroupNameColumn(columns, "GroupDesc");
		columns.addColumnEntry("service_groups", "Option", "Option");

		if (isCsv) {
			// Gives each month a negative _id; for example Month 3 gives -100 - 3 = -103.
			columns.addLiteralColumn("-100 -".concat("service").concat(".").concat("Month"), "_id");
			columns.addColumnEntry("notes", "Notes", "Notes");
			columns.addColumnEntry("goals", "Pioneer", "PioneerReport");
		}

		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append(columns);
		sql.append(" FROM ");
		sql.append("service");

		sql.append(leftJoin("service", "service_groups", "idGroup", "_id"));

		// Both joins match on publisher, month and year. goals and notes have that triple as their
		// primary key, so at most one row joins per service row and the sums are not multiplied.
		// LEFT joins keep service rows that have no note or goal.
		if (isCsv) {
			sql.append(" LEFT OUTER JOIN ");
			sql.append("notes");
			sql.append(" ON ");
			sql.append("service").append(".").append("idPublisher");
			sql.append("=");
			sql.append("notes").append(".").append("idPublisher");

			sql.append(" AND ");
			sql.append("service").append(".").append("Month");
			sql.append("=");
			sql.append("notes").append(".").append("Month");

			sql.append(" AND ");
			sql.append("service").append(".").append("Year");
			sql.append("=");
			sql.append("notes").append(".").append("Year");

			sql.append(" LEFT OUTER JOIN ");
			sql.append("goals");
			sql.append(" ON ");
			sql.append("service").append(".").append("idPublisher");
			sql.append("=");
			sql.append("goals").append(".").append("idPublisher");

			sql.append(" AND ");
			sql.append("service").append(".").append("Month");
			sql.append("=");
			sql.append("goals").append(".").append("Month");

			sql.append(" AND ");
			sql.append("service").append(".").append("Year");
			sql.append("=");
			sql.append("goals").append(".").append("Year");
		}

		sql.append(" WHERE ");
		sql.append(where);

		// Every column selected without a sum must appear here, which is why the CSV branch also
		// groups by Notes and Pioneer.
		sql.append(" GROUP BY ");
		sql.append("service").append(".").append("Year");
		sql.append(",");
		sql.append("service").append(".").append("Month");
		sql.append(",");
		sql.append("service").append(".").append("idGroup");
		sql.append(",");
		sql.append("service_groups").append(".").append("Option");
		sql.append(",");
		sql.append("service_groups").append(".").append("Name");
		if (isCsv) {
			sql.append(",");
			sql.append("notes").append(".").append("Notes");
			sql.append(",");
			sql.append("goals").append(".").append("Pioneer");
		}

		sql.append(" ORDER BY ");
		sql.append("service").append(".").append("Year").append(order);
		sql.append(",");
		sql.append("service").append(".").append("Month").append(order);

		sql.append(",");
		sql.append("service_groups").append(".").append("Option");
		sql.append(",");
		sql.append("service_groups").append(".").append("Name");

		return sql.toString();
	}

	/**
	 * Any error from the statement is discarded; use only where a failure may be ignored.
	 */
	private void execSqlQuietly(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * alias is appended directly after the thumbnailUri column, so it must be empty or begin with
	 * a comma. The LEFT join keeps return visits whose interested row is missing, with null name
	 * fields.
	 */
	private StringBuilder buildInterestedQuery(String queryStatement, String alias) {
		StringBuilder query = new StringBuilder();

		query.append(" SELECT ");
		query.append(queryStatement);

		query.append(",");
		query.append(getInterestedQuery());
		query.append(" AS ");
		query.append("FullName");

		query.append(",");
		query.append("interested").append(".").append("IdContact").append(" AS ").append("IdContact");

		query.append(",");
		query.append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri");
		query.append(alias);

		query.append(" FROM ");
		query.append("returnvisits");

		query.append("  LEFT OUTER JOIN ");
		query.append("interested");
		query.append(" ON ");
		query.append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");

		return query;
	}

	private void showImportDialog() {
		// The dialog is shown only when an activity is available and the other package is
		// installed; it is built on the UI thread and cannot be dismissed by tapping outside.
		final Activity activity = ErrorReporter.getActivity(context, false);
		if (activity != null && CommonUtils.isPackageInstalled(context, "com.servico.relatorios")) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setIcon(CommonUtils.getInfoIcon(context))
							.setTitle(R.string.dlg_import)
							.setView(CommonUtils.createCategoryBadgeView(context, CommonUtils.ReminderType.Relatorios, CommonUtils.getAppLabel(context,
									"com.servico.relatorios"), context.getString(R.string.relatorios_service_description)))
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ImportPreferenceBase.callImport(activity, "com.servico.relatorios");
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
		}
	}

	private StringBuilder buildInterestedQueryFor(boolean useReturnVisits, String alias) {
		StringBuilder builder = buildReturnVisitsQuery(useReturnVisits);
		return buildInterestedQuery(builder.toString(), alias);
	}

	private boolean deleteById(long id) {
		StringBuilder sql = new StringBuilder();

		sql.append(" WHERE ");
		sql.append("_id");
		sql.append("=?");

		String[] args = { CommonUtils.longToString(id) };

		return executeWhereDelete(sql.toString(), args);
	}

	private boolean deleteByLastReturnVisit(long idLastReturnVisit, long importedId) {
		StringBuilder sql = new StringBuilder();
		String[] args;

		sql.append(" WHERE ");
		sql.append("LastReturnVisit");
		sql.append("=?");

		// -1 means there is no imported id; the argument count must match the number of
		// placeholders.
		if (importedId != -1) {
			sql.append(" OR ");
			sql.append("_id");
			sql.append("=?");

			args = new String[] { CommonUtils.longToString(idLastReturnVisit), CommonUtils.longToString(importedId) };
		} else {
			args = new String[] { CommonUtils.longToString(idLastReturnVisit) };
		}

		return executeWhereDelete(sql.toString(), args);
	}

	private boolean deleteByService(long serviceId, boolean isDefault) {
		StringBuilder sql = new StringBuilder();
		String[] args;

		sql.append(" WHERE ");
		sql.append("_id");
		sql.append(" IN ");

		sql.append(" (Select ");
		sql.append("idInterested");
		sql.append("  ");
		sql.append("From ");
		sql.append("returnvisits");
		sql.append("  ");
		sql.append("Where ");
		sql.append("returnvisits").append(".").append("idService");

		// The default case matches only idService -1; otherwise -1, 0 or serviceId match.
		if (isDefault) {
			args = new String[] { CommonUtils.integerToString(-1) };
			sql.append("=?)");
		} else {
			args = new String[] { CommonUtils.integerToString(-1), CommonUtils.integerToString(0),
					CommonUtils.longToString(serviceId) };

			sql.append(" IN (?, ?, ?))");
		}

		return executeWhereDelete(sql.toString(), args);
	}

	/**
	 * whereClause is appended to the statement from buildLastReturnVisitUpdate. Its first
	 * placeholder is bound to 0 and whereArgs follow in order. The result is always true, whatever
	 * the statement changed.
	 */
	private boolean executeWhereDelete(String whereClause, String[] whereArgs) {

		StringBuilder sql = buildLastReturnVisitUpdate().append(whereClause);
		String[] allArgs = DatabaseHelper.concatArrays(new String[] { CommonUtils.integerToString(0) }, whereArgs);
		execSql(sql.toString(), allArgs);

		return true;
	}

	/**
	 * whereClause is required, since WHERE is always written; orderBy is optional.
	 */
	private Cursor queryPublishers(String orderBy, StringBuilder whereClause, String[] whereArg) {
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT ");
		sql.append(publishersColumns());

		sql.append(" FROM ");
		sql.append("publishers");

		sql.append(" WHERE ");
		sql.append(whereClause);

		if (!StringUtils.isEmpty(orderBy)) {
			sql.append(" ORDER BY ");
			sql.append(orderBy);
		}

		return rawQuery(sql.toString(), whereArg);
	}

	private void migrateFromOldSchema(SQLiteDatabase db) {
		try {
			// Service

			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("service").append("(")
					.append("_id")
					.append(",")
					.append("idGroup")
					.append(",")
					.append("idPublisher")
					.append(",")
					.append("Day")
					.append(",")
					.append("Month")
					.append(",")
					.append("Year")
					.append(",")
					.append("Hours")
					.append(",")
					.append("Minutes")
					.append(",")
					.append("IsRounding")
					.append(",")
					.append("Miles")
					.append(",")
					.append("Placements")
					.append(",")
					.append("Video")
					.append(",")
					.append("ReturnVisits")
					.append(",")
					.append("BibleStudies")
					.append(",")
					.append("BibleStudiesNames")
					.append(",")
					.append("Notes")
					.append(") ")

					.append("Select ").append("_id").append(",")
					.append("idGroup, ")
					.append("0,")
					.append("Day, ")
					.append("Month, ")
					.append("Year, ")
					.append("NumHoras, ")
					.append("NumMinutos, ")
					.append("IFNULL(IsRounding, 0), ")
					.append("miles, ")
					.append("Placements, ")
					.append("Video, ")
					.append("revisitas, ")

					.append("estudos, ")
					.append("estudosNomes, ")

					.append("observacoes ")
					.append(" FROM ").append("relatorios ")
					.toString());

			// Interested

			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("interested").append("(")
					.append("_id")
					.append(",")
					.append("idPublisher")
					.append(",")
					.append("FirstName")
					.append(",")
					.append("Student")
					.append(",")
					.append("Favorite")
					.append(",")
					.append("Disabled")
					.append(") ")

					.append("Select ").append("_id").append("+10,")
					.append("0,")
					.append("Nome, ")
					.append("1, ")
					.append("Case Activo When 0 Then 0 Else 1 END, ")
					.append("Case Activo When 1 Then 0 Else 1 END ")
					.append(" FROM ").append("estudantes ").toString());

			// The interested rows above were stored with the old student id plus 10, so the same
			// +10 is needed here to link each visit to its student; this insert must run after
			// that one.
			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("returnvisits").append("(")
					.append("idPublisher")
					.append(",")
					.append("idInterested")
					.append(",")
					.append("idService")
					.append(",")
					.append("Day")
					.append(",")
					.append("Month")
					.append(",")
					.append("Year")
					.append(",")
					.append("BibleStudy")
					.append(",")
					.append("ReturnVisit")
					.append(") ")

					.append("Select ").append("0,")
					.append("estudantes.").append("_id").append("+10,")
					.append("relatorios.").append("_id").append(",")
					.append("Day, ")
					.append("Month, ")
					.append("Year, ")
					.append("1, ")
					.append("1  ")
					.append(" FROM ").append("relatorios ")

					.append("   INNER JOIN ").append("estudantes ")
					.append(" On relatorios.estudosIds like '% ' || estudantes.").append("_id").append("|| ' %'")
					.append(" Or relatorios.estudosIds like '%,' || estudantes.").append("_id").append("|| ',%'")
					.append(" Or relatorios.estudosIds like '%,' || estudantes.").append("_id")
					.append(" Or relatorios.estudosIds like estudantes.").append("_id").append("|| ',%'")
					.append(" Or relatorios.estudosIds = '' || estudantes.").append("_id").toString());

			// Goals

			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("goals").append("(")
					.append("idPublisher")
					.append(",")
					.append("Year")
					.append(",")
					.append("Month")
					.append(",")
					.append("Hours")
					.append(",")
					.append("Pioneer")
					.append(",")
					.append("Sunday")
					.append(",")
					.append("Monday")
					.append(",")
					.append("Tuesday")
					.append(",")
					.append("Wednesday")
					.append(",")
					.append("Thursday")
					.append(",")
					.append("Friday")
					.append(",")
					.append("Saturday")
					.append(",")
					.append("SundayHours")
					.append(",")
					.append("MondayHours")
					.append(",")
					.append("TuesdayHours")
					.append(",")
					.append("WednesdayHours")
					.append(",")
					.append("ThursdayHours")
					.append(",")
					.append("FridayHours")
					.append(",")
					.append("SaturdayHours")
					.append(",")
					.append("Notes")
					.append(") ")

					.append("Select ")
					.append(" 0,")
					.append("Case When NumMonth=-1 Then NumYear-1 Else NumYear End,")
					.append("NumMonth,")
					.append("NumHoras,")
					.append("Tipo,")
					.append("Sunday")
					.append(",")
					.append("Monday")
					.append(",")
					.append("Tuesday")
					.append(",")
					.append("Wednesday")
					.append(",")
					.append("Thursday")
					.append(",")
					.append("Friday")
					.append(",")
					.append("Saturday")
					.append(",")
					.append("SundayHours")
					.append(",")
					.append("MondayHours")
					.append(",")
					.append("TuesdayHours")
					.append(",")
					.append("WednesdayHours")
					.append(",")
					.append("ThursdayHours")
					.append(",")
					.append("FridayHours")
					.append(",")
					.append("SaturdayHours")
					.append(",")
					.append("observacoes")
					.append(" FROM ").append("Objectivos ")
					.toString());

			// The old tables are dropped only after every copy above has succeeded; any failing
			// insert jumps to the catch and leaves them in place.
			db.execSQL("drop table relatorios ");
			db.execSQL("drop table estudantes ");
			db.execSQL("drop table Objectivos ");
			db.execSQL("drop table configuracoes ");
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the caller carries on either way.
			ErrorReporter.logException(ex);
		}
	}

	private void createTables(SQLiteDatabase db) {
		// Tables are created in order inside one try; if any statement throws, every later table
		// and default row is skipped.
		try {
			db.execSQL("create table publishers("
					+ "_id integer primary key autoincrement, FirstName text not null collate nocase,"
					+ "LastName text null collate nocase,"
					+ "Disabled integer null,"
					+ "IdContact text null,"
					+ "thumbnailUri text null,"
					+ "Notes text null) ");

			// Only service_groups is guarded by an existence check; the other create statements
			// throw if their table already exists.
			if (!tableExists(db, "service_groups")) {
				db.execSQL("create table service_groups (_id integer primary key autoincrement, Name text null collate nocase,"
						+ "Option integer not null,"
						+ "Disabled integer not null)");
			}

			db.execSQL("create table service(_id integer primary key autoincrement, "
					+ "IsNew int null,"
					+ "idPublisher integer not null, "
					+ "idGroup integer not null, "
					+ "Day int not null,"
					+ "Month int not null,"
					+ "Year int not null,"
					+ "Hours integer not null, "
					+ "Minutes integer not null, "
					+ "IsRounding integer null, "
					+ "Miles integer null, "
					+ "Magazines integer null, "
					+ "Brochures integer null, "
					+ "Books integer null, "
					+ "ReturnVisits integer null, "
					+ "ReturnVisitsNames text null, "
					+ "BibleStudies integer null, "
					+ "BibleStudiesNames text null, "
					+ "Placements integer null, "
					+ "Video integer null, "
					+ "Notes text not null, "
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, "
					+ "FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

			db.execSQL("create table interested_groups (_id integer primary key autoincrement, Name text not null collate nocase,"
					+ "Disabled integer null)");

			db.execSQL("create table interested(_id integer primary key autoincrement, "
					+ "idPublisher integer not null, "
					+ "FirstName text null collate nocase,"
					+ "LastName text null collate nocase,"

					+ "Street text null collate nocase,"
					+ "City text null collate nocase,"
					+ "dbl_NE_Latitude real null, "
					+ "dbl_NE_Longitude real null, "

					+ "dbl_SW_Latitude real null, "
					+ "dbl_SW_Longitude real null, "

					+ "idGroup integer null, "
					+ "Student integer not null,"
					+ "Favorite integer null,"
					+ "Disabled integer null,"
					+ "IdContact text null,"
					+ "thumbnailUri text null,"

					+ "PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, "

					+ "LastReturnVisit integer null,"
					+ "Notes text null, "
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, "
					+ "FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );");

			db.execSQL("create table returnvisits(_id integer primary key autoincrement, "
					+ "idPublisher integer not null, "
					+ "idInterested integer not null, "
					+ "idService integer null, "
					+ "IsNew int null,"
					+ "Day int not null,"
					+ "Month int not null,"
					+ "Year int not null,"
					+ "Hour text null,"
					+ "Description text null collate nocase,"
					+ "BibleStudy integer not null,"
					+ "ReturnVisit integer not null,"

					+ "DayNext int null,"
					+ "MonthNext int null,"
					+ "YearNext int null,"
					+ "HourNext text null,"
					+ "DescriptionNext text null collate nocase,"
					+ "Remind int null,"
					+ "TurnedOffNotif int null,"
					+ "Notes text null,"

					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, "
					+ "FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");

			db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, "
					+ "Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,"
					+ "SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,"
					+ "Notes text null,"
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

			db.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, "
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

			// Publisher 0 is inserted with an explicit id because the default interested rows and
			// the migrated rows all use idPublisher 0.
			db.execSQL("INSERT INTO publishers (_id,FirstName,Disabled) VALUES (0, ?, 0)", new Object[] { context.getString(R.string.default_publisher_myself) });
			ReportHelper.PublisherArgs publisherArgs = new ReportHelper.PublisherArgs(0L, context.getString(R.string.default_publisher_myself), true);
			addPublisherShortcut(publisherArgs);
			addReturnVisitShortcut(publisherArgs);

			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
					new Object[] { context.getString(R.string.default_interested8) });
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
					new Object[] { context.getString(R.string.default_interested9) });
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
					new Object[] { context.getString(R.string.default_interested7) });
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 0, 0)",
					new Object[] { context.getString(R.string.default_interested10) });

			// Each group gets _id and Option equal to 0, 1 and 2 respectively; service.idGroup
			// refers to these ids.
			insertServiceGroup(db, 0);
			insertServiceGroup(db, 1);
			insertServiceGroup(db, 2);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}

	/**
	 * currentReport must be set before this is called.
	 */
	private String[] defaultArgs(int whereId, int month) {
		return buildArgs(whereId, month, currentReport.getId());
	}

	/**
	 * The arguments are publisher id, whereId, month, in that order; the placeholders in the query
	 * must follow the same order.
	 */
	private String[] buildArgs(int whereId, int month, long publisherId) {
		return new String[] {
				CommonUtils.longToString(publisherId),
				String.valueOf(whereId),
				String.valueOf(month)
		};
	}

	/**
	 * where is concatenated straight after the source table name, so it must be empty or start
	 * with a space; args bind its placeholders. Failures are logged and not rethrown.
	 */
	private void copyTableFromTmp(SQLiteDatabase db, String table, String fields, String where, Object[] args) {
		try {
			db.execSQL("INSERT INTO " + table + " (" + fields + ")  SELECT " + fields + " FROM TMP_" + table + where, args);
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	private ColumnList goalsColumnsQuery() {
		ColumnList list = new ColumnList("goals");

		list.addColumn("Year");
		list.addColumn("Month");
		list.addColumn("Hours");
		list.addColumn("Pioneer");

		list.addColumn("Sunday");
		list.addColumn("Monday");
		list.addColumn("Tuesday");
		list.addColumn("Wednesday");
		list.addColumn("Thursday");
		list.addColumn("Friday");
		list.addColumn("Saturday");

		list.addColumn("SundayHours");
		list.addColumn("MondayHours");
		list.addColumn("TuesdayHours");
		list.addColumn("WednesdayHours");
		list.addColumn("ThursdayHours");
		list.addColumn("FridayHours");
		list.addColumn("SaturdayHours");

		list.addColumn("Notes");

		return list;
	}

	/**
	 * Copies only rows whose publisher still exists in publishers, so the foreign key is not
	 * broken.
	 */
	private void copyTableFromTmpForPublishers(SQLiteDatabase db, String table, String fields) {
		try {
			db.execSQL("INSERT INTO " + table + " (" + fields + ")  SELECT " + fields + " FROM TMP_" + table + " WHERE idPublisher IN (Select _id From publishers)");
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	private ColumnList interestedColumnsQuery() {
		ColumnList list = new ColumnList("interested");

		list.addColumn("_id");
		list.addColumnEntry(null, getInterestedQuery(), "FullName");
		list.addColumn("FirstName");
		list.addColumn("LastName");

		list.addColumn("PhoneMobile");
		list.addColumn("PhoneHome");
		list.addColumn("PhoneWork");
		list.addColumn("Email");
		list.addAddressColumns();

		list.addColumn("idGroup");
		list.addColumn("Student");
		list.addColumn("Favorite");
		list.addColumn("Disabled");
		list.addColumn("IdContact");
		list.addColumn("thumbnailUri");
		list.addColumn("LastReturnVisit");
		list.addColumn("Notes");

		return list;
	}

	private void insertServiceGroup(SQLiteDatabase db, int info) {
		try {
			// A duplicate _id makes the insert fail; the error is logged, not thrown.
			db.execSQL("INSERT INTO service_groups (_id,Option,Disabled) VALUES (" + info + ", " + info + ", 0)");
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	private ColumnList publishersColumns() {
		return buildPublishersQuery(context);
	}

	/**
	 * Inserts a row named by the string resource id only when no interested row has that
	 * FirstName; the column uses collate nocase, so names differing only in case count as present.
	 */
	protected void insertInterestedIfMissing(Context context, SQLiteDatabase db, int id, int student) {
		Cursor cursor = null;

		try {
			String _nome = context.getString(id);

			cursor =
					db.query("interested", new String[] { "_id" },

							"FirstName".concat("=?"), new String[] { _nome },

							"", "", "");

			if (cursor != null && cursor.getCount() == 0) {
				db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, " + student + ", 0)",
						new Object[] { _nome });
			}
		} finally {
			// The cursor is closed even when the query or the insert throws.
			if (cursor != null)
				cursor.close();
		}
	}

	public Cursor queryReturnVisitsHistory(long idInterested, String order) {
		String whereClause = getReturnVisitWhere();

		// The where clause appears in both halves of the union, so its arguments are needed twice.
		String[] _args = doubleArray(new String[] {
				CommonUtils.longToString(idInterested),
				CommonUtils.integerToString(-1)
		});

		StringBuilder query = new StringBuilder();
		query.append(" SELECT ");
		query.append(buildReturnVisitsQuery(false));
		query.append(", 0 AS Header");
		query.append(" FROM returnvisits");
		query.append(" WHERE ");
		query.append(whereClause);

		// DISTINCT leaves one header row per Year and Month pair, however many visits that month
		// has; the header rows carry Header = 1, the real rows 0.
		query.append(" UNION ALL SELECT DISTINCT ");
		query.append(buildEmptyRowValues("Year", "Month"));
		query.append(", 1  FROM returnvisits");
		query.append(" WHERE ");
		query.append(whereClause);

		// Newest months come first, and within a month Header DESC puts the header row (1) above
		// that month's visits (0), so each month's group is led by its header.
		query.append(" ORDER BY Year DESC,Month DESC,Header DESC,Day DESC,Hour DESC");

		return rawQuery(query.toString(), _args);
	}
}
