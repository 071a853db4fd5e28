// Stand-in for the app's PHP backend (kahayapi), which can't be had: one request's parameters, database and JSON reply.
package kahayapi;

import java.sql.*;
import java.util.*;

final class Call {
    interface Endpoint { void run(Call c) throws SQLException; }

    final Map<String, List<String>> params;
    final Connection db;
    private final StringBuilder out = new StringBuilder();

    Call(Map<String, List<String>> params, Connection db) { this.params = params; this.db = db; }

    boolean has(String name) { return params.containsKey(name); }

    /** First value of a parameter, "" when absent. */
    String p(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** Values of a repeated {@code name[]=} parameter. */
    List<String> list(String name) { return params.getOrDefault(name + "[]", List.of()); }

    /** A date parameter sent as yyyyMMdd or yyyy-MM-dd; null (matches nothing) when malformed. */
    java.sql.Date d(String name) {
        String s = p(name).replace("-", "");
        if (!s.matches("\\d{8}")) return null;
        try {
            return java.sql.Date.valueOf(s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6));
        } catch (IllegalArgumentException e) { return null; }
    }

    int n(String name) {
        try { return Integer.parseInt(p(name).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Runs a query and adds every row to the reply, keyed by the column labels. */
    void rows(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(db, sql, args); ResultSet rs = ps.executeQuery()) { write(rs); }
    }

    void write(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            out.append(out.length() == 0 ? "{" : ",{");
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (i > 1) out.append(',');
                String v = rs.getString(i);
                out.append(str(md.getColumnLabel(i))).append(':').append(str(v == null ? "" : v));
            }
            out.append('}');
        }
    }

    int exec(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(db, sql, args)) { return ps.executeUpdate(); }
    }

    String reply() { return "[" + out + "]"; }

    /** Optional filters: a condition is added only for a parameter the caller sent. */
    final class Where {
        final StringBuilder sql = new StringBuilder(" WHERE 1=1");
        final List<Object> args = new ArrayList<>();

        Where and(String cond, Object... a) {
            sql.append(" AND ").append(cond);
            args.addAll(Arrays.asList(a));
            return this;
        }

        Where eq(String col, String param) { return has(param) ? and(col + "=?", p(param)) : this; }

        /** {@code oprtg=GT} means on or after the date, otherwise the exact date. */
        Where date(String col, String param) {
            return has(param) ? and(col + ("GT".equals(p("oprtg")) ? ">=?" : "=?"), d(param)) : this;
        }
    }

    Where where() { return new Where(); }

    static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (char ch : s.toCharArray()) {
            int esc = "\"\\\n\r\t".indexOf(ch);
            if (esc >= 0) b.append('\\').append("\"\\nrt".charAt(esc));
            else if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
