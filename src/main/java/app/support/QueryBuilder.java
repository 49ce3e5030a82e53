/*
 * Accumulates a table, column aliases and AND-ed where clauses with their arguments, then hands
 * them to SQLiteDatabase for a query, update or delete. Call from before any of the run methods,
 * since they read table. Arguments are kept in the order their clauses were added, which matches
 * their placeholders in the joined selection.
 */
package app.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds one SQL selection from the uri's filter and the caller's selection, then runs it.
 */
public class QueryBuilder {
    private String table;
    private final HashMap<String, String> columnTables = new HashMap<>();
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> args = new ArrayList<>();

    public QueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    /** Pins a column name that several joined tables share to one of them. */
    public QueryBuilder addColumn(String column, String table) {
        // For column _id and table servers the projection entry becomes servers._id AS _id, so the
        // cursor still exposes a plain _id.
        columnTables.put(column, table + "." + column + " AS " + column);
        return this;
    }

    /** ANDs the clause onto the previous ones; an empty clause is ignored. */
    public QueryBuilder where(String clause, String... clauseArgs) {
        if (TextUtils.isEmpty(clause))
            return this;
        if (selection.length() > 0)
            selection.append(" AND ");
        // Each clause is bracketed so an OR inside it cannot bind across the AND: where("a=? OR
        // b=?", x, y).where("c=?", z) gives (a=? OR b=?) AND (c=?) with args x, y, z.
        selection.append('(').append(clause).append(')');
        if (clauseArgs != null)
            for (String arg : clauseArgs)
                args.add(arg);
        return this;
    }

    private String getSelection() {
        // Null rather than an empty string means no WHERE, so every row of the table matches.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getArgs() {
        return args.toArray(new String[0]);
    }

    private String[] mapProjection(String[] projection) {
        if (projection == null)
            return null;
        String[] mapped = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns without an alias pass through unchanged.
            String column = columnTables.get(projection[i]);
            mapped[i] = column != null ? column : projection[i];
        }
        return mapped;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return queryGrouped(db, projection, null, null, orderBy, null);
    }

    public Cursor queryGrouped(SQLiteDatabase db, String[] projection, String groupBy, String having,
            String orderBy, String limit) {
        return db.query(table, mapProjection(projection), getSelection(), getArgs(), groupBy, having,
                orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getArgs());
    }
}
