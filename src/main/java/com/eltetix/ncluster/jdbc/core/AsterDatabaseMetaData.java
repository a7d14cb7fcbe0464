/*
 * Gives JDBC metadata callers the data store's SQL vocabulary: a keyword list and lists of
 * numeric, string and time/date scalar function names, plus an empty system-function list. Each
 * overridden getter returns a static constant built when the class loads and never touches the
 * connection, so every instance and every call gives the same answer. All other metadata behavior
 * comes from the S3DatabaseMetaData superclass, to which the constructor passes the connection and
 * logger.
 */
package com.eltetix.ncluster.jdbc.core;

import com.brameto.jdbc.common.SConnection;
import com.brameto.jdbc.jdbc3.S3DatabaseMetaData;
import com.brameto.support.ILogger;

import java.sql.SQLException;

/**
 * Overrides only the vocabulary getters. Every other DatabaseMetaData method is inherited
 * unchanged, so changes to catalog, schema or column behavior belong in the superclass chain, not
 * here.
 */
public class AsterDatabaseMetaData extends S3DatabaseMetaData
{
    /**
     * One comma-separated string of lowercase words with no spaces, joined from compile-time
     * constants into a single constant. The last entry has no trailing comma, so splitting on
     * commas yields no empty final element. Keep this format when adding words: a stray space or a
     * doubled comma would become part of a word or an empty entry for any caller that splits the
     * list. The order is as written and is not strictly alphabetical, so new entries may go
     * anywhere.
     */
    private static final String keywords = "abort,"
            + "absolute,"
            + "access,"
            + "action,"
            + "add,"
            + "admin,"
            + "after,"
            + "aggregate,"
            + "all,"
            + "also,"
            + "alter,"
            + "analyse,"
            + "analyze,"
            + "and,"
            + "any,"
            + "array,"
            + "as,"
            + "asc,"
            + "assertion,"
            + "assignment,"
            + "asymmetric,"
            + "at,"
            + "authorization,"
            + "backward,"
            + "before,"
            + "between,"
            + "binary,"
            + "bit,"
            + "bool,"
            + "boolean,"
            + "both,"
            + "by,"
            + "cache,"
            + "called,"
            + "cascade,"
            + "case,"
            + "cast,"
            + "chain,"
            + "char,"
            + "character,"
            + "characteristics,"
            + "check,"
            + "checkpoint,"
            + "class,"
            + "close,"
            + "cluster,"
            + "coalesce,"
            + "collate,"
            + "column,"
            + "comment,"
            + "commit,"
            + "committed,"
            + "connection,"
            + "constraint,"
            + "constraints,"
            + "conversion,"
            + "convert,"
            + "converttz,"
            + "copy,"
            + "create,"
            + "createrole,"
            + "createuser,"
            + "cross,"
            + "csv,"
            + "currentdate,"
            + "currentrole,"
            + "currenttime,"
            + "currenttimestamp,"
            + "currentuser,"
            + "cursor,"
            + "cycle,"
            + "database,"
            + "date,"
            + "dateadd,"
            + "datesub,"
            + "datetrunc,"
            + "datetime,"
            + "day,"
            + "deallocate,"
            + "dec,"
            + "decimal,"
            + "declare,"
            + "default,"
            + "defaults,"
            + "deferrable,"
            + "deferred,"
            + "definer,"
            + "delete,"
            + "delimiter,"
            + "delimiters,"
            + "desc,"
            + "dimension,"
            + "disable,"
            + "distinct,"
            + "do,"
            + "domain,"
            + "double,"
            + "dow,"
            + "doy,"
            + "drop,"
            + "each,"
            + "else,"
            + "enable,"
            + "encoding,"
            + "encrypted,"
            + "end,"
            + "escape,"
            + "except,"
            + "excluding,"
            + "exclusive,"
            + "execute,"
            + "exists,"
            + "explain,"
            + "external,"
            + "extract,"
            + "fact,"
            + "false,"
            + "fetch,"
            + "first,"
            + "for,"
            + "force,"
            + "forward,"
            + "freeze,"
            + "from,"
            + "full,"
            + "function,"
            + "global,"
            + "grant,"
            + "granted,"
            + "greatest,"
            + "group,"
            + "handler,"
            + "having,"
            + "header,"
            + "hold,"
            + "hour,"
            + "ilike,"
            + "immediate,"
            + "immutable,"
            + "implicit,"
            + "in,"
            + "including,"
            + "increment,"
            + "index,"
            + "inherit,"
            + "inherits,"
            + "initially,"
            + "inner,"
            + "inout,"
            + "input,"
            + "insensitive,"
            + "insert,"
            + "instead,"
            + "integer,"
            + "intersect,"
            + "interval,"
            + "into,"
            + "invoker,"
            + "is,"
            + "isnull,"
            + "isolation,"
            + "join,"
            + "key,"
            + "lancompiler,"
            + "language,"
            + "large,"
            + "last,"
            + "leading,"
            + "least,"
            + "left,"
            + "level,"
            + "like,"
            + "limit,"
            + "listen,"
            + "load,"
            + "local,"
            + "localtime,"
            + "localtimestamp,"
            + "location,"
            + "lock,"
            + "login,"
            + "match,"
            + "maxvalue,"
            + "minute,"
            + "minvalue,"
            + "mode,"
            + "month,"
            + "move,"
            + "names,"
            + "national,"
            + "natural,"
            + "nchar,"
            + "new,"
            + "next,"
            + "no,"
            + "nocreatedb,"
            + "nocreaterole,"
            + "nocreateuser,"
            + "noinherit,"
            + "nologin,"
            + "none,"
            + "nosuperuser,"
            + "not,"
            + "nothing,"
            + "notify,"
            + "notnull,"
            + "nowait,"
            + "null,"
            + "nullif,"
            + "numeric,"
            + "object,"
            + "of,"
            + "off,"
            + "offset,"
            + "oids,"
            + "old,"
            + "on,"
            + "only,"
            + "operator,"
            + "option,"
            + "or,"
            + "order,"
            + "out,"
            + "outer,"
            + "overlaps,"
            + "overlay,"
            + "owner,"
            + "partial,"
            + "partition,"
            + "password,"
            + "placing,"
            + "position,"
            + "postgres,"
            + "precision,"
            + "prepare,"
            + "prepared,"
            + "preserve,"
            + "primary,"
            + "prior,"
            + "privileges,"
            + "procedural,"
            + "procedure,"
            + "quarter,"
            + "quote,"
            + "read,"
            + "recheck,"
            + "references,"
            + "reindex,"
            + "relative,"
            + "release,"
            + "rename,"
            + "repeatable,"
            + "replace,"    // also scalar function
            + "reset,"
            + "restart,"
            + "restrict,"
            + "returns,"
            + "revoke,"
            + "right,"
            + "role,"
            + "rollback,"
            + "row,"
            + "rows,"
            + "rule,"
            + "savepoint,"
            + "schema,"
            + "scroll,"
            + "second,"
            + "security,"
            + "select,"
            + "sequence,"
            + "serializable,"
            + "session,"
            + "sessionuser,"
            + "set,"
            + "setof,"
            + "share,"
            + "show,"
            + "similar,"
            + "simple,"
            + "smallint,"
            + "some,"
            + "sqlnocache,"
            + "stable,"
            + "start,"
            + "statement,"
            + "statistics,"
            + "stdin,"
            + "stdout,"
            + "storage,"
            + "strict,"
            + "substring,"
            + "superuser,"
            + "symmetric,"
            + "sysid,"
            + "system,"
            + "table,"
            + "tablespace,"
            + "temp,"
            + "template,"
            + "temporary,"
            + "text,"
            + "then,"
            + "time,"
            + "timestamp,"
            + "tinyint,"
            + "to,"
            + "toast,"
            + "trailing,"
            + "transaction,"
            + "treat,"
            + "trigger,"
            + "trim,"
            + "true,"
            + "truncate,"
            + "trusted,"
            + "type,"
            + "uncommitted,"
            + "unencrypted,"
            + "union,"
            + "unique,"
            + "unknown,"
            + "unlisten,"
            + "until,"
            + "update,"
            + "user,"
            + "using,"
            + "vacuum,"
            + "valid,"
            + "validator,"
            + "values,"
            + "varchar,"
            + "varying,"
            + "verbose,"
            + "view,"
            + "volatile,"
            + "week,"
            + "when,"
            + "where,"
            + "with,"
            + "without,"
            + "work,"
            + "write,"
            + "year,"
            + "zone";

