/*
 * Stores records in SQLite tables, one row per text id, with the record serialized into a "data"
 * text column that Buff converts to and from maps. Callers either pass a table name to Db's
 * methods or use a tbl object. A tbl creates its table when built, registers itself in tblMap and
 * forwards each call with its own name. Reads run raw queries whose cursors are closed by use,
 * while writes go through execute, which logs any exception and continues. Per-account settings
 * are kept as one map of maps in the ctrl table under the id prefix+"accounts", so every account
 * change reads and rewrites that whole row.
 */
package prcj.common

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * By default this opens the database "db" at version 4. Because onCreate and onUpgrade do nothing,
 * a version change neither creates nor alters tables, and tables appear only when createTable
 * runs.
 */
class Db(var context: Context,
         name: String = "db",
         version: Int = 4) : SQLiteOpenHelper(context, name, null, version) {

  /**
   * Caches tbl objects by table name. Each tbl constructor writes itself here, so building a
   * second tbl with the same name replaces the entry.
   */
  var tblMap = HashMap<String, tbl>()
  /**
   * This is built while Db itself is being constructed, so the database is opened and the ctrl
   * table created at that point. tblMap must be declared above this line, because the tbl
   * constructor writes into it.
   */
  var ctrl = tbl("ctrl")

  fun beginTxn() {
    writableDatabase.beginTransaction()
  }
  /**
   * Success is marked before the transaction ends, so everything run since beginTxn is committed.
   * Because execute catches errors, a statement that failed inside the pair does not stop the
   * others from committing.
   */
  fun commitTxn() {
    writableDatabase.setTransactionSuccessful()
    writableDatabase.endTransaction()
  }

  /**
   * The key is the current time in milliseconds passed through Buff.numToStr, so two calls in the
   * same millisecond return the same key.
   */
  fun createKey(): String {
    return Buff.numToStr(System.currentTimeMillis())
  }

  /**
   * For example, createTable("notes", arrayOf("tag")) runs "Create Table If Not Exists notes (id
   * text Not Null, data text Not Null, tag text, Constraint notes_pk Primary Key (id))". An
   * existing table is left unchanged, so new extra columns are not added to it.
   */
  fun createTable(tname: String, extraCols: Array<String>? = null) {
    var sqlStr = "Create Table If Not Exists $tname (" +
            "id text Not Null, "+
            "data text Not Null,"
    extraCols?.forEach {
      sqlStr += " $it text,"
    }
    sqlStr += " Constraint ${tname}_pk Primary Key (id)" +
            ")"
    execute(sqlStr)
  }

  fun dropTable(tname: String) {
    val sqlStr = "Drop Table If Exists $tname"
    Util.log("Drop table $tname")
    execute(sqlStr)
  }

  /**
   * Returns true when the query finds no row at all.
   */
  fun isEmpty(tname: String): Boolean {
    val db = writableDatabase
    val sqlStr = "Select id From $tname"
    val parms:Array<String> = arrayOf()
    db.rawQuery(sqlStr, parms).use {cursor ->
      return cursor.moveToFirst()==false
    }
  }

  fun exists(tname: String, id: String): Boolean {
    val db = writableDatabase
    val sqlStr = "Select id From $tname Where id = ?"
    val parms:Array<String> = arrayOf(id)
    db.rawQuery(sqlStr, parms).use {cursor ->
      return cursor.moveToFirst()
    }
  }

  /**
   * id is the primary key, so at most one row matches. null means no row has that id.
   */
  fun getAsStr(tname:String, id: String): String? {
    val db = writableDatabase
    val sqlStr = "Select data From $tname Where id = ?"
    val parms:Array<String> = arrayOf(id)
    db.rawQuery(sqlStr, parms) .use {cursor ->
      if (cursor.moveToFirst()) {
        return cursor.getString(0)
      } else {
        return null
      }
    }
  }

  fun get(tname: String, id: String): Any? {
    val str = getAsStr(tname, id)
    return if (str==null) null else Buff.parse(str)
  }

  fun getAsMap(tname: String, id: String): HashMap<String, Any>? {
    val str = getAsStr(tname, id)
    return if (str==null) null else Buff.parseAsMap(str)
  }

  fun getAllRows(tname: String) : ArrayList<HashMap<String, Any>> {
    return retrieveRows("Select * From $tname")
  }

  /**
   * Rows whose data is null or the string "~" are left out, so those ids are absent from the
   * result.
   */
  fun getAll(tname: String): HashMap<String, String> {
    val db = writableDatabase
    val sqlStr = "Select id, data From $tname"
    val parms:Array<String> = arrayOf()
    db.rawQuery(sqlStr, parms) .use {cursor ->
      val map = HashMap<String, String>()
      if (cursor.moveToFirst()) {
        while (true) {
          val id = cursor.getString(0)
          val data = cursor.getString(1)
          if (data!=null && data!="~") {
            map.set(id, data)
          }
          if (cursor.moveToNext()==false) break
        }
      }
      return map
    }
  }

  /**
   * Works like getAll, except each kept data string is parsed into a map by Buff.parseAsMap.
   */
  fun getAllAsMap(tname: String): HashMap<String, HashMap<String, Any>>  {
    val db = writableDatabase
    val sqlStr = "Select id, data From $tname"
    val parms:Array<String> = arrayOf()
    db.rawQuery(sqlStr, parms) .use {cursor ->
      val map = HashMap<String, HashMap<String, Any>>()
      if (cursor.moveToFirst()) {
        while (true) {
          val id = cursor.getString(0)
          val data = cursor.getString(1)
          if (data!=null && data!="~") {
            map.set(id, Buff.parseAsMap(data))
          }
          if (cursor.moveToNext()==false) break
        }
      }
      return map
    }
  }

  fun add(tname: String, id: String, data: HashMap<String, Any>) {
    add(tname, id, Buff.stringify(data))
  }

  /**
   * If the id is already present, the insert breaks the primary key; execute only logs this, and
   * the existing row is kept.
   */
  fun add(tname: String, id: String?, data: String) {
    if (id==null) {
      val sqlStr = "Insert Into $tname(data) Values (?)"
      execute(sqlStr, arrayOf(data))
    } else {
      val sqlStr = "Insert Into $tname(id, data) Values (?, ?)"
      execute(sqlStr, arrayOf(id, data))
    }
  }

  fun set(tname: String, id: String, data: HashMap<String, Any>) {
    set(tname, id, Buff.stringify(data))
  }

  /**
   * Only rows that already exist are changed. A missing id matches nothing and adds no row.
   */
  fun set(tname: String, id: String, data: String) {
    val sqlStr = "Update  $tname Set data = ? Where id = ?"
    execute(sqlStr, arrayOf(data,id))
  }

  fun put(tname: String, id: String, data: HashMap<String, *>) {
    put(tname, id, Buff.stringify(data))
  }

  /**
   * This is an upsert built from two statements, so it is atomic only inside beginTxn/commitTxn.
   */
  fun put(tname: String, id: String, data: String) {
    if (exists(tname, id)) {
      val sqlStr = "Update  $tname Set data = ? Where id = ?"
      execute(sqlStr, arrayOf(data, id))
    } else {
      val sqlStr = "Insert Into $tname(id, data) Values (?, ?)"
      execute(sqlStr, arrayOf(id, data))
    }
  }

  fun del(tname:String, id: String) {
    val sqlStr = "Delete From  $tname Where id = ?"
    execute(sqlStr, arrayOf(id))
  }

  fun delAll(tname:String) {
    val sqlStr = "Delete From  $tname"
    execute(sqlStr)
  }
  
  /**
   * Any error is logged and swallowed, so callers get no signal that a statement failed.
   */
  fun execute(sql: String, ars: Array<Any>?=null) {
    val args = ars ?: arrayOf()
    val db = writableDatabase
    try {
      db.execSQL(sql, args)
    } catch (t: Throwable) {
      Util.log(t)
    }
  }

  // A "data" column holding a map is expanded into the row's own fields
  fun retrieveRows(sql: String, parms: Array<String>? = null): ArrayList<HashMap<String, Any>> {
    // Example: a row with id "a" and data that parses to {name: "x"} becomes {id: "a", name: "x"}.
    // NULL columns get no key at all.
    val db = writableDatabase
    val parms_ = parms ?: arrayOf()
    db.rawQuery(sql, parms_) .use {cursor ->
      val nbrCols = cursor.columnCount
      val colNames = cursor.columnNames
      val rows = ArrayList<HashMap<String, Any>>()
      if (cursor.moveToFirst()) {
        while (true) {
          val row = HashMap<String, Any>()
          for (ix in 0 until nbrCols) {
            val fldName = colNames[ix]
            val fldType = cursor.getType(ix)
            when (fldType) {
              Cursor.FIELD_TYPE_STRING -> row.set(fldName, cursor.getString(ix))
              // A non-negative value that fits comes back as Int, any other as Long
              Cursor.FIELD_TYPE_INTEGER ->
                row.set(fldName, cursor.getLong(ix).let { if (it in 0..Int.MAX_VALUE) it.toInt() else it })
              Cursor.FIELD_TYPE_NULL -> {}
              else -> throw Error("Invalid type $fldType")
            }
            // The expansion runs when the loop reaches the data column. Map keys overwrite earlier
            // columns of the same name, and later columns overwrite those keys.
            if (fldName=="data" && row[fldName]!=null) {
              val data = row["data"] as String
              val obj = Buff.parse(data)
              if (obj is HashMap<*,*>) {
                obj.forEach {
                  val key = it.key as String
                  row[key] = it.value as Any
                }
                row.remove("data")
              } else {
                // Data that does not parse to a map stays under "data" as the parsed value rather
                // than the raw string.
                row["data"] = obj!!
              }
            }
          }
          rows.add(row)
          if (cursor.moveToNext()==false) break
        }
      }
      return rows
    }
  }

  /**
   * Returns positional arrays. NULL columns stay null, integers go through the same Int/Long rule
   * as retrieveRows, and any float or blob column throws Error.
   */
  fun retrieve(sql: String, parms: Array<String>? = null): ArrayList<Array<Any?>> {
    return retrieve(writableDatabase, sql, parms)
  }

  private fun retrieve(db: SQLiteDatabase, sql: String, parms: Array<String>? = null): ArrayList<Array<Any?>> {
    val parms_ = parms ?: arrayOf()
    db.rawQuery(sql, parms_) .use {cursor ->
      val nbrCols = cursor.getColumnCount()
      val list = ArrayList<Array<Any?>>()
      if (cursor.moveToFirst()) {
        while (true) {
          val row = arrayOfNulls<Any>(nbrCols)
          // The array is added before it is filled; the filling writes into the same object that
          // is already in the list.
          list.add(row)
          for (ix in 0 until nbrCols) {
            val fldType = cursor.getType(ix)
            when (fldType) {
              Cursor.FIELD_TYPE_STRING -> row[ix] = cursor.getString(ix)
              Cursor.FIELD_TYPE_INTEGER ->
                row[ix] = cursor.getLong(ix).let { if (it in 0..Int.MAX_VALUE) it.toInt() else it }
              Cursor.FIELD_TYPE_NULL -> {}
              else -> throw Error("Invalid type $fldType")
            }
          }
          if (cursor.moveToNext()==false) break
        }
      }
      return list
    }
  }

  /**
   * Left empty because tables are created on demand by createTable and nextSeq.
   */
  override fun onCreate(db: SQLiteDatabase) {
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  }

  /**
   * Closes the writable database and ignores any error from doing so.
   */
  override fun close() {
    try {
      getWritableDatabase().close()
    } catch (t: Throwable) {
    }
  }

  /**
   * A name not yet cached builds a new tbl without extra columns, which creates the table and adds
   * it to tblMap.
   */
  fun getTbl(tname: String): Db.tbl {
    return if (tblMap.containsKey(tname)) {
      tblMap[tname]!!
    } else {
      tbl(tname)
    }
  }

  fun getTbl(tname: String, email: String): Db.tbl {
    // The table name is tname, then "_", then the result of Util.emailTokey(email).
    return getTbl(tname + "_" + Util.emailTokey(email))
  }

  /**
   * A missing accounts row or a missing entry for this email yields a fresh empty map, which is
   * not stored.
   */
  fun getAcct(email: String, prefix: String): HashMap<String, Any> {
    val acctName = prefix+"accounts"
    val accounts = ctrl.getAsMap(acctName) ?: HashMap<String, Any>()
    return Util.getMap(accounts, email) ?: HashMap<String, Any>()
  }

  fun getAcctStrVal(email: String, key: String, prefix: String): String? {
    val rslt = getAcct(email, prefix)
    return Util.getStr(rslt, key)
  }

  fun getAcctLongVal(email: String, key: String, prefix: String): Long {
    val rslt = getAcct(email, prefix)
    return Util.getLong(rslt, key)
  }

  fun getAcctIntVal(email: String, key: String, prefix: String): Int {
    val rslt = getAcct(email, prefix)
    return Util.getInt(rslt, key)
  }

  /**
   * Read-modify-write of the whole accounts map: only this email's entry changes, and ctrl.put
   * inserts the row if it does not exist.
   */
  fun putAcct(email: String, account: HashMap<String, Any>, prefix: String) {
    val acctName = prefix+"accounts"
    var accounts = ctrl.getAsMap(acctName)
    if (accounts==null) {
      accounts = HashMap<String, Any>()
    }
    accounts[email] = account
    ctrl.put(acctName, accounts)
  }

  /**
   * If the account is absent, it is created holding only this key.
   */
  fun putAcctVal(email: String, key: String, vl: Any, prefix: String) {
    val account = getAcct(email, prefix)
    account[key] = vl
    putAcct(email, account, prefix)
  }

  // Inserts a new row to get the next id, then keeps only that row
  fun nextSeq(prefix: String): Long {
    execute("Create Table If Not Exists seq_gen$prefix (" +
        "id integer Not Null, " +
        "Constraint seq_gen${prefix}_pk Primary Key (id)" +
        ")")
    // An empty ContentValues with "id" as the null-column hack inserts a NULL id. SQLite then
    // assigns the largest existing id plus one, for example 8 when 7 is the only row.
    val rslt = writableDatabase.insert("seq_gen$prefix", "id", ContentValues())
    // Keeping the newest row means the next insert continues from it. If the table were emptied,
    // numbering would start again at 1.
    execute("Delete From seq_gen$prefix Where id !=  $rslt")
    return rslt
  }

  /**
   * Maps each table except android_metadata to its column names. The result is a HashMap, so the
   * query's name order is not kept.
   */
  fun getMetadata(): HashMap<String, ArrayList<String>> {
    return getMetadata(writableDatabase)
  }

  fun getMetadata(db: SQLiteDatabase): HashMap<String, ArrayList<String>> {
    val rslt = HashMap<String, ArrayList<String>>()

    for (row_ in retrieve(db,
        "Select name From sqlite_master Where type='table' And name Not In ('android_metadata') Order By name"
    )) {
      val tbl = row_[0] as String
      val flds = ArrayList<String>()
      rslt.set(tbl, flds)
      for (row in retrieve(db, "pragma table_info('$tbl')")) {
        flds.add(row[1] as String)
      }
    }
    return rslt
  }

  fun getColList(tableName: String): ArrayList<String>  {
    val rslt = ArrayList<String>()
    for(row in retrieve(writableDatabase, "pragma table_info('$tableName')")) {
      rslt.add(row[1] as String)
    }
    return rslt
  }

  companion object {
    /**
     * Unlike retrieve, this takes a cursor the caller opened. It closes that cursor on both return
     * paths and reads getCount rows by stepping with moveToNext.
     */
    fun readCursor(cursor: Cursor): ArrayList<Array<Any?>> {
      val rs = ArrayList<Array<Any?>>()
      if (cursor.moveToFirst()==false) {
        cursor.close()
        return rs
      }
      val nbrRows = cursor.getCount()
      val nbrCols = cursor.getColumnCount()
      for (rx in 0 until nbrRows) {
        val row = arrayOfNulls<Any>(nbrCols)
        rs.add(row)
        for (cx in 0 until nbrCols) {
          val fldType = cursor.getType(cx)
          when (fldType) {
            Cursor.FIELD_TYPE_STRING -> row[cx] = cursor.getString(cx)
            Cursor.FIELD_TYPE_INTEGER ->
              row[cx] = if (cursor.getInt(cx)>=0) cursor.getInt(cx) else cursor.getLong(cx)
            Cursor.FIELD_TYPE_NULL -> {}
            else -> throw Error("Invalid type $fldType")
          }
        }
        cursor.moveToNext()
      }
      cursor.close()
      return rs
    }
  }

  /**
   * Binds a table name to the outer Db, so each method forwards to the Db method of the same name
   * with tname.
   */
  inner class tbl {
    lateinit var tname: String
    private var extraCols = arrayOf<String>()

    constructor(tname: String) {
      // The table is created before tname is set and before the object is registered, so a
      // registered tbl always refers to an existing table.
      createTable(tname)
      this.tname = tname
      tblMap.set(tname, this)
    }

    constructor(tname: String, extraCols: Array<String>) {
      // Extra columns take effect only if the table does not exist yet.
      createTable(tname, extraCols)
      this.tname = tname
      this.extraCols = extraCols
      tblMap.set(tname, this)
    }

    fun exists(id: String): Boolean {
      return exists(tname, id)
    }

    fun get(id: String): Any? {
      return get(tname, id)
    }

    fun getAsMap(id: String): HashMap<String, Any>? {
      return getAsMap(tname, id)
    }

    fun isEmpty(): Boolean {
      return isEmpty(tname)
    }

    fun getAllAsMap(): HashMap<String, HashMap<String, Any>>  {
      return getAllAsMap(tname)
    }

    fun add(id: String, data: HashMap<String, Any>) {
      add(tname, id, data)
    }

    fun set(id: String, data: HashMap<String,Any>) {
      set(tname, id, data)
    }

    fun put(id: String, data: HashMap<String, *>) {
      put(tname, id, data)
    }

    fun del(id: String) {
      return del(tname, id)
    }

    fun delAll() {
      return delAll(tname)
    }
  }

}
