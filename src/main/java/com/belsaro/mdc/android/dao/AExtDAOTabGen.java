/*
 * Reads rows of the tabgen table as TabGen records, building each SELECT as text in a StringBuffer
 * and binding the values as statement parameters. Queries that take a record type left-join the
 * segment table on that type, and for LIST or DETAIL a second time under the alias s2 with the
 * other type; the search overloads that take two positive ids also join a local sort-order table.
 * getRecordFromResultSet maps each row back and attaches whichever segments the query selected.
 * getFieldName turns a field number into a column name for filters and sorting, and
 * normalizePartialVal turns user text into a LIKE pattern.
 */
package com.belsaro.mdc.android.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.modelinterface.ModelInterface;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.Vector;

// extension of the predefined class DAOTabGen
public class AExtDAOTabGen extends DAOTabGen {
	
	/**
	 * Package-private, so only classes in this package can create it; the database is handed on to
	 * DAOTabGen unchanged.
	 */
	AExtDAOTabGen(AppDb db) {
		super(db);
	}
	
	/**
	 * Turns a field number into a column name, ignoring its sign: 3 gives "val03", -12 gives
	 * "val12", 0 gives "reckey". Math.abs(Integer.MIN_VALUE) stays negative, so that value also
	 * falls through to "reckey". No upper bound is checked, so 25 gives "val25".
	 */
	private String getFieldName(int nField){
		String strItem = "";
		int _nField = Math.abs(nField);
		if (_nField > 0) {
			strItem = "val";
			if (_nField < 10)
				strItem += "0" + _nField;
			else
				strItem += _nField;
		} else {
			strItem = "reckey";
		}				
		return strItem;
	}
	
	// Normalize the value for the search
	private String normalizePartialVal(String partialVal) {
		// Trims the input, adds a trailing % unless one is there, then a leading % when the result
		// is longer than one character. "abc" becomes "%abc%" and "ab%" becomes "%ab%". Empty
		// input becomes "%", which the length test leaves as it is, so it matches any non-null
		// value.
		String str_ret = StringUtils.trim(partialVal);
		
		// add a % to the end if this not exists (LIKE statement)
		if (!str_ret.endsWith("%"))
			str_ret += "%";
			
		// add a % to the beginning if the length of the string si more then 1 (LIKE statement)
		if (str_ret.length() > 1)
			str_ret = "%" + str_ret;

		return str_ret;
	}

	/**
	 * Called for each row of a query. The base columns are always read. Segment columns are read
	 * only if the query selected them; otherwise the lookup throws, a debug line is logged and
	 * that segment setter is never called.
	 */
	@Override
	protected ModelInterface getRecordFromResultSet(DAOResultset resultSet) throws Exception {
		
		// The arguments follow the TabGen constructor's order: tabname, reckey, then val01 to
		// val20. A column missing here throws out of the method, unlike the segment blocks below.
		TabGen record = new TabGen(resultSet.getString("tabname"), resultSet.getString("reckey"),
								resultSet.getString("val01"),resultSet.getString("val02"),resultSet.getString("val03"),resultSet.getString("val04"),
								resultSet.getString("val05"),resultSet.getString("val06"),resultSet.getString("val07"),resultSet.getString("val08"),
								resultSet.getString("val09"),resultSet.getString("val10"),resultSet.getString("val11"),resultSet.getString("val12"),
								resultSet.getString("val13"),resultSet.getString("val14"),resultSet.getString("val15"),resultSet.getString("val16"),
								resultSet.getString("val17"),resultSet.getString("val18"),resultSet.getString("val19"),resultSet.getString("val20"));
		
		// Now we fill the first segemnts
		try {
			record.setTabGenFirstSegment(new TabGenSegment(resultSet.getString("s1_reckey"), resultSet.getString("s1_rectype"), 
															resultSet.getString("s1_tabname"), resultSet.getInt("s1_isupdated"), 
															resultSet.getString("s1_val01"), resultSet.getString("s1_val02"), resultSet.getString("s1_val03"),
															resultSet.getString("s1_val04"), resultSet.getString("s1_val05"), resultSet.getString("s1_val06"),
															resultSet.getString("s1_val07"), resultSet.getString("s1_val08"), resultSet.getString("s1_val09"),
															resultSet.getString("s1_val10")));
		} catch (Exception e) {
			// Any exception while reading the s1_ columns ends up here, a missing column as well
			// as a failed conversion, and the record is returned without a first segment.
			Logger.d("TabGenFirstSegment not found.");
		}

		// Now we fill the second segments
		try {
			// The s2_s1_ names match the columns selected through getColumns("s2", "s2_"). Only
			// the LIST and DETAIL queries select them, so for every other record type this block
			// always falls into the catch.
			record.setTabGenSecondSegment(new TabGenSegment(resultSet.getString("s2_s1_reckey"), resultSet.getString("s2_s1_rectype"), 
															resultSet.getString("s2_s1_tabname"), resultSet.getInt("s2_s1_isupdated"), 
															resultSet.getString("s2_s1_val01"), resultSet.getString("s2_s1_val02"), resultSet.getString("s2_s1_val03"),
															resultSet.getString("s2_s1_val04"), resultSet.getString("s2_s1_val05"), resultSet.getString("s2_s1_val06"),
															resultSet.getString("s2_s1_val07"), resultSet.getString("s2_s1_val08"), resultSet.getString("s2_s1_val09"),
															resultSet.getString("s2_s1_val10")));
		} catch (Exception e) {
			Logger.d("TabGenSecondSegment not found.");
		}
		
		return record;

	}

