/*
 * Owns the app's single on-device database: a lazily built singleton opens it, an inner helper
 * creates or upgrades the schema, and static table descriptors give the DAO layer each table's
 * name and column list. The call path is getInstance, then the constructor, then _init, then open,
 * and open first runs clearBackup, then opens through DbOpenHelper and turns on write-ahead
 * logging. The database handle and the lazily made DAO factory are shared state, both released by
 * _close. encrypt closes the database without dropping the singleton, writes an encrypted copy and
 * reopens it. backup copies the live file, plus its -wal file, into a folder under the public
 * Downloads directory, and the next open empties that folder again.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.os.Environment;

import com.belsaro.android.lib.db.DAOTableDesc;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.android.lib.db.SQLiteOpenHelper;
import com.belsaro.mdc.android.dao.ADAOFactory;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Holds one open database handle and one DAO factory per instance; the static field me keeps the
 * single instance that callers reach through getInstance.
 */
public class AppDb {

	/**
	 * Non-static inner class, so each factory is bound to an AppDb instance; in this file
	 * getDAOFactory is where it gets created, and _close calls its closeAll before closing the
	 * database.
	 */
	public class DAOFactory extends ADAOFactory {

		DAOFactory() {
		}

	}

	/**
	 * Singleton holder: null until getInstance succeeds, and set back to null by close(), so the
	 * next getInstance builds a fresh AppDb and reopens the database.
	 */
	private static AppDb me = null;
	/**
	 * Must be set before open() runs, because DbOpenHelper reads string resources from it and
	 * encrypt resolves database paths through it.
	 */
	private Context mContext = null;

	/**
	 * Assigned by open() and closed by _close, but never set back to null, so a reference taken
	 * from getSqliteDb before a close points to a closed database.
	 */
	private SQLiteDatabase mSqLiteDb = null;
	/**
	 * Created on first getDAOFactory call; _close calls closeAll on it but keeps the reference, so
	 * after encrypt the same factory object is handed out again.
	 */
	private DAOFactory mDaoFactory = null;


	//////////////////////////////////////////////////////////////////////////
	// il contatore serve per differenziare le varie tabelle
	//////////////////////////////////////////////////////////////////////////

	private static int TABLE_DESC_ID = 0;
	/**
	 * Each descriptor takes the next value of the static counter, which is initialised to 0 above
	 * them, so ids follow declaration order: TABLE_ANSWERS gets 1, TABLE_ANSWERSEXT 2, up to
	 * TABLE_MAGICDATA at 30. Inserting or reordering a line shifts every id below it. The column
	 * list must match the matching CREATE statement in DbOpenHelper, and the last argument names
	 * that table's modified column.
	 */
	public static final DAOTableDesc TABLE_ANSWERS 					= new DAOTableDesc( ++TABLE_DESC_ID,"answers"						," dttime,val,idd,idgr,idq,modified"					,"modified" );
	public static final DAOTableDesc TABLE_ANSWERSEXT 				= new DAOTableDesc( ++TABLE_DESC_ID,"answersext"					," keyval,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,idd,idgr,idq,progressivo,modified"				,"modified" );
	public static final DAOTableDesc TABLE_ANSWERSGROUPS 			= new DAOTableDesc( ++TABLE_DESC_ID,"answersgroups"					," dttimeend,dttimestart,idgr,idq,location,custom1,custom2,custom3,custom4,custom5,modified"			,"modified" );
	public static final DAOTableDesc TABLE_ANSWERSITEMS			 	= new DAOTableDesc( ++TABLE_DESC_ID,"answersitems"					," descrizione,varreturn,idi,idri,itemorder,modified"			,"modified" );
	public static final DAOTableDesc TABLE_CONFIGTABLE 				= new DAOTableDesc( ++TABLE_DESC_ID,"configtable"					," paramname,paramvalue,modified"				,"modified" );
	public static final DAOTableDesc TABLE_GPSTRACKER 				= new DAOTableDesc( ++TABLE_DESC_ID,"gpstracker"					," millis,altitude,direction,distance,latitude,longitude,speed,modified"				,"modified" );
	public static final DAOTableDesc TABLE_QUESTIONNAIRES 			= new DAOTableDesc( ++TABLE_DESC_ID,"questionnaires"				," descrizione,lang,enable,idq,modified"			,"modified" );
	public static final DAOTableDesc TABLE_QUESTIONNAIRESEXT 		= new DAOTableDesc( ++TABLE_DESC_ID,"questionnairesext"				," flag4,flag5,img,flag1,flag2,flag3,idq,modified"		,"modified" );
	public static final DAOTableDesc TABLE_QUESTIONNAIRESGROUPS 	= new DAOTableDesc( ++TABLE_DESC_ID,"questionnairesgroups"			,"descrizione,flag4,flag5,idqlist,img,flag1,flag2,flag3,idqg,modified"	,"modified" );
	public static final DAOTableDesc TABLE_QUESTIONNAIRESDRAFTS 	= new DAOTableDesc( ++TABLE_DESC_ID,"questionnairesdrafts"			,"custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,datetime,descrizione,iddr,idq,modified"	,"modified"  );
	public static final DAOTableDesc TABLE_QUESTIONS 				= new DAOTableDesc( ++TABLE_DESC_ID,"questions"						," azione,azioneelse,azioneelsep1,azioneelsep2,azionep1,azionep2,condizione,condizionep1,condizionep2,condizioneval,descrizione,valdef,idd,idq,idri,qorder,required,tipo,modified"				,"modified" );
	public static final DAOTableDesc TABLE_QUESTIONSEXT 			= new DAOTableDesc( ++TABLE_DESC_ID,"questionsext"					,"data01,data02,data03,data04,data05,idd,idq,type,modified"			,"modified" );
	public static final DAOTableDesc TABLE_QUESTIONSACTIONS 		= new DAOTableDesc( ++TABLE_DESC_ID,"questionsactions"				,"action,actionp1,actionp2,custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,descrizione,img,ida,idd,idq,modified"			,"modified" );
	public static final DAOTableDesc TABLE_TABGEN 					= new DAOTableDesc( ++TABLE_DESC_ID,"tabgen"						," reckey,tabname,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,val11,val12,val13,val14,val15,val16,val17,val18,val19,val20,modified"					,"modified" );
	/**
	 * This table prefixes every column with s1_, so its descriptor names s1_modified as the
	 * modified column instead of modified; the list must stay in step with TABGENS1_CREATE.
	 */
	public static final DAOTableDesc TABLE_TABGEN_FIRST_SEGMENT		= new DAOTableDesc( ++TABLE_DESC_ID,"tabgens1"						," s1_reckey,s1_rectype,s1_tabname,s1_isupdated,s1_val01,s1_val02,s1_val03,s1_val04,s1_val05,s1_val06,s1_val07,s1_val08,s1_val09,s1_val10,s1_modified"				,"s1_modified" );
	public static final DAOTableDesc TABLE_TABGENACQ				= new DAOTableDesc( ++TABLE_DESC_ID,"tabgenacq"						,"custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,descrizione,acqorder,idacq,idgracq,readonly,tipo,modified"				,"modified" );
	public static final DAOTableDesc TABLE_TABGENDEF 				= new DAOTableDesc( ++TABLE_DESC_ID,"tabgendef"						," descval01,descval02,descval03,descval04,descval05,descval06,descval07,descval08,descval09,descval10,descval11,descval12,descval13,descval14,descval15,descval16,descval17,descval18,descval19,descval20,flag4,flag5,tabdesc,tabname,flag1,flag2,flag3,idxvalkey,modified"				,"modified" );
	public static final DAOTableDesc TABLE_TABGENEXT 				= new DAOTableDesc( ++TABLE_DESC_ID,"tabgenext"						," defvalue,flag4,flag5,reckey,tabname,flag1,flag2,flag3,idd,modified"				,"modified" );
	public static final DAOTableDesc TABLE_TABGEN_LOCAL_SORTORDER 	= new DAOTableDesc( ++TABLE_DESC_ID,"tabgen_local_sortorder"		,"ls_reckey,ls_tabname,ls_idd,ls_idq,ls_sortorder,modified"	,"modified" );
	public static final DAOTableDesc TABLE_FILETOSEND 				= new DAOTableDesc( ++TABLE_DESC_ID,"filetosend"					,"filepath,filetype,idd,idgr,idq,progressivo,modified"				,"modified" );
	public static final DAOTableDesc TABLE_UID 						= new DAOTableDesc( ++TABLE_DESC_ID,"uid"							," uidname,uid,modified"					,"modified" );
	public static final DAOTableDesc TABLE_TRANSLATIONS 			= new DAOTableDesc( ++TABLE_DESC_ID,"translations"					,"custom1,custom2,custom3,custom4,custom5,lang,translation,id,idt,idk,tipo,modified"			,"modified" );
	public static final DAOTableDesc TABLE_SCRIPTS 					= new DAOTableDesc( ++TABLE_DESC_ID,"scripts"						,"custom1,custom2,custom3,custom4,custom5,script,idd,idq,idref,type,modified" 				,"modified");
	public static final DAOTableDesc TABLE_PARAMTABLE 				= new DAOTableDesc( ++TABLE_DESC_ID,"paramtable"					,"custom1,custom2,custom3,custom4,custom5,paramcategory,paramname,paramvalue,custom6,custom7,custom8,custom10,custom9,modified" 				,"modified");
	public static final DAOTableDesc TABLE_CALENDAREVENTS			= new DAOTableDesc( ++TABLE_DESC_ID,"calendarevents"				,"color,custom1,custom2,custom3,custom4,custom5,description,endmillis,eventkey,idi,reckey,sourcereckey,sourcetabname,startmillis,tabname,title,deleted,flag1,flag2,flag3,idd,idq,idri,progressivo,modified"			,"modified");
	public static final DAOTableDesc TABLE_NOTIFICATIONHISTORY		= new DAOTableDesc( ++TABLE_DESC_ID,"notificationhistory"			,"custom1,custom2,custom3,custom4,custom5,dttime,message,modified"		,"modified");
	public static final DAOTableDesc TABLE_ANSWERSEXTRA				= new DAOTableDesc( ++TABLE_DESC_ID,"answersextra"					,"keyval,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,idd,idgr,idq,progressivo,modified"			,"modified");
	public static final DAOTableDesc TABLE_ACTIONLOG				= new DAOTableDesc( ++TABLE_DESC_ID,"actionlog"						,"action,millis,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,modified"				,"modified");
	public static final DAOTableDesc TABLE_DCPERSISTENCE			= new DAOTableDesc( ++TABLE_DESC_ID,"dcpersistence"					,"data,pkey,ptype,modified"			,"modified");
	/**
	 * The column list includes idprogr, which in MAGICDATA_CREATE is an INTEGER PRIMARY KEY and
	 * therefore the table's rowid.
	 */
	public static final DAOTableDesc TABLE_MAGICDATA				= new DAOTableDesc( ++TABLE_DESC_ID,"magicdata"						,"data,memo,idprogr,idd,idgr,idq,modified"				,"modified");

