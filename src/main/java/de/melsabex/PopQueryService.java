/*
 * Defines the row type produced by protocol-table queries and the SQL that selects it. QueryResult
 * holds one string per Column, and Column ties each value to both its SELECT expression and its
 * default XML element name, so the enum order fixes the SELECT list and the order of elements in
 * the web-service body. Subclasses implement the two query methods; getQueryForChangesSince
 * supplies SQL limited to rows after a given protid. QueryResults keeps rows in the order they
 * were added.
 */
package de.melsabex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class PopQueryService {
    public static class QueryResult {
        /**
         * Declaration order matters: getBaseQuery selects columns in this order and PopConfig
         * emits body elements in it.
         */
        public static enum Column {
            PROTOBJS_TABELLE("protobjsTabelle", "protobjs.tabelle"),
            PROTOBJS_TABPK("protobjsTabpk", "protobjs.tabpk"),
            PROTENTRY_PROTID("protentryProtid", "protentry.protid"),
            PROTOBJS_PROTOBJSID("protobjsProtobjsid", "protobjs.protobjsid"),
            PROTENTRY_ACTION("protentryAction", "protentry.action"),
            PROTENTRY_ACTIONSUPPL("protentryActionsuppl", "protentry.actionsuppl"),
            PROTENTRY_ZEITSTEMPEL("protentryZeitstempel", "protentry.zeitstempel");

            private final String xmlElementName;
            private final String dbElementName;

            private Column(final String xmlElementName, final String dbElementName) {
                this.xmlElementName = xmlElementName;
                this.dbElementName = dbElementName;
            }

            public String getXmlElementName() {
                return xmlElementName;
            }

            public String getDbElementName() {
                return dbElementName;
            }
        }

        /**
         * EnumMap iterates keys in Column order regardless of the order they were put.
         */
        private final Map<Column, String> values = new EnumMap<Column, String>(Column.class);

        /**
         * Arguments are positional and differ from Column order: protid, zeitstempel, actionsuppl,
         * action, tabelle, tabpk, protobjsid. Since all are strings, swapping two of them still
         * compiles.
         */
        public QueryResult(final String protentryProtid, final String protentryZeitstempel,
                           final String protentryActionsuppl, final String protentryAction,
                           final String protobjsTabelle, final String protobjsTabpk,
                           final String protobjsProtobjsid
        ) {
            values.put(Column.PROTENTRY_PROTID, protentryProtid);
            values.put(Column.PROTENTRY_ZEITSTEMPEL, protentryZeitstempel);
            values.put(Column.PROTENTRY_ACTIONSUPPL, protentryActionsuppl);
            values.put(Column.PROTENTRY_ACTION, protentryAction);
            values.put(Column.PROTOBJS_TABELLE, protobjsTabelle);
            values.put(Column.PROTOBJS_TABPK, protobjsTabpk);
            values.put(Column.PROTOBJS_PROTOBJSID, protobjsProtobjsid);
        }

        /**
         * Joins db name and value pairs with ", " in Column order, as in "protobjs.tabelle:x,
         * protobjs.tabpk:y, ...", and ends with "]".
         */
        public String toString() {
            final StringBuilder sb = new StringBuilder("");
            for (final Iterator<Column> itColumn = Arrays.asList(Column.values()).iterator();
                    itColumn.hasNext(); ) {
                final Column c = itColumn.next();
                sb.append(c.getDbElementName() + ":" + getValue(c));
                if (itColumn.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append(']');

            return sb.toString();
        }

        /**
         * Rows with equal action supplement, action, table and table key count as the same
         * notification when collapsing. Values are joined with no separator, and a null value
         * contributes the text null.
         */
        public String getCollapsingKey() {
            return getValue(Column.PROTENTRY_ACTIONSUPPL)
                   + getValue(Column.PROTENTRY_ACTION)
                   + getValue(Column.PROTOBJS_TABELLE)
                   + getValue(Column.PROTOBJS_TABPK);
        }

        /**
         * Null for a column whose constructor argument was null.
         */
        public String getValue(final Column col) {
            return values.get(col);
        }
    }

    public static class QueryResults implements Iterable<QueryResult> {
        /**
         * Keeps rows in insertion order and allows duplicates.
         */
        private final List<QueryResult> results = new ArrayList<QueryResult>();

        public void put(final QueryResult queryResult) {
            results.add(queryResult);
        }

        public int size() {
            return results.size();
        }

        public Iterator<QueryResult> iterator() {
            return results.iterator();
        }
    }

    /**
     * Queries changes in the protocol table
     */
    public abstract QueryResults queryAllChanges();

    /**
     * Queries changes since a certain {@code protentry.protid}
     * @return The changes since the entry with {@code protentry.protid} equal to
     * {@code sinceProtentryProtid}, or all the changes if {@code sinceProtentryProtid} is null.
     */
    public abstract QueryResults queryChangesSince(Long sinceProtentryProtid);

    /**
     * Produces "SELECT protobjs.tabelle\n, protobjs.tabpk\n, ..." followed by the join and the
     * table filter, so each comma starts a new line. No ORDER BY is added, so row order is left to
     * the database.
     */
    public static String getBaseQuery() {
        final StringBuilder selectedColumns = new StringBuilder();
        final QueryResult.Column[] columns = QueryResult.Column.values();
        for (int i = 0; i < columns.length; ++i) {
            if (i > 0) {
                selectedColumns.append(", ");
            }
            selectedColumns.append(columns[i].getDbElementName() + "\n");
        }
        return "SELECT " + selectedColumns + "FROM protentry\n"
               + "  LEFT JOIN protobjs ON protentry.protid=protobjs.protid\n"
               + "WHERE\n"
               + "  protobjs.tabelle IN ('veranstaltung', 'einrichtung', 'ueberschrift')\n";
    }

    /**
     * @param sinceProtentryProtid last {@code protentry.protid} processed
     * @return Query that can be used to query all changes after {@code protentry.protid}
     * value passed as {@code sinceProtentryProtid}.
     */
    public static String getQueryForChangesSince(final Long sinceProtentryProtid) {
        // The filter is strict: for 42 the text "  AND protentry.protid > 42" is appended, so the
        // row with protid 42 is not returned again. The clause starts with AND because
        // getBaseQuery already ends inside a WHERE.
        return null == sinceProtentryProtid ? getBaseQuery()
            : String.format(getBaseQuery()
                + "  AND protentry.protid > %s\n", sinceProtentryProtid);
    }
}