	/**
	 * Fetches one record by tabname and reckey. For LIST or DETAIL the requested type fills the
	 * first segment and the other type fills the second: LIST binds LIST to the first join and
	 * DETAIL to the s2 join. For any other type only the first segment is joined. The result is
	 * whatever executeOneQuerySQL returns, cast to TabGen.
	 */
	public TabGen getRecord(String strTabName, String strReckey, TabGenSegment.RecType nEnumType) throws Exception {
		
		TabGen record = null;
			
		// This flag controls three places that must agree: the extra s2 columns, the extra s2 join
		// and the extra bound record type. If one changes without the others, the placeholders no
		// longer line up.
		boolean bIsListOrDetail = (nEnumType == TabGenSegment.RecType.LIST || nEnumType == TabGenSegment.RecType.DETAIL);
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("SELECT ");
		strBuffer.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		strBuffer.append(",");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		
		// we consider the record type
		if (bIsListOrDetail) {
			strBuffer.append(",");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		
		strBuffer.append(" FROM  ");
		strBuffer.append(AppDb.TABLE_TABGEN.getName());
		strBuffer.append(" LEFT OUTER JOIN ");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		// The ON clause names the tables tabgen and tabgens1 literally, while FROM and JOIN use
		// getName(), so the two must match. The outer join keeps tabgen rows that have no segment
		// of the given type.
		strBuffer.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		
		if (bIsListOrDetail) {
			strBuffer.append(" LEFT OUTER JOIN ");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			strBuffer.append(" AS s2 ");
			strBuffer.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		
		// tabname and reckey without a table prefix refer to tabgen, because the columns of the
		// segment table, under both names, all start with s1_.
		strBuffer.append(" WHERE tabname = ? AND reckey = ?");
		
		// Values are bound in the order their ? appear in the text: the first-join record type,
		// the s2 record type when present, then tabname and reckey. That gives 4 parameters for
		// LIST or DETAIL and 3 otherwise.
		int nParam = 1;
		DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
		
		if (bIsListOrDetail) {
			if (nEnumType == TabGenSegment.RecType.LIST) {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
			} else {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
			}
		} else {
			stmt.setString(nParam++, TabGenSegment.getRecTypeString(nEnumType));
		}

		stmt.setString(nParam++, strTabName);
		stmt.setString(nParam++, strReckey);
	
		record = (TabGen) executeOneQuerySQL(stmt);
		
		return record;
		
	}	


	
	/**
	 * Finds the rows of one table whose chosen field matches the normalized pattern. search("T",
	 * 2, "ab") runs "WHERE tabname = ? AND val02 LIKE ?" with "%ab%". There is no join and no
	 * order, so each record's segment reads fail, are logged and leave the segments unset.
	 */
	public Vector<TabGen> search(String strTabName, int nField, String partialVal) throws Exception {
		
		String strField = getFieldName(nField);
		
		StringBuffer strBuffer = new StringBuffer();
		
		strBuffer.append("SELECT ");
		strBuffer.append(AppDb.TABLE_TABGEN.getColumns());
		strBuffer.append(" FROM  ");
		strBuffer.append(AppDb.TABLE_TABGEN.getName());
		// The column name is put into the text, not bound. It comes only from getFieldName, so it
		// is always reckey or valNN.
		strBuffer.append(" WHERE tabname = ? AND " + strField + " LIKE ?");
		
		String strPartialVal = normalizePartialVal(partialVal);
		
		DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
		stmt.setString(1, strTabName);
		stmt.setString(2, strPartialVal);
		return executeQuerySQL(stmt);
		
	}
	
	/**
	 * The fullest search: a reckey prefix, a LIKE on one field, sorting, an optional LIMIT and
	 * record-type segments. When both ids are positive it also joins the local sort-order table
	 * and sorts by ls_sortorder first.
	 */
	public Vector<TabGen> search(String strTabName, String strReckey, int nField, String strValue, int nSort, SearchOrderType nOrderType, int nLimit, TabGenSegment.RecType nEnumType, int nOutId, int nPrinId) throws Exception {

		String strField = getFieldName(nField);
		String strOrderField = getFieldName(nSort);
		
		// Check if we have to consider a order out
		boolean bConsiderOrder = nOutId > 0 && nPrinId > 0;  
		boolean bIsListOrDetail = (nEnumType == TabGenSegment.RecType.LIST || nEnumType == TabGenSegment.RecType.DETAIL);
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("SELECT ");
		strBuffer.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		strBuffer.append(",");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		
		if (bConsiderOrder) {
			strBuffer.append(",");
			strBuffer.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName(), ""));
		}
		
		// we consider the record type
		if (bIsListOrDetail) {
			strBuffer.append(",");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		
		
		strBuffer.append(" FROM  ");
		strBuffer.append(AppDb.TABLE_TABGEN.getName());
		strBuffer.append(" LEFT OUTER JOIN ");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		strBuffer.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		
		
		if (bConsiderOrder) {
			strBuffer.append(" LEFT OUTER JOIN ");
			strBuffer.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName());
			// The two ids go into the text directly. They are ints, so only digits and a sign
			// appear. This join adds no ?, so the parameter numbering below does not change.
			strBuffer.append(" ON (tabgen.tabname=ls_tabname AND tabgen.reckey=ls_reckey AND ls_idq=" + nOutId +  " AND ls_idd=" + nPrinId + ")");
		}		
		
		
		if (bIsListOrDetail) {
			strBuffer.append(" LEFT OUTER JOIN ");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			strBuffer.append(" AS s2 ");
			strBuffer.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		
		// The reckey value is bound as strReckey + "%", a prefix match: "A1" matches "A1", "A10"
		// and so on. A null strReckey becomes "null%" through string concatenation.
		strBuffer.append(" WHERE tabname = ? AND reckey LIKE ? AND " + strField + " LIKE ? ");
		
		// add order by
		if (bConsiderOrder) {
			// DESC or ASC applies only to strOrderField; ls_sortorder is always sorted ascending.
			// Any nOrderType other than DESC, null included, gives ASC.
			strBuffer.append(" ORDER BY ls_sortorder, " + strOrderField + (nOrderType == SearchOrderType.DESC ? " DESC" : " ASC"));
		} else {
			strBuffer.append(" ORDER BY " + strOrderField + (nOrderType == SearchOrderType.DESC ? " DESC" : " ASC"));
		}
		
		// add limit
		if (nLimit > 0) 
			strBuffer.append(" LIMIT " + nLimit);
		
		// Normalizzo il valore per la ricerca
		String strPartialVal = normalizePartialVal(strValue);
		
		// The bind order is the record type or types, then tabname, then the reckey prefix, then
		// the field pattern. The LIMIT is already in the text, and a zero or negative nLimit
		// leaves it out.
		int nParam = 1;
		DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
		
		if (bIsListOrDetail) {
			if (nEnumType == TabGenSegment.RecType.LIST) {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
			} else {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
			}
		} else {
			stmt.setString(nParam++, TabGenSegment.getRecTypeString(nEnumType));
		}

		stmt.setString(nParam++, strTabName);
		stmt.setString(nParam++, strReckey + "%");
		stmt.setString(nParam++, strPartialVal);
		// Logs the prepared statement at debug level before it runs.
		Logger.d("Statement 1: " + stmt);
		return executeQuerySQL(stmt);

	}	

	
	/**
	 * The same as the overload above but without the reckey filter. With sort 0, order ASC and no
	 * ids, the query ends "ORDER BY reckey ASC", and the rest follows the same join and binding
	 * rules.
	 */
	public Vector<TabGen> search(String strTabName, int nField, String strValue, int nSort, SearchOrderType nOrderType, int nLimit, TabGenSegment.RecType nEnumType, int nOutId, int nPrinId) throws Exception {
		
		String strField = getFieldName(nField);
		String strOrderField = getFieldName(nSort);
		
		// Verifico se deve essere considerato anche l'ordinamento
		boolean bConsiderOrder = nOutId > 0 && nPrinId > 0;  
		boolean bIsListOrDetail = (nEnumType == TabGenSegment.RecType.LIST || nEnumType == TabGenSegment.RecType.DETAIL);
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("SELECT ");
		strBuffer.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		strBuffer.append(",");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		
		if (bConsiderOrder) {
			strBuffer.append(",");
			strBuffer.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName(), ""));
		}
		