	/**
	 * Passed to the open helper; raising it makes onUpgrade run with the stored version as
	 * oldVersion, so any schema change needs a matching new oldVersion block there and an updated
	 * CREATE for fresh installs.
	 */
	private static final int DATABASE_VERSION = 26;

	private static final String PLAIN_DATABASE_PREFIX_NAME = "mdcdb";
	/**
	 * Composes to "cmdcdb" for the encrypted file and "bkp_mdcdb" for backup copies, so all three
	 * names share the "mdcdb" stem and the "db" suffix.
	 */
	private static final String ENCRYPT_DATABASE_PREFIX_NAME = "c" + PLAIN_DATABASE_PREFIX_NAME;
	private static final String BACKUP_DATABASE_PREFIX_NAME = "bkp_" + PLAIN_DATABASE_PREFIX_NAME;
	private static final String DATABASE_SUFFIX_NAME = "db";

	/**
	 * Yields "mdcdb.db" and, on the next line, "cmdcdb.db"; getDatabaseName picks between them and
	 * encrypt uses both as the source and target files.
	 */
	private static final String PLAIN_DATABASE_NAME = PLAIN_DATABASE_PREFIX_NAME + "." + DATABASE_SUFFIX_NAME;
	private static final String ENCRYPT_DATABASE_NAME = ENCRYPT_DATABASE_PREFIX_NAME + "." + DATABASE_SUFFIX_NAME;

	private static final boolean BACKUP_DB = false;


	/**
	 * Non-static so its constructor can read the enclosing AppDb's database name, encryption flag
	 * and context. Table-name constants here repeat the names in the DAOTableDesc fields above,
	 * and both must change together.
	 */
	private class DbOpenHelper extends SQLiteOpenHelper {

		private static final String UUID_TABLENAME = "uid";

		private static final String QUESTIONNAIRES_TABLENAME			= "questionnaires";
		private static final String QUESTIONNAIRESEXT_TABLENAME			= "questionnairesext";
		private static final String QUESTIONNAIRESGROUPS_TABLENAME		= "questionnairesgroups";
		private static final String QUESTIONNAIRESDRAFTS_TABLENAME		= "questionnairesdrafts";
		private static final String QUESTIONS_TABLENAME					= "questions";
		private static final String QUESTIONSEXT_TABLENAME				= "questionsext";
		private static final String QUESTIONSACTIONS_TABLENAME			= "questionsactions";
		private static final String ANSWERS_TABLENAME					= "answers";
		private static final String ANSWERSEXT_TABLENAME				= "answersext";
		private static final String ANSWERSGROUPS_TABLENAME				= "answersgroups";
		private static final String ANSWERSITEMS_TABLENAME				= "answersitems";
		private static final String TABGEN_TABLENAME					= "tabgen";
		private static final String TABGENDEF_TABLENAME					= "tabgendef";
		private static final String TABGENEXT_TABLENAME					= "tabgenext";
		private static final String TABGENS1_TABLENAME					= "tabgens1";
		private static final String CONFIG_TABLENAME					= "configtable";
		
		private static final String GPSTRACKER_TABLENAME				= "gpstracker";
		
		private static final String TABGENACQ_TABLENAME					= "tabgenacq";
		private static final String TABGEN_LOCAL_SORTORDER_TABLENAME	= "tabgen_local_sortorder";
		private static final String FILETOSEND_TABLENAME				= "filetosend";
		private static final String TRANSLATIONS_TABLENAME				= "translations";
		private static final String SCRIPTS_TABLENAME				    = "scripts";
		private static final String PARAMTABLE_TABLENAME				= "paramtable";

		private static final String CALENDAREVENTS_TABLENAME			= "calendarevents";
		
		private static final String NOTIFICATIONHISTORY_TABLENAME		= "notificationhistory";
		
		private static final String ANSWERSEXTRA_TABLENAME				= "answersextra";
		
		private static final String ACTIONLOG_TABLENAME					= "actionlog";
		
