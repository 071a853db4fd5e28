// Stand-in for the app's PHP backend (kahayapi), which can't be had: song lists and worship song plans (pujian).
package kahayapi;

import java.util.List;
import java.util.Map;

final class Songs {
    private Songs() {}

    static void into(Map<String, Call.Endpoint> m) {
        m.put("LaguSelect", c -> c.rows("SELECT pesan FROM info WHERE idinfo=? ORDER BY jabatan, nama", c.p("idinfo")));
        // The next free number: the app builds a new IdPujian as idkebaktian + bnyk padded to 8 digits.
        m.put("PujianhCount", c -> c.rows("SELECT COALESCE(MAX(CAST(SUBSTRING(IdPujian, 3) AS INT)), 0) + 1 AS bnyk FROM pujianh"
                + " WHERE IdKebaktian=?", c.p("idkebaktian")));
        m.put("PujianhSelect", c -> c.rows("SELECT Tim, IdPujian FROM pujianh WHERE IdKebaktian=? AND Tanggal=? AND Username=?",
                c.p("idkebaktian"), c.d("tanggal"), c.p("username")));
        m.put("PujianhInsert", c -> c.exec("MERGE INTO pujianh (IdPujian, IdKebaktian, Username, Tanggal, Tim) KEY (IdPujian)"
                + " VALUES (?, ?, ?, ?, ?)", c.p("idpujian"), c.p("idkebaktian"), c.p("username"), c.d("tanggal"), c.p("tim")));
        // The full list is resent, so the plan's songs are replaced.
        m.put("PujiandInsert", c -> {
            c.exec("DELETE FROM pujiand WHERE IdPujian=?", c.p("idpujian"));
            List<String> lagu = c.list("lagu"), kunci = c.list("kunci"), pos = c.list("pos"), medley = c.list("medley");
            for (int i = 0; i < lagu.size(); i++)
                c.exec("INSERT INTO pujiand VALUES (?, ?, ?, ?, ?)", c.p("idpujian"), lagu.get(i), get(kunci, i),
                        get(pos, i).matches("\\d+") ? Integer.valueOf(get(pos, i)) : i + 1, get(medley, i));
        });
        m.put("PujiandSelect", c -> c.rows("SELECT Kunci, Lagu FROM pujiand WHERE IdPujian=? ORDER BY Pos LIMIT 15", c.p("idpujian")));
        m.put("PujianSelect", c -> c.rows("SELECT d.Lagu, d.Kunci, d.Medley, h.IdPujian FROM pujianh h JOIN pujiand d ON d.IdPujian=h.IdPujian"
                + " WHERE h.Tanggal=? AND h.IdKebaktian=? AND h.Username=? ORDER BY d.Pos LIMIT 15",
                c.d("tanggal"), c.p("idkebaktian"), c.p("username")));
    }

    static String get(List<String> l, int i) { return i < l.size() ? l.get(i) : ""; }
}