		// we consider the record type
		if (bIsListOrDetail) {
			strBuffer.append(",");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		
		
		strBuffer.append(" FROM  ");
		strBuffer.append(AppDb.TABLE_TABGEN.getName());
		strBuffer.append(" LEFT OUTER JOIN ");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		strBuffer.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		
		
		if (bConsiderOrder) {
			strBuffer.append(" LEFT OUTER JOIN ");
			strBuffer.append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName());
			strBuffer.append(" ON (tabgen.tabname=ls_tabname AND tabgen.reckey=ls_reckey AND ls_idq=" + nOutId +  " AND ls_idd=" + nPrinId + ")");
		}		
		
		
		if (bIsListOrDetail) {
			strBuffer.append(" LEFT OUTER JOIN ");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			strBuffer.append(" AS s2 ");
			strBuffer.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		
		strBuffer.append(" WHERE tabname = ? AND " + strField + " LIKE ? ");
		
		// add order by
		if (bConsiderOrder) {
			strBuffer.append(" ORDER BY ls_sortorder, " + strOrderField + (nOrderType == SearchOrderType.DESC ? " DESC" : " ASC"));
		} else {
			strBuffer.append(" ORDER BY " + strOrderField + (nOrderType == SearchOrderType.DESC ? " DESC" : " ASC"));
		}
		
		// add limit
		if (nLimit > 0) 
			strBuffer.append(" LIMIT " + nLimit);
		
		// Normalizzo il valore per la ricerca
		String strPartialVal = normalizePartialVal(strValue);
		
		// The bind order is the record type or types, then tabname, then the field pattern.
		int nParam = 1;
		DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
		
		if (bIsListOrDetail) {
			if (nEnumType == TabGenSegment.RecType.LIST) {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
			} else {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
			}
		} else {
			stmt.setString(nParam++, TabGenSegment.getRecTypeString(nEnumType));
		}

		stmt.setString(nParam++, strTabName);
		stmt.setString(nParam++, strPartialVal);
		return executeQuerySQL(stmt);

	}	
	
