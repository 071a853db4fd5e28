// Stand-in for the app's PHP backend (kahayapi), which can't be had: services, roles, duties and music teams.
package kahayapi;

import java.util.*;

final class Duty {
    private Duty() {}

    static final String FROM = " FROM tugas t JOIN kebaktian k ON k.IdKebaktian=t.IdKebaktian"
            + " LEFT JOIN pelayanan l ON l.IdKebaktian=t.IdKebaktian AND l.IdPelayanan=t.IdPelayanan"
            + " LEFT JOIN profile p ON p.Username=t.Username";
    /** The same day's worship leader (wl) and name (nama1). */
    static final String WL = " LEFT JOIN tugas w ON w.Tanggal=t.Tanggal AND w.IdKebaktian=t.IdKebaktian AND w.IdPelayanan='WL'"
            + " LEFT JOIN profile wp ON wp.Username=w.Username";
    static final String COLS = "SELECT t.Tanggal, k.Desk AS desk, l.Deskripsi AS deskripsi, t.IdPelayanan, t.IdKebaktian, t.Username,"
            + " p.Nama AS nama, ";
    /** TugasAll's three row kinds: own duty, singer/operator duty, duty of a team the user plays in. */
    static final String OWN = COLS + "'x' AS instrument, 'x' AS wl, 'x' AS nama1" + FROM;
    static final String SINGER = COLS + "'x' AS instrument, w.Username AS wl, wp.Nama AS nama1" + FROM + WL;
    static final String TEAM = COLS + "m.Instrument AS instrument, w.Username AS wl, wp.Nama AS nama1" + FROM + WL
            + " JOIN musik m ON m.Tim=t.Username AND m.IdKebaktian=t.IdKebaktian";
    static final String SINGS = " AND (t.IdPelayanan LIKE 'S%' OR t.IdPelayanan='OL')";