		private static final String DCPERSISTENCE_TABLENAME				= "dcpersistence";
		private static final String MAGICDATA_TABLENAME					= "magicdata";

		/**
		 * Every CREATE uses IF NOT EXISTS, so onUpgrade can run the same statement on a database
		 * that already has the table without failing. In SQLite the INT(11) and VARCHAR(n) lengths
		 * only set type affinity; string lengths are not enforced.
		 */
		private static final String UUID_CREATE = "CREATE TABLE IF NOT EXISTS " + UUID_TABLENAME + "("
				+ "uidname VARCHAR(30),"
				+ "uid INT(11),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(uidname))";

		private static final String QUESTIONNAIRES_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRES_TABLENAME + "("
				+ "idq INT(11),"
				+ "descrizione VARCHAR(250),"
				+ "lang VARCHAR(10),"
				+ "enable INT(11),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(idq))";

		private static final String QUESTIONNAIRESEXT_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRESEXT_TABLENAME + "("
				+ "idq INT(11),"
				+ "img TEXT,"
				+ "flag1 INT(11),"
				+ "flag2 INT(11),"
				+ "flag3 INT(11),"
				+ "flag4 VARCHAR(250),"
				+ "flag5 VARCHAR(250),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(idq))";
		
		/**
		 * Unlike the older tables, its key column is declared NOT NULL and modified defaults to 0,
		 * so an insert that omits modified stores 0.
		 */
		private static final String QUESTIONNAIRESGROUPS_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRESGROUPS_TABLENAME + "("
				+ "idqg INT NOT NULL,"
				+ "descrizione VARCHAR(250),"
				+ "img TEXT,"
				+ "idqlist VARCHAR(400),"
				+ "flag1 INT,"
				+ "flag2 INT,"
				+ "flag3 INT,"
				+ "flag4 VARCHAR(250),"
				+ "flag5 VARCHAR(250),"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(idqg))";
		/**
		 * Plain DROP TABLE without IF EXISTS throws when the table is absent; every DROP constant
		 * here is only run inside a try in onUpgrade.
		 */
		private static final String QUESTIONNAIRESGROUPS_DROP =
				"DROP TABLE " + QUESTIONNAIRESGROUPS_TABLENAME;
		