	/**
	 * strFilter is trimmed and put into the WHERE clause as raw SQL inside parentheses, so it must
	 * be a valid condition over the selected columns. When it is empty, only tabname filters.
	 * There is no local sort-order join here.
	 */
	public Vector<TabGen> search(String strTabName, String strFilter, int nSort, SearchOrderType nOrderType, int nLimit, TabGenSegment.RecType nEnumType) throws Exception {
		
		String strOrderField = getFieldName(nSort);
		String strHaving = StringUtils.trim(strFilter);
		
		boolean bIsListOrDetail = (nEnumType == TabGenSegment.RecType.LIST || nEnumType == TabGenSegment.RecType.DETAIL);
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("SELECT ");
		strBuffer.append(AppDb.TABLE_TABGEN.getColumns(AppDb.TABLE_TABGEN.getName(), ""));
		strBuffer.append(",");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName(), ""));
		
		
		// we consider the record type
		if (bIsListOrDetail) {
			strBuffer.append(",");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns("s2", "s2_"));
		}
		
		
		strBuffer.append(" FROM  ");
		strBuffer.append(AppDb.TABLE_TABGEN.getName());
		strBuffer.append(" LEFT OUTER JOIN ");
		strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
		strBuffer.append(" ON (tabgen.tabname=tabgens1.s1_tabname AND tabgen.reckey=tabgens1.s1_reckey AND tabgens1.s1_rectype=?)");
		
		
		if (bIsListOrDetail) {
			strBuffer.append(" LEFT OUTER JOIN ");
			strBuffer.append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName());
			strBuffer.append(" AS s2 ");
			strBuffer.append(" ON (tabgen.tabname=s2.s1_tabname AND tabgen.reckey=s2.s1_reckey AND s2.s1_rectype=?)");
		}
		
		// This is a WHERE condition, not a HAVING clause, whatever the variable name says.
		strBuffer.append(" WHERE tabname = ? " + (!strHaving.isEmpty() ? " AND ( " + strHaving + " ) " : ""));
		
		// Add order by
		strBuffer.append(" ORDER BY " + strOrderField + (nOrderType == SearchOrderType.DESC ? " DESC" : " ASC"));
		
		// Add limit
		if (nLimit > 0) 
			strBuffer.append(" LIMIT " + nLimit);
		
		// After the one or two record types, tabname is the only bound value, because the filter
		// is already in the text.
		int nParam = 1;
		DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
		
		
		if (bIsListOrDetail) {
			if (nEnumType == TabGenSegment.RecType.LIST) {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
			} else {
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.DETAIL));
				stmt.setString(nParam++, TabGenSegment.getRecTypeString(TabGenSegment.RecType.LIST));
			}
		} else {
			stmt.setString(nParam++, TabGenSegment.getRecTypeString(nEnumType));
		}
		
		stmt.setString(nParam++, strTabName);
		return executeQuerySQL(stmt);
		
		
	}	
		

	/**
	 * Counts the rows of one table. Any exception is logged and 0 is returned, so 0 can mean
	 * either an empty table or a failure.
	 */
	public int getRecordCount(String strTabName) {
		
		int nRecordCount = 0;
		try { 
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("SELECT COUNT(*) AS nreccount");
			strBuffer.append(" FROM  ");
			strBuffer.append(AppDb.TABLE_TABGEN.getName());
			strBuffer.append(" WHERE ");
			strBuffer.append("tabname = ?");

			
			DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
			stmt.setString(1, strTabName);
			
			// COUNT(*) returns a single row, so the loop reads the count once.
			DAOResultset cur = executeRawQuery(stmt);
			while (cur.next())
				nRecordCount = cur.getInt("nreccount");
			
			cur.close();
			
		} 
		catch (Exception e) { Logger.e(e); }
		
		return nRecordCount;
		
	}
	

	
	
	/**
	 * Counts the rows of one table by exact reckey or, with bLike, by reckey prefix: "A1" becomes
	 * the pattern "A1%". Failures are logged and give 0, as in the overload above.
	 */
	public int getRecordCount(String strTabName, String reckey, boolean bLike) {
		
		int nRecordCount = 0;
		try { 
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("SELECT COUNT(*) AS nreccount");
			strBuffer.append(" FROM  ");
			strBuffer.append(AppDb.TABLE_TABGEN.getName());
			strBuffer.append(" WHERE ");
			strBuffer.append("tabname = ?");
			
			if (bLike) {
				strBuffer.append(" AND ");
				strBuffer.append("reckey LIKE ?");
			} else {
				strBuffer.append(" AND ");
				strBuffer.append("reckey = ?");
			}
			
			DAOStatement stmt = DAOStatement.prepareStatement(strBuffer.toString());
			stmt.setString(1, strTabName);
			stmt.setString(2, reckey + (bLike ? "%" : ""));
			
			DAOResultset cur = executeRawQuery(stmt);
			while (cur.next())
				nRecordCount = cur.getInt("nreccount");
			
			cur.close();
			
		} 
		catch (Exception e) { Logger.e(e); }
		
		return nRecordCount;
		
	}
	
	/**
	 * Returns the valNN value for 1 to 20. Any other number, including 0 and negatives, returns
	 * "", unlike getFieldName, which takes the absolute value and maps 0 to reckey. A null record
	 * throws NullPointerException for 1 to 20.
	 */
	public String getReferenceValue(int nEsitoField, TabGen record) {
		
		String strString = "";
		
		switch (nEsitoField) {
		case 1: strString = record.getVal01();break;
		case 2: strString = record.getVal02();break;
		case 3: strString = record.getVal03();break;
		case 4: strString = record.getVal04();break;
		case 5: strString = record.getVal05();break;
		case 6: strString = record.getVal06();break;
		case 7: strString = record.getVal07();break;
		case 8: strString = record.getVal08();break;
		case 9: strString = record.getVal09();break;
		case 10: strString = record.getVal10();break;
		case 11: strString = record.getVal11();break;
		case 12: strString = record.getVal12();break;
		case 13: strString = record.getVal13();break;
		case 14: strString = record.getVal14();break;
		case 15: strString = record.getVal15();break;
		case 16: strString = record.getVal16();break;
		case 17: strString = record.getVal17();break;
		case 18: strString = record.getVal18();break;
		case 19: strString = record.getVal19();break;
		case 20: strString = record.getVal20(); break;
		}
		
		return strString;
		
	}


} // class