    static void into(Map<String, Call.Endpoint> m) {
        m.put("KebaktianList", c -> c.rows("SELECT CONCAT(IdKebaktian, ' - ', Desk) AS klist FROM kebaktian ORDER BY IdKebaktian"));
        m.put("LiturgiSelect", c -> c.rows("SELECT CONCAT(IdPelayanan, ' - ', Deskripsi) AS klist FROM pelayanan WHERE IdKebaktian=?"
                + " ORDER BY Urut, IdPelayanan", c.p("idkebaktian")));
        m.put("TugasSelect", c -> {
            Call.Where w = c.where().eq("t.Username", "username").eq("t.Konfirmasi", "konfirmasi").eq("t.IdKebaktian", "idkebaktian")
                    .date("t.Tanggal", "tanggal");
            if ("O".equals(c.p("sing"))) w.and(SINGS.substring(5));
            if (!"O".equals(c.p("group")))
                c.rows(COLS + "t.Konfirmasi" + FROM + w.sql + " ORDER BY t.Tanggal, t.IdKebaktian, l.Urut", w.args.toArray());
            else if (c.has("username")) // calendar dots: one row per date
                c.rows("SELECT t.Tanggal" + FROM + w.sql + " GROUP BY t.Tanggal ORDER BY t.Tanggal", w.args.toArray());
            else // one tab per service that day
                c.rows("SELECT t.Tanggal, k.Desk AS desk, t.IdKebaktian" + FROM + w.sql
                        + " GROUP BY t.Tanggal, t.IdKebaktian, k.Desk ORDER BY t.Tanggal, t.IdKebaktian", w.args.toArray());
        });
        m.put("SingerSelect", c -> rows(c, SINGER, "t.Username", SINGS));
        m.put("TimSelect", c -> rows(c, TEAM, "m.Username", " AND t.IdPelayanan='TM'"));
        m.put("TugasAll", c -> {
            Call.Where w = filter(c);
            String u = c.p("username");
            List<Object> a = new ArrayList<>();
            for (int i = 0; i < 3; i++) { a.add(u); a.addAll(w.args); }
            c.rows(OWN + " WHERE t.Username=? AND " + w.sql.substring(7)
                    + " UNION ALL " + SINGER + " WHERE t.Username=? AND " + w.sql.substring(7) + SINGS
                    + " UNION ALL " + TEAM + " WHERE m.Username=? AND " + w.sql.substring(7) + " AND t.IdPelayanan='TM'"
                    + " ORDER BY 1, 5", a.toArray());
        });
        m.put("TugasWLSelect", c -> {
            Call.Where w = c.where().eq("t.IdPelayanan", "idpelayanan").eq("t.Konfirmasi", "konfirmasi").date("t.Tanggal", "tanggal");
            c.rows("SELECT t.Tanggal, k.Desk AS desk, l.Deskripsi AS deskripsi, p.Nama AS nama, h.IdPujian AS idpujian" + FROM
                    + " LEFT JOIN pujianh h ON h.IdKebaktian=t.IdKebaktian AND h.Tanggal=t.Tanggal AND h.Username=t.Username"
                    + w.sql + " ORDER BY t.Tanggal, t.IdKebaktian", w.args.toArray());
        });
        m.put("TimDetail", c -> c.rows("SELECT m.Instrument, m.Username, p.Nama AS nama FROM tugas t"
                + " JOIN musik m ON m.Tim=t.Username AND m.IdKebaktian=t.IdKebaktian LEFT JOIN profile p ON p.Username=m.Username"
                + " WHERE t.IdKebaktian=? AND t.Tanggal=? AND t.IdPelayanan=? ORDER BY m.Instrument",
                c.p("idkebaktian"), c.d("tanggal"), c.p("idpelayanan")));
        // One holder per role and day: each row replaces the role's holder.
        m.put("TugasInsert", c -> {
            List<String> u = c.list("username"), r = c.list("idpelayanan"), k = c.list("konfirmasi");
            for (int i = 0; i < Math.min(u.size(), r.size()); i++)
                c.exec("MERGE INTO tugas (Tanggal, IdKebaktian, IdPelayanan, Username, Konfirmasi) KEY (Tanggal, IdKebaktian, IdPelayanan)"
                        + " VALUES (?, ?, ?, ?, ?)", c.d("tanggal"), c.p("idkebaktian"), r.get(i), u.get(i), i < k.size() ? k.get(i) : "");
        });
        m.put("TugasDelete", c -> c.exec("DELETE FROM tugas WHERE Tanggal=? AND IdKebaktian=? AND Username=? AND IdPelayanan=?",
                c.d("tanggal"), c.p("idkebaktian"), c.p("username"), c.p("idpelayanan")));
        m.put("MusikSelect", c -> {
            if ("O".equals(c.p("group")))
                c.rows("SELECT DISTINCT Tim FROM musik WHERE IdKebaktian=? ORDER BY Tim", c.p("idkebaktian"));
            else
                c.rows("SELECT m.Instrument, m.Username, p.Nama AS nama FROM musik m LEFT JOIN profile p ON p.Username=m.Username"
                        + " WHERE m.IdKebaktian=? AND m.Tim=? ORDER BY m.Username", c.p("idkebaktian"), c.p("tim"));
        });
        // The app resends every row of the team, so the team's rows are replaced.
        m.put("MusikInsert", c -> {
            c.exec("DELETE FROM musik WHERE Tim=? AND IdKebaktian=?", c.p("tim"), c.p("idkebaktian"));
            List<String> u = c.list("username"), ins = c.list("instrument");
            for (int i = 0; i < u.size(); i++)
                c.exec("INSERT INTO musik VALUES (?, ?, ?, ?)", c.p("tim"), c.p("idkebaktian"), u.get(i), i < ins.size() ? ins.get(i) : "");
        });
        m.put("MusikDelete", c -> c.exec("DELETE FROM musik WHERE IdKebaktian=? AND Username=? AND Tim=? AND Instrument=?",
                c.p("idkebaktian"), c.p("username"), c.p("tim"), c.p("instrument")));
        m.put("IMSelect", c -> c.rows("SELECT nama AS username FROM info WHERE idinfo=? ORDER BY jabatan", c.p("idinfo")));
    }

    /** Konfirmasi and date filters shared by the duty lists. */
    static Call.Where filter(Call c) {
        return c.where().eq("t.Konfirmasi", "konfirmasi").date("t.Tanggal", "tanggal");
    }

    static void rows(Call c, String select, String userCol, String extra) throws java.sql.SQLException {
        Call.Where w = filter(c).and(userCol + "=?", c.p("username"));
        c.rows(select + w.sql + extra + " ORDER BY t.Tanggal, t.IdKebaktian", w.args.toArray());
    }
}