		/**
		 * Composite key (iddr,idq): the same draft id may repeat across questionnaires, but not
		 * within one.
		 */
		private static final String QUESTIONNAIRESDRAFTS_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRESDRAFTS_TABLENAME + "("
				+ "idq INT NOT NULL,"
				+ "iddr INT NOT NULL,"
				+ "datetime VARCHAR(14),"
				+ "descrizione VARCHAR(250),"
				+ "custom1 VARCHAR(50),"
				+ "custom2 VARCHAR(50),"
				+ "custom3 VARCHAR(50),"
				+ "custom4 VARCHAR(50),"
				+ "custom5 VARCHAR(50),"
				+ "custom6 VARCHAR(50),"
				+ "custom7 VARCHAR(50),"
				+ "custom8 VARCHAR(50),"
				+ "custom9 VARCHAR(50),"
				+ "custom10 VARCHAR(50),"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(iddr,idq))";

		/**
		 * Column names condizioneP1, azioneP1 and similar are mixed case here while the descriptor
		 * lists them in lower case; SQLite matches column names without regard to case.
		 */
		private static final String QUESTIONS_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONS_TABLENAME + "("
				+ "idq INT(11),"
				+ "idd INT(11),"
				+ "descrizione VARCHAR(250),"
				+ "tipo INT(11),"
				+ "idri INT(11),"
				+ "qorder INT(11),"
				+ "valdef VARCHAR(250),"
				+ "required INT(11),"
				+ "condizioneval VARCHAR(15),"
				+ "condizione VARCHAR(100),"
				+ "condizioneP1 VARCHAR(50),"
				+ "condizioneP2 VARCHAR(50),"
				+ "azione VARCHAR(10),"
				+ "azioneelse VARCHAR(10),"
				+ "azioneP1 VARCHAR(50),"
				+ "azioneP2 VARCHAR(50),"
				+ "azioneelseP1 VARCHAR(50),"
				+ "azioneelseP2 VARCHAR(50),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(idq,idd))";

		/**
		 * Key (idd,idq,type) allows several extension rows per question, one per type value.
		 */
		private static final String QUESTIONSEXT_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONSEXT_TABLENAME + "("
				+ "idq INT NOT NULL,"
				+ "idd INT NOT NULL,"
				+ "type INT NOT NULL,"
				+ "data01 TEXT,"
				+ "data02 TEXT,"
				+ "data03 TEXT,"
				+ "data04 TEXT,"
				+ "data05 TEXT,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(idd,idq,type))";
		
		private static final String QUESTIONSACTIONS_CREATE	= "CREATE TABLE IF NOT EXISTS " + QUESTIONSACTIONS_TABLENAME + "("
				+ "idq INT NOT NULL,"
				+ "idd INT NOT NULL,"
				+ "ida INT NOT NULL,"
				+ "action VARCHAR(50) NOT NULL,"
				+ "actionp1 VARCHAR(50),"
				+ "actionp2 VARCHAR(50),"
				+ "descrizione VARCHAR(50) NOT NULL,"
				+ "img TEXT,"
				+ "custom1 VARCHAR(50),"
				+ "custom2 VARCHAR(50),"
				+ "custom3 VARCHAR(50),"
				+ "custom4 VARCHAR(50),"
				+ "custom5 VARCHAR(50),"
				+ "custom6 VARCHAR(50),"
				+ "custom7 VARCHAR(50),"
				+ "custom8 VARCHAR(50),"
				+ "custom9 VARCHAR(50),"
				+ "custom10 VARCHAR(50),"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(ida,idd,idq))";

		/**
		 * One answer row per (questionnaire, answer group, question) triple; writing a second
		 * value for the same triple conflicts with the primary key.
		 */
		private static final String ANSWERS_CREATE		= "CREATE TABLE IF NOT EXISTS " + ANSWERS_TABLENAME + "("
				+ "idq INT(11),"
				+ "idgr INT(11),"
				+ "idd INT(11),"
				+ "val VARCHAR(450),"
				+ "dttime VARCHAR(14),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(idq,idgr,idd))";

		private static final String ANSWERSEXT_CREATE		= "CREATE TABLE IF NOT EXISTS " + ANSWERSEXT_TABLENAME + "("
				+ "idq INT(11),"
				+ "idd INT(11),"
				+ "idgr INT(11),"
				+ "progressivo INT(11),"
				+ "keyval VARCHAR(255),"
				+ "val01 VARCHAR(255),"
				+ "val02 VARCHAR(255),"
				+ "val03 VARCHAR(255),"
				+ "val04 VARCHAR(255),"
				+ "val05 VARCHAR(255),"
				+ "val06 VARCHAR(255),"
				+ "val07 VARCHAR(255),"
				+ "val08 VARCHAR(255),"
				+ "val09 VARCHAR(255),"
				+ "val10 VARCHAR(255),"
				+ "modified INT(11),"
				+ "PRIMARY KEY (idq,idd,idgr,progressivo))";

		private static final String ANSWERSGROUPS_CREATE	= "CREATE TABLE IF NOT EXISTS " + ANSWERSGROUPS_TABLENAME + "("
				+ "idq INT(11),"
				+ "idgr INT(11),"
				+ "dttimestart VARCHAR(14),"
				+ "dttimeend VARCHAR(14),"
				+ "location VARCHAR(250),"
				+ "custom1 VARCHAR(50),"
				+ "custom2 VARCHAR(50),"
				+ "custom3 VARCHAR(50),"
				+ "custom4 VARCHAR(50),"
				+ "custom5 VARCHAR(50),"
				+ "modified INT(11),"
				+ "PRIMARY KEY (idq,idgr))";

		/**
		 * These six ALTER statements bring answersgroups created before version 24 up to the
		 * columns that ANSWERSGROUPS_CREATE already declares for new databases.
		 */
		private static final String ANSWERSGROUPS_ADD_C_LOCATION	= "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN location VARCHAR(250)";
		private static final String ANSWERSGROUPS_ADD_C_CUSTOM1		= "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom1 VARCHAR(50)";
		private static final String ANSWERSGROUPS_ADD_C_CUSTOM2		= "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom2 VARCHAR(50)";
		private static final String ANSWERSGROUPS_ADD_C_CUSTOM3		= "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom3 VARCHAR(50)";
		private static final String ANSWERSGROUPS_ADD_C_CUSTOM4		= "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom4 VARCHAR(50)";
		private static final String ANSWERSGROUPS_ADD_C_CUSTOM5		= "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom5 VARCHAR(50)";

		private static final String ANSWERSITEMS_CREATE		= "CREATE TABLE IF NOT EXISTS " + ANSWERSITEMS_TABLENAME + "("
				+ "idri INT(11),"
				+ "idi INT(11),"
				+ "itemorder INT(11),"
				+ "varreturn VARCHAR(10),"
				+ "descrizione VARCHAR(255),"
				+ "modified INT(11),"
				+ "PRIMARY KEY (idri,idi))";

		/**
		 * Generic lookup table: tabname selects a logical table and reckey a record within it,
		 * with up to twenty string values per row.
		 */
		private static final String TABGEN_CREATE		= "CREATE TABLE IF NOT EXISTS " + TABGEN_TABLENAME + "("
				+ "tabname VARCHAR(20),"
				+ "reckey VARCHAR(100),"
				+ "val01 VARCHAR(100),"
				+ "val02 VARCHAR(100),"
				+ "val03 VARCHAR(100),"
				+ "val04 VARCHAR(100),"
				+ "val05 VARCHAR(100),"
				+ "val06 VARCHAR(100),"
				+ "val07 VARCHAR(100),"
				+ "val08 VARCHAR(100),"
				+ "val09 VARCHAR(100),"
				+ "val10 VARCHAR(100),"
				+ "val11 VARCHAR(100),"
				+ "val12 VARCHAR(100),"
				+ "val13 VARCHAR(100),"
				+ "val14 VARCHAR(100),"
				+ "val15 VARCHAR(100),"
				+ "val16 VARCHAR(100),"
				+ "val17 VARCHAR(100),"
				+ "val18 VARCHAR(100),"
				+ "val19 VARCHAR(100),"
				+ "val20 VARCHAR(100),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(tabname,reckey))";
		/**
		 * Created only after tabgen exists; the IF NOT EXISTS check is by index name, so renaming
		 * the index would add a second one on databases that already have this one.
		 */
		private static final String TABGEN_INDEX_01		= "CREATE INDEX IF NOT EXISTS tabgen_01 ON tabgen(tabname,val01)";

		/**
		 * The key includes s1_rectype, so one reckey can hold several rows within the same
		 * s1_tabname, one per record type.
		 */
		private static final String TABGENS1_CREATE		= "CREATE TABLE IF NOT EXISTS " + TABGENS1_TABLENAME + "("
				+ "s1_tabname VARCHAR(20),"
				+ "s1_reckey VARCHAR(100),"
				+ "s1_rectype VARCHAR(20),"
				+ "s1_isupdated INT(11),"
				+ "s1_val01 VARCHAR(255),"
				+ "s1_val02 VARCHAR(255),"
				+ "s1_val03 VARCHAR(255),"
				+ "s1_val04 VARCHAR(255),"
				+ "s1_val05 VARCHAR(155),"
				+ "s1_val06 VARCHAR(100),"
				+ "s1_val07 VARCHAR(100),"
				+ "s1_val08 VARCHAR(100),"
				+ "s1_val09 VARCHAR(100),"
				+ "s1_val10 VARCHAR(100),"
				+ "s1_modified INT(11),"
				+ "PRIMARY KEY\t(s1_tabname,s1_reckey,s1_rectype))";

		private static final String TABGENDEF_CREATE	= "CREATE TABLE IF NOT EXISTS " + TABGENDEF_TABLENAME + "("
				+ "tabname VARCHAR(20),"
				+ "tabdesc VARCHAR(30),"
				+ "idxvalkey INT(11),"
				+ "descval01 VARCHAR(30),"
				+ "descval02 VARCHAR(30),"
				+ "descval03 VARCHAR(30),"
				+ "descval04 VARCHAR(30),"
				+ "descval05 VARCHAR(30),"
				+ "descval06 VARCHAR(30),"
				+ "descval07 VARCHAR(30),"
				+ "descval08 VARCHAR(30),"
				+ "descval09 VARCHAR(30),"
				+ "descval10 VARCHAR(30),"
				+ "descval11 VARCHAR(30),"
				+ "descval12 VARCHAR(30),"
				+ "descval13 VARCHAR(30),"
				+ "descval14 VARCHAR(30),"
				+ "descval15 VARCHAR(30),"
				+ "descval16 VARCHAR(30),"
				+ "descval17 VARCHAR(30),"
				+ "descval18 VARCHAR(30),"
				+ "descval19 VARCHAR(30),"
				+ "descval20 VARCHAR(30),"
				+ "flag1 INT(11),"
				+ "flag2 INT(11),"
				+ "flag3 INT(11),"
				+ "flag4 VARCHAR(255),"
				+ "flag5 VARCHAR(255),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(tabname))";

		private static final String TABGENEXT_CREATE	= "CREATE TABLE IF NOT EXISTS " + TABGENEXT_TABLENAME + "("
				+ "tabname VARCHAR(20),"
				+ "reckey VARCHAR(100),"
				+ "defvalue VARCHAR(250),"
				+ "idd INT(11),"
				+ "flag1 INT(11),"
				+ "flag2 INT(11),"
				+ "flag3 INT(11),"
				+ "flag4 VARCHAR(250),"
				+ "flag5 VARCHAR(250),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(tabname,reckey,idd))";
		
		/**
		 * Both indexes on tabgenext must be created after TABGENEXT_CREATE, and in onUpgrade they
		 * are rerun in the version 5 block after that table was rebuilt in the version 3 block.
		 */
		private static final String TABGENEXT_INDEX_1	= "CREATE INDEX IF NOT EXISTS tabgendef_1 ON tabgenext(tabname,idd)";
		private static final String TABGENEXT_INDEX_2	= "CREATE INDEX IF NOT EXISTS tabgendef_2 ON tabgenext(tabname,reckey)";
		/**
		 * Used by the version 3 upgrade, which drops tabgenext and recreates it, so any rows it
		 * held are discarded.
		 */
		private static final String TABGENEXT_DROP 	= "DROP TABLE " + TABGENEXT_TABLENAME;

		/**
		 * Keyed on millis alone, stored as text, so two fixes with the same millis value cannot
		 * both be stored.
		 */
		private static final String GPSTRACKER_CREATE	= "CREATE TABLE IF NOT EXISTS " + GPSTRACKER_TABLENAME + "("
				+ "millis VARCHAR(20),"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "distance DOUBLE,"
				+ "altitude DOUBLE,"
				+ "speed DOUBLE,"
				+ "direction DOUBLE,"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(millis))";

		/**
		 * Key/value store keyed by paramname; the later paramtable adds a category to the key.
		 */
		private static final String CONFIG_CREATE		= "CREATE TABLE IF NOT EXISTS " + CONFIG_TABLENAME + "("
				+ "paramname VARCHAR(50),"
				+ "paramvalue VARCHAR(255),"
				+ "modified INT(11),"
				+ "PRIMARY KEY\t(paramname))";
		
		private static final String TABGENACQ_CREATE =
				"CREATE TABLE IF NOT EXISTS " + TABGENACQ_TABLENAME + "("
				+ "idgracq INT NOT NULL,"
				+ "idacq INT NOT NULL,"
				+ "acqorder INT,"
				+ "descrizione VARCHAR(255),"
				+ "tipo INT,"
				+ "custom1 VARCHAR(50),"
				+ "custom2 VARCHAR(50),"
				+ "custom3 VARCHAR(50),"
				+ "custom4 VARCHAR(50),"
				+ "custom5 VARCHAR(50),"
				+ "custom6 VARCHAR(50),"
				+ "custom7 VARCHAR(50),"
				+ "custom8 VARCHAR(50),"
				+ "custom9 VARCHAR(50),"
				+ "custom10 VARCHAR(50),"
				+ "readonly INT,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(idacq,idgracq))";

		private static final String TABGENACQ_DROP =
				"DROP TABLE " + TABGENACQ_TABLENAME;
		
		/**
		 * Every column except modified is NOT NULL, and the key covers question, table and record,
		 * so each record has at most one sort position per question.
		 */
		private static final String TABGEN_LOCAL_SORTORDER_CREATE =
			"CREATE TABLE IF NOT EXISTS " + TABGEN_LOCAL_SORTORDER_TABLENAME + "("
				+ "ls_tabname VARCHAR(20) NOT NULL,"
				+ "ls_reckey VARCHAR(100) NOT NULL,"
				+ "ls_idq INT NOT NULL,"
				+ "ls_idd INT NOT NULL,"
				+ "ls_sortorder INT NOT NULL,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(ls_idd,ls_idq,ls_reckey,ls_tabname))";

		private static final String FILETOSEND_CREATE =
				"CREATE TABLE IF NOT EXISTS " + FILETOSEND_TABLENAME + "("
				+ "idgr INT NOT NULL,"
				+ "idq INT NOT NULL,"
				+ "idd INT NOT NULL,"
				+ "progressivo INT NOT NULL,"
				+ "filepath VARCHAR(250),"
				+ "filetype INT,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(idd,idgr,idq,progressivo))";

		private static final String FILETOSEND_DROP =
				"DROP TABLE " + FILETOSEND_TABLENAME;

		/**
		 * idk joined the primary key at version 25; the upgrade for that version rebuilds the
		 * table rather than altering it, because a primary key cannot be added with ALTER TABLE.
		 */
		private static final String TRANSLATIONS_CREATE =
				"CREATE TABLE IF NOT EXISTS " + TRANSLATIONS_TABLENAME + "("
				+ "id INT NOT NULL,"
				+ "idt INT NOT NULL,"
				+ "idk VARCHAR(50) NOT NULL,"
				+ "tipo INT NOT NULL,"
				+ "lang VARCHAR(50) NOT NULL,"
				+ "translation VARCHAR(255),"
				+ "custom1 VARCHAR(255),"
				+ "custom2 VARCHAR(255),"
				+ "custom3 VARCHAR(255),"
				+ "custom4 VARCHAR(255),"
				+ "custom5 VARCHAR(255),"
				+ "modified INT(11),"
				+ "PRIMARY KEY(id,idt,idk,lang,tipo))";

		private static final String SCRIPTS_CREATE =
				"CREATE TABLE IF NOT EXISTS " + SCRIPTS_TABLENAME + "("
				+ "idq INT NOT NULL,"
				+ "idd INT NOT NULL,"
				+ "type INT NOT NULL,"
				+ "idref INT NOT NULL,"
				+ "script TEXT,"
				+ "custom1 VARCHAR(50),"
				+ "custom2 VARCHAR(50),"
				+ "custom3 VARCHAR(50),"
				+ "custom4 VARCHAR(50),"
				+ "custom5 VARCHAR(50),"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(idd,idq,idref,type))";

		private static final String SCRIPTS_DROP =
				"DROP TABLE " + SCRIPTS_TABLENAME;
		

		/**
		 * LONG has no recognised type keyword in SQLite, so custom6 to custom8 get NUMERIC
		 * affinity, while DOUBLE gives custom9 and custom10 REAL affinity.
		 */
		private static final String PARAMTABLE_CREATE =
				"CREATE TABLE IF NOT EXISTS " + PARAMTABLE_TABLENAME + "("
				+ "paramcategory VARCHAR(50) NOT NULL,"
				+ "paramname VARCHAR(250) NOT NULL,"
				+ "paramvalue VARCHAR(250),"
				+ "custom1 VARCHAR(250),"
				+ "custom2 VARCHAR(250),"
				+ "custom3 VARCHAR(250),"
				+ "custom4 VARCHAR(250),"
				+ "custom5 VARCHAR(250),"
				+ "custom6 LONG,"
				+ "custom7 LONG,"
				+ "custom8 LONG,"
				+ "custom9 DOUBLE,"
				+ "custom10 DOUBLE,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(paramcategory,paramname))";
		
		/**
		 * progressivo defaults to 0 but deleted is NOT NULL with no default, so every insert must
		 * supply deleted; eventkey alone is the primary key.
		 */
		private static final String CALENDAREVENTS_CREATE =
			"CREATE TABLE IF NOT EXISTS " + CALENDAREVENTS_TABLENAME + "("
				+ "eventkey VARCHAR(50) NOT NULL,"
				+ "progressivo INT NOT NULL DEFAULT 0,"
				+ "deleted INT NOT NULL,"
				+ "sourcetabname VARCHAR(50),"
				+ "sourcereckey VARCHAR(50),"
				+ "reckey VARCHAR(50),"
				+ "tabname VARCHAR(50),"
				+ "idri INT,"
				+ "idi VARCHAR(255),"
				+ "title VARCHAR(50),"
				+ "description TEXT,"
				+ "idd INT,"
				+ "idq INT,"
				+ "startmillis VARCHAR(50),"
				+ "endmillis VARCHAR(50),"
				+ "color VARCHAR(50),"
				+ "custom1 VARCHAR(50),"
				+ "custom2 VARCHAR(50),"
				+ "custom3 VARCHAR(50),"
				+ "custom4 VARCHAR(50),"
				+ "custom5 VARCHAR(50),"
				+ "flag1 INT,"
				+ "flag2 INT,"
				+ "flag3 INT,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(eventkey))";

		private static final String CALENDAREVENTS_DROP =
			"DROP TABLE " + CALENDAREVENTS_TABLENAME;
		
		
		/**
		 * Keyed by dttime only, so two notifications recorded with the same dttime value collide.
		 */
		private static final String NOTIFICATIONHISTORY_CREATE =
				"CREATE TABLE IF NOT EXISTS " + NOTIFICATIONHISTORY_TABLENAME + "("
					+ "dttime VARCHAR(14) NOT NULL,"
					+ "message VARCHAR(1000),"
					+ "custom1 VARCHAR(50),"
					+ "custom2 VARCHAR(50),"
					+ "custom3 VARCHAR(50),"
					+ "custom4 VARCHAR(50),"
					+ "custom5 VARCHAR(50),"
					+ "modified INT DEFAULT 0,"
					+ "PRIMARY KEY(dttime))";	

		
		private static final String ANSWERSEXTRA_CREATE		= "CREATE TABLE IF NOT EXISTS " + ANSWERSEXTRA_TABLENAME + "("
				+ "idq INT(11),"
				+ "idd INT(11),"
				+ "idgr INT(11),"
				+ "progressivo INT(11),"
				+ "keyval VARCHAR(255),"
				+ "val01 VARCHAR(255),"
				+ "val02 VARCHAR(255),"
				+ "val03 VARCHAR(255),"
				+ "val04 VARCHAR(255),"
				+ "val05 VARCHAR(255),"
				+ "val06 VARCHAR(255),"
				+ "val07 VARCHAR(255),"
				+ "val08 VARCHAR(255),"
				+ "val09 VARCHAR(255),"
				+ "val10 VARCHAR(255),"
				+ "modified INT(11),"
				+ "PRIMARY KEY (idq,idd,idgr,progressivo))";
		
		/**
		 * Key is (action,millis), so the same action logged twice with one millis value conflicts.
		 */
		private static final String ACTIONLOG_CREATE	= "CREATE TABLE IF NOT EXISTS " + ACTIONLOG_TABLENAME + "("
				+ "millis VARCHAR(20) NOT NULL,"
				+ "action VARCHAR(100) NOT NULL,"
				+ "val01 VARCHAR(100),"
				+ "val02 VARCHAR(100),"
				+ "val03 VARCHAR(100),"
				+ "val04 VARCHAR(100),"
				+ "val05 VARCHAR(100),"
				+ "val06 VARCHAR(100),"
				+ "val07 VARCHAR(100),"
				+ "val08 VARCHAR(100),"
				+ "val09 VARCHAR(100),"
				+ "val10 VARCHAR(100),"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(action,millis)"
				+ ")";
		
	
		/**
		 * Rows are addressed by the pair (pkey,ptype); data is free text with no length limit.
		 */
		private static final String DCPERSISTENCE_CREATE	= "CREATE TABLE IF NOT EXISTS " + DCPERSISTENCE_TABLENAME + "("
				+ "ptype VARCHAR(100) NOT NULL,"
				+ "pkey VARCHAR(250) NOT NULL,"
				+ "data TEXT,"
				+ "modified INT DEFAULT 0,"
				+ "PRIMARY KEY(pkey,ptype)"
				+ ")";
		
		
		/**
		 * idprogr is declared INTEGER PRIMARY KEY, which in SQLite makes it the rowid, so
		 * inserting without it, or with NULL, assigns the next integer automatically.
		 */
		private static final String MAGICDATA_CREATE	= "CREATE TABLE IF NOT EXISTS " + MAGICDATA_TABLENAME + "("
				+ "idprogr INTEGER PRIMARY KEY,"
				+ "idgr INT,"
				+ "idq INT,"
				+ "idd INT,"
				+ "memo VARCHAR(200),"
				+ "data TEXT,"
				+ "modified INT DEFAULT 0"
				+ ")";
		
		DbOpenHelper(Context context) {
			// The helper receives the name from getDatabaseName and, only when isEncryptedDb is
			// true, the db_secret resource as password; otherwise it gets an empty string. It
			// reads the enclosing mContext, so the AppDb constructor must set mContext first.
			super(context, AppDb.this.getDatabaseName(), AppDb.this.isEncryptedDb() ? AppDb.this.mContext.getString(R.string.db_secret) : "", DATABASE_VERSION);
		}

		/**
		 * Returns the writable handle from the helper; open() keeps it in mSqLiteDb and turns on
		 * write-ahead logging on it.
		 */
		public SQLiteDatabase openDataBase() {
			return this.getWritableDatabase();
		}

		/**
		 * Builds every table and index of the current schema in one pass; all SQL is logged first,
		 * then executed. A new table needs its CREATE here, a block in onUpgrade for existing
		 * installs, and a DAOTableDesc in AppDb.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			Logger.d("AppDb.onCreate");

			Logger.d(ANSWERS_CREATE);
			Logger.d(ANSWERSEXT_CREATE);
			Logger.d(ANSWERSGROUPS_CREATE);
			Logger.d(ANSWERSITEMS_CREATE);
			Logger.d(CONFIG_CREATE);
			Logger.d(GPSTRACKER_CREATE);
			Logger.d(QUESTIONNAIRES_CREATE);
			Logger.d(QUESTIONNAIRESEXT_CREATE);
			Logger.d(QUESTIONNAIRESGROUPS_CREATE);
			Logger.d(QUESTIONNAIRESDRAFTS_CREATE);
			Logger.d(QUESTIONS_CREATE);
			Logger.d(QUESTIONSEXT_CREATE);
			Logger.d(QUESTIONSACTIONS_CREATE);
			Logger.d(TABGEN_CREATE);
			Logger.d(TABGENS1_CREATE);
			Logger.d(TABGENDEF_CREATE);
			Logger.d(TABGENEXT_CREATE);
			Logger.d(TABGENACQ_CREATE);
			Logger.d(TABGEN_LOCAL_SORTORDER_CREATE);
			Logger.d(FILETOSEND_CREATE);
			Logger.d(UUID_CREATE);
			Logger.d(TRANSLATIONS_CREATE);
			Logger.d(SCRIPTS_CREATE);
			Logger.d(PARAMTABLE_CREATE);
			Logger.d(CALENDAREVENTS_CREATE);
			Logger.d(NOTIFICATIONHISTORY_CREATE);
			Logger.d(ANSWERSEXTRA_CREATE);
			Logger.d(ACTIONLOG_CREATE);
			Logger.d(DCPERSISTENCE_CREATE);
			Logger.d(MAGICDATA_CREATE);

			db.execSQL(ANSWERS_CREATE);
			db.execSQL(ANSWERSEXT_CREATE);
			db.execSQL(ANSWERSGROUPS_CREATE);
			db.execSQL(ANSWERSITEMS_CREATE);
			db.execSQL(CONFIG_CREATE);
			db.execSQL(GPSTRACKER_CREATE);
			db.execSQL(QUESTIONNAIRES_CREATE);
			db.execSQL(QUESTIONNAIRESEXT_CREATE);
			db.execSQL(QUESTIONNAIRESGROUPS_CREATE);
			db.execSQL(QUESTIONNAIRESDRAFTS_CREATE);
			db.execSQL(QUESTIONS_CREATE);
			db.execSQL(QUESTIONSEXT_CREATE);
			db.execSQL(QUESTIONSACTIONS_CREATE);
			db.execSQL(TABGEN_CREATE);
			// Index statements run right after the CREATE of the table they index, because
			// creating an index on a table that does not yet exist fails.
			db.execSQL(TABGEN_INDEX_01);
			db.execSQL(TABGENS1_CREATE);
			db.execSQL(TABGENDEF_CREATE);
			db.execSQL(TABGENEXT_CREATE);
			db.execSQL(TABGENEXT_INDEX_1);
			db.execSQL(TABGENEXT_INDEX_2);
			db.execSQL(TABGENACQ_CREATE);
			db.execSQL(TABGEN_LOCAL_SORTORDER_CREATE);
			db.execSQL(FILETOSEND_CREATE);
			db.execSQL(UUID_CREATE);
			db.execSQL(TRANSLATIONS_CREATE);
			db.execSQL(SCRIPTS_CREATE);
			db.execSQL(PARAMTABLE_CREATE);
			db.execSQL(CALENDAREVENTS_CREATE);
			db.execSQL(NOTIFICATIONHISTORY_CREATE);
			db.execSQL(ANSWERSEXTRA_CREATE);
			db.execSQL(ACTIONLOG_CREATE);
			db.execSQL(DCPERSISTENCE_CREATE);
			db.execSQL(MAGICDATA_CREATE);

			Logger.d( "AppDb.onCreate done.");

		} 

		/**
		 * Blocks are cumulative: the database goes through every block whose bound is above
		 * oldVersion. For example, oldVersion 22 runs the blocks for 23, 24, 25 and 26, in that
		 * order, adding actionlog, the answersgroups columns, the rebuilt translations and the two
		 * newest tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			/////////////////////////////////////////////////////////////////////////
			// Questo codice viene attivato in automatico quando e' riscontrato un upgrade
			// del db. Ogni blocco if (oldVersion < x) esegue le modifiche introdotte
			// dalla versione x del DB.
			////////////////////////////////////////////////////////////////////////////////////

			if (oldVersion < 2) {
				// Each statement has its own try, so a failure is logged and the remaining upgrade
				// steps still run.
				try {
					Logger.d("AppDb.onUpgrade " + TABGENS1_CREATE);
					db.execSQL(TABGENS1_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 3) {
				try {
					// Drop then recreate: rows in tabgenext are lost, and if the table did not
					// exist the failed DROP is logged and the CREATE still builds it.
					Logger.d("AppDb.onUpgrade " + TABGENEXT_DROP);
					db.execSQL(TABGENEXT_DROP);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + TABGENEXT_CREATE);
					db.execSQL(TABGENEXT_CREATE); 
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 5) {
				// Creating questionnairesgroups only adds the table if absent; tabgenacq, by
				// contrast, is dropped and recreated below, losing its rows.
				try {
					Logger.d("AppDb.onUpgrade " + QUESTIONNAIRESGROUPS_CREATE);
					db.execSQL(QUESTIONNAIRESGROUPS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + TABGENACQ_DROP);
					db.execSQL(TABGENACQ_DROP);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + TABGENACQ_CREATE);
					db.execSQL(TABGENACQ_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + TABGENEXT_INDEX_1);
					db.execSQL(TABGENEXT_INDEX_1);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + TABGENEXT_INDEX_2);
					db.execSQL(TABGENEXT_INDEX_2);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + TABGEN_INDEX_01);
					db.execSQL(TABGEN_INDEX_01);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 6) {
				try {
					Logger.d("AppDb.onUpgrade " + QUESTIONNAIRESDRAFTS_CREATE);
					db.execSQL(QUESTIONNAIRESDRAFTS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + QUESTIONSACTIONS_CREATE);
					db.execSQL(QUESTIONSACTIONS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 7) {
				try {
					Logger.d("AppDb.onUpgrade " + TRANSLATIONS_CREATE);
					db.execSQL(TRANSLATIONS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 8) {
				try {
					Logger.d("AppDb.onUpgrade " + SCRIPTS_CREATE);
					db.execSQL(SCRIPTS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 9) {
				try {
					Logger.d("AppDb.onUpgrade " + FILETOSEND_CREATE);
					db.execSQL(FILETOSEND_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 10) {
				try {
					Logger.d("AppDb.onUpgrade " + PARAMTABLE_CREATE);
					db.execSQL(PARAMTABLE_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 11) {
				try {
					Logger.d("AppDb.onUpgrade " + CALENDAREVENTS_CREATE);
					db.execSQL(CALENDAREVENTS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			// Blocks 13, 14 and 15 rebuild calendarevents, scripts and filetosend the same way,
			// dropping their existing rows before the CREATE.
			if (oldVersion < 13) {
				try {
					Logger.d("AppDb.onUpgrade " + CALENDAREVENTS_DROP);
					db.execSQL(CALENDAREVENTS_DROP);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + CALENDAREVENTS_CREATE);
					db.execSQL(CALENDAREVENTS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 14) {
				try {
					Logger.d("AppDb.onUpgrade " + SCRIPTS_DROP);
					db.execSQL(SCRIPTS_DROP);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + SCRIPTS_CREATE);
					db.execSQL(SCRIPTS_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 15) {
				try {
					Logger.d("AppDb.onUpgrade " + FILETOSEND_DROP);
					db.execSQL(FILETOSEND_DROP);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + FILETOSEND_CREATE);
					db.execSQL(FILETOSEND_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 16) {
				try {
					Logger.d("AppDb.onUpgrade " + NOTIFICATIONHISTORY_CREATE);
					db.execSQL(NOTIFICATIONHISTORY_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 20) {
				try {
					Logger.d("AppDb.onUpgrade " + ANSWERSEXTRA_CREATE);
					db.execSQL(ANSWERSEXTRA_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 21) {
				try {
					Logger.d("AppDb.onUpgrade " + QUESTIONSEXT_CREATE);
					db.execSQL(QUESTIONSEXT_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 22) {
				try {
					Logger.d("AppDb.onUpgrade " + TABGEN_LOCAL_SORTORDER_CREATE);
					db.execSQL(TABGEN_LOCAL_SORTORDER_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 23) {
				try {
					Logger.d("AppDb.onUpgrade " + ACTIONLOG_CREATE);
					db.execSQL(ACTIONLOG_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 24) {
				try {
					// ADD COLUMN throws if the column already exists, so each column is added in
					// its own try and one existing column does not block the others.
					Logger.d("AppDb.onUpgrade " + ANSWERSGROUPS_ADD_C_LOCATION);
					db.execSQL(ANSWERSGROUPS_ADD_C_LOCATION);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM1);
					db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM1);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM2);
					db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM2);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM3);
					db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM3);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM4);
					db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM4);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM5);
					db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM5);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			if (oldVersion < 25) {
				// All four steps share one try, so a failure stops the rest: if the INSERT fails,
				// translations has been recreated empty and translations_OLD is not dropped.
				try {
					Logger.d("AppDb.onUpgrade " + "ALTER TABLE translations RENAME TO translations_OLD");
					db.execSQL("ALTER TABLE translations RENAME TO translations_OLD");
					Logger.d("AppDb.onUpgrade " + TRANSLATIONS_CREATE);
					db.execSQL(TRANSLATIONS_CREATE);
					Logger.d("AppDb.onUpgrade " + "INSERT INTO translations (id, idt, idk, tipo, lang, translation, custom1, custom2, custom3, custom4, custom5, modified) SELECT id, idt, '', tipo, lang, translation, custom1, custom2, custom3, custom4, custom5, modified FROM translations_OLD");
					// Copies each old row into the new schema; idk, now part of the primary key,
					// receives the same literal for every copied row.
					db.execSQL("INSERT INTO translations (id, idt, idk, tipo, lang, translation, custom1, custom2, custom3, custom4, custom5, modified) SELECT id, idt, '', tipo, lang, translation, custom1, custom2, custom3, custom4, custom5, modified FROM translations_OLD");
					Logger.d("AppDb.onUpgrade " + "DROP TABLE translations_OLD");
					db.execSQL("DROP TABLE translations_OLD");
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			// Creates the two tables introduced with DATABASE_VERSION 26; both CREATEs use IF NOT
			// EXISTS.
			if (oldVersion < 26) {
				try {
					Logger.d("AppDb.onUpgrade " + DCPERSISTENCE_CREATE);
					db.execSQL(DCPERSISTENCE_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
				try {
					Logger.d("AppDb.onUpgrade " + MAGICDATA_CREATE);
					db.execSQL(MAGICDATA_CREATE);
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			// Logged after all blocks, whether or not some of their statements failed and were
			// only logged.
			Logger.d("AppDb.onUpgrade form version: " + oldVersion + " to: " + newVersion);

		}

		/**
		 * Left empty, so opening an existing database runs no extra statements.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
		}

	}

	/**
	 * Lazily creates the singleton from the application context; if construction throws, the error
	 * is logged, me stays null and null is returned, so the next call tries again.
	 */
	public static AppDb getInstance() {
		if (me == null) {
			try {
				// Inizializzo il db
				me = new AppDb(App.getInstance());
			} catch (Exception e) {
				Logger.d("AppDb.getInstance() failed.");
				Logger.e(e);
			}
		}
		return me;
	}

	/**
	 * Private so instances come from getInstance; the context is stored before _init because
	 * opening the database reads it.
	 */
	private AppDb(Context context) throws Exception {

		// Passo il contesto alla classe
		mContext = context;
		_init( true );

	}

	/**
	 * Only open() can fail here; the log text uses creazione, which the constructor always passes
	 * as true.
	 */
	private void _init( boolean creazione ) throws Exception {

		// Apro il db
		open();

		// Scrivo nel log l'evento
		Logger.d("AppDb._init " + ((creazione) ? "Created" : "Initialized") + " succesfuly.");

	}

	/**
	 * Every open, including the reopen in encrypt, first empties the backup folder, so backups
	 * made by backup() last only until the next open.
	 */
	private void open() throws Exception {
		
		clearBackup();
		mSqLiteDb = new DbOpenHelper(mContext).openDataBase();
		// Write-ahead logging keeps recent commits in a -wal file beside the database, which is
		// why backup() also copies that file.
		mSqLiteDb.enableWriteAheadLogging();
		Logger.d("AppDb.open");

	}

	/**
	 * Releases DAOs and the database and resets the singleton, so getInstance afterwards opens a
	 * new AppDb.
	 */
	public void close() {
		_close( true );
	}

	/**
	 * reset chooses whether the singleton is dropped: close() passes true, encrypt passes false to
	 * reuse this instance after reopening.
	 */
	private void _close( boolean reset) {
		if (mDaoFactory != null)
			mDaoFactory.closeAll();
		try {
			// An exception here, including a null handle when open never finished, is logged and
			// does not stop the singleton reset below.
			mSqLiteDb.close();
		} catch (Exception e) {
			Logger.d("AppDb.close db error message: " + e.getMessage());
		}
		if (reset)
			me = null;
		
		Logger.d("AppDb.close");
	}

	/**
	 * Because isEncryptedDb returns false, this currently yields "mdcdb.db"; DbOpenHelper and
	 * backup both take the file name from here.
	 */
	public String getDatabaseName() {
		String dbName = isEncryptedDb() ? ENCRYPT_DATABASE_NAME : PLAIN_DATABASE_NAME;
		Logger.d("AppDb.getDatabaseName " + dbName);
		return dbName;
	}
	
	/**
	 * Returns false in every case; the encrypted name and password branches elsewhere depend on
	 * this value.
	 */
	public boolean isEncryptedDb() {
		boolean result = false;
		Logger.d("AppDb.isEncryptedDb " + result);
		return result;
	}
	
	
	/**
	 * Closes without resetting the singleton, writes an encrypted copy of mdcdb.db to cmdcdb.db,
	 * then reopens. Any exception is logged and swallowed; if encryption throws, open() is skipped
	 * and mSqLiteDb stays closed.
	 */
	public void encrypt() {
		try {
			_close(false);
			File dbFile = mContext.getDatabasePath(PLAIN_DATABASE_NAME); 
			File encDbFile = mContext.getDatabasePath(ENCRYPT_DATABASE_NAME);
			SQLiteDatabase.encrypt(mContext, dbFile, encDbFile, mContext.getString(R.string.db_secret));
			// Reopens through DbOpenHelper, whose file name and password come from getDatabaseName
			// and isEncryptedDb, and runs clearBackup again.
			open();
			Logger.d( "AppDb.encrypt done");
		} catch (Exception e) {
			Logger.e(e);
		}
		
	}
	
	public SQLiteDatabase getSqliteDb() {
		return mSqLiteDb;
	}

	/**
	 * Lazily builds one factory per AppDb; repeated calls return the same object until the AppDb
	 * is replaced.
	 */
	public DAOFactory getDAOFactory(){
		if (mDaoFactory == null)
			mDaoFactory = new DAOFactory();
		return mDaoFactory;
	}

	/**
	 * 
	 * Cancella tutti i backup presenti in una cartella
	 * 
	 */
	public void clearBackup() {

			Logger.d( "AppDb.clearBackup");
			// The same Downloads/mdc/backup path is built in backup(); both must change together.
			File dirFolder = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/mdc/backup");
			if (dirFolder.exists()) {
				File[] listFile = dirFolder.listFiles();
				if (listFile != null) {
					for (int i = 0; i < listFile.length; i++) {
						// Deletes each entry listed directly in the folder and ignores the
						// results; a non-empty subdirectory is not removed by File.delete.
						listFile[i].delete();
					}
				}
				// Succeeds only if the loop emptied the folder; the result is not checked.
				dirFolder.delete();
			}

	}

	/**
	 * 
	 * Fa il backup del database in una cartella.
	 * @return boolean - true se il backup di e' andato a buon fine, altrimenti false.
	 * 
	 */
	public boolean backup() {

		Logger.d( "AppDb.backup");
		// Timestamp pattern for the file name, giving names shaped like
		// bkp_mdcdb_yyyyMMdd-HHmmss.db.
		SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd-HHmmss");
		// Builds the live file path under the app's databases directory from getDatabaseName, so
		// it follows the plain or encrypted name choice.
		File dbFile = new File(Environment.getDataDirectory()+"/data/"+App.getInstance().getPackageName()+"/databases/"+getDatabaseName());		// Ottengo il file se esiste (database in uso)
		File backupFile;
		// Create directories if they doesn't
		// exists
		File dirFolder = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/mdc/backup");
		// mkdirs also creates missing parent folders; its result is not checked, so a failure
		// shows up later as an exception during the copy.
		if (!dirFolder.exists()) {
			dirFolder.mkdirs();
		}
		// Create empty file and copy database backup

		if (dbFile.exists()) {
			// Generate the backup file name with the date and the time
			// stamp
			backupFile = new File(dirFolder, BACKUP_DATABASE_PREFIX_NAME + "_" + format.format(new Date()) + "." + DATABASE_SUFFIX_NAME);
			// Copy the database file
			try {
				// createNewFile does nothing if the file exists; copyFile then writes the database
				// contents over it.
				backupFile.createNewFile();
				FileUtils.copyFile( dbFile, backupFile);
				// In write-ahead-log mode recent commits live in the "-wal" file beside the database
				File walFile = new File(dbFile.getPath() + "-wal");
				// The -wal copy is only made when that file exists, and its name is the backup
				// name plus -wal, so the pair stays together.
				if (walFile.exists()) {
					FileUtils.copyFile( walFile, new File(backupFile.getPath() + "-wal"));
				}
				// True only after the database copy, and the WAL copy when present, both finished
				// without an exception.
				return true;
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		// Reached when the database file does not exist or a copy step threw; the exception has
		// already been logged.
		return false;
		
	}

}