    /**
     * Thirteen string function names, with replace last rather than in sorted order. char, left,
     * substring and replace also appear in the keyword list, so a name can be reported both as a
     * keyword and as a function.
     */
    private static final String stringFunctions =
                                  "ascii,char,concat,lcase,left,length,ltrim,repeat,rtrim,space,substring,ucase,replace";

    /**
     * Twenty-three numeric function names split across two literals. The comma after round sits at
     * the end of the first piece, so the join reads round,sign; dropping it would fuse the two
     * names into one entry. truncate is also in the keyword list.
     */
    private static final String numericFunctions =
                                  "abs,acos,asin,atan,atan2,ceiling,cos,cot,degrees,exp,floor,log,log10,mod,pi,power,radians,round,"
                                  + "sign,sin,sqrt,tan,truncate";

    /**
     * Sixteen time and date function names, ending with timestampadd. hour, minute, month,
     * quarter, second, week and year also appear among the keywords.
     */
    private static final String timeDateFunctions =
                                  "curdate,curtime,dayname,dayofmonth,dayofweek,dayofyear,hour,minute,month,monthname,now,quarter,second,week,year,timestampadd";

    /**
     * Creates a <code>AsterDatabaseMetaData</code> object.
     *
     * @param connection The connection to the data store that this
     *                   <code>DatabaseMetaData</code> will describe.
     */
    protected AsterDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        // Only hands the connection and logger to the superclass and keeps no state of its own, so
        // the string getters below work the same whatever the connection holds. It is protected,
        // so only this package and subclasses can create one.
        super(connection, logger);
    }

    /**
     * Returns a comma-separated list of all of the keywords in the data
     * store, in addition to the SQL-92 reserved words.
     *
     * @return A comma-separated list of all of the keywords in the data store,
     * in addition to the SQL-92 reserved words.
     * @throws SQLException Thrown if the driver cannot get any information
     *                      about the data store.
     */
    public String getSQLKeywords() throws SQLException
    {
        // Returns the same shared string on every call. Strings are immutable, so callers cannot
        // change the list through the returned value.
        return keywords;
    }

    /**
     * Returns a list of math functions available with the data store.
     *
     * @return A list of math functions.
     * @throws SQLException
     */
    public String getNumericFunctions() throws SQLException
    {
        // Although declared to throw SQLException, this getter does no I/O and cannot fail, and it
        // gives the same result on a closed or open connection.
        return numericFunctions;
    }

    /**
     * Returns a list of string functions available with the data store.
     *
     * @return A list of string functions.
     * @throws SQLException
     */
    public String getStringFunctions() throws SQLException
    {
        // Returns the fixed string list unchanged; no filtering depends on server version or
        // connection settings.
        return stringFunctions;
    }

    /**
     * Returns a list of system functions available with the data store.
     *
     * @return A list of system functions.
     * @throws SQLException
     */
    public String getSystemFunctions() throws SQLException
    {
        // No system functions are reported. A caller that splits this result on commas gets one
        // empty element, since "".split(",") returns an array of length 1 holding "", so callers
        // should check for the empty string first.
        return "";
    }

    /**
     * Returns a list of time and date functions available with
     * the data store.
     *
     * @return A list of time and date functions.
     * @throws SQLException
     */
    public String getTimeDateFunctions() throws SQLException
    {
        // Returns the fixed time and date list. Like the other getters it ignores the connection,
        // so the list cannot reflect functions a particular server adds or lacks.
        return timeDateFunctions;
    }
}
