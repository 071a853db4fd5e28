// Stand-in for the app's PHP backend (kahayapi), which can't be had: event games (barcode hunt, scores, teams, olympiad, logos, votes).
package kahayapi;

import java.util.Map;

final class Events {
    private Events() {}

    static final String BARCODE = "SELECT Kode, header, Descr, Answer, Poin, Special, Tim, Req FROM barcode";

    static void into(Map<String, Call.Endpoint> m) {
        // kode alone is one barcode; with req, tim or reqt it is a game code (Req holds "-TeamA-TeamB").
        m.put("BarcodeSelect", c -> {
            String k = c.p("kode");
            if (c.has("req"))
                c.rows(BARCODE + " WHERE idgame=? AND Req<>'' AND Tim='' ORDER BY Kode", k);
            else if (c.has("tim"))
                c.rows(BARCODE + " WHERE idgame=? AND Tim=? AND Tim<>'' ORDER BY Kode", k, c.p("tim"));
            else if (c.has("reqt"))
                c.rows(BARCODE + " WHERE idgame=? AND Tim='' AND ?<>'' AND LOCATE(CONCAT('-', ?, '-'), CONCAT(Req, '-'))>0 ORDER BY Kode",
                        k, c.p("reqt"), c.p("reqt"));
            else
                c.rows(BARCODE + " WHERE Kode=?", k);
        });
        m.put("BarcodeUpdate", c -> c.exec("UPDATE barcode SET Tim=?, Req=? WHERE Kode=?", c.p("tim"), c.p("req"), c.p("kode")));
        m.put("BarcodeSelectPoin", c -> c.rows("SELECT Tim AS tim, Poin AS poin FROM gamenilai WHERE idgame=? ORDER BY Poin DESC, Tim", c.p("kode")));
        m.put("GamesNilai", c -> c.rows("SELECT Tim, Poin FROM gamenilai WHERE idgame=? ORDER BY Poin DESC, Tim", c.p("idgame")));
        // Adds poin to the team's score.
        m.put("GamesNilaiUpdate", c -> {
            if (c.exec("UPDATE gamenilai SET Poin=Poin+? WHERE idgame=? AND Tim=?", c.n("poin"), c.p("idgame"), c.p("tim")) == 0)
                c.exec("INSERT INTO gamenilai VALUES (?, ?, ?)", c.p("idgame"), c.p("tim"), c.n("poin"));
        });
        m.put("DescSelect", c -> c.rows("SELECT Code, Deskripsi1, Deskripsi2, Nilai1, Nilai2 FROM gamedesc WHERE idgame=?", c.p("idgame")));
        m.put("DescSubSelect", c -> c.rows("SELECT d.Deskripsi1, d.Deskripsi2, d.Code, d.Nilai2, s.criteria2, s.criteria3 FROM gamedesc d"
                + " JOIN submenu s ON s.menu='event' AND s.result2=d.idgame WHERE d.idgame=?", c.p("idgame")));
        m.put("GamesDeskInsert", c -> c.exec("MERGE INTO gamedesc KEY (idgame) VALUES (?, ?, ?, ?, ?, ?)", c.p("idgame"), c.p("code"),
                c.p("deskripsi1"), c.p("deskripsi2"), c.p("nilai1"), c.p("nilai2")));
        // Absent nilai1/nilai2 stay as they are.
        m.put("VoteEdit", c -> c.exec("UPDATE gamedesc SET Deskripsi1=?, Deskripsi2=?, Nilai1=COALESCE(?, Nilai1), Nilai2=COALESCE(?, Nilai2)"
                + " WHERE idgame=?", c.p("deskripsi1"), c.p("deskripsi2"), c.has("nilai1") ? c.p("nilai1") : null,
                c.has("nilai2") ? c.p("nilai2") : null, c.p("idgame")));
        // One row per team; Username is its leader (Jabatan Ketua).
        m.put("GamesTimGroup", c -> c.rows("SELECT Tim, MAX(CASE WHEN Jabatan='Ketua' THEN Username ELSE '' END) AS Username FROM gametim"
                + " WHERE idgame=? GROUP BY Tim ORDER BY Tim", c.p("idgame")));
        m.put("GamesTimSelect", c -> {
            Call.Where w = c.where().eq("g.idgame", "idgame").eq("g.Username", "username");
            c.rows("SELECT g.Tim, g.Username, g.Jabatan, p.Nama AS nama, p.Foto AS foto FROM gametim g LEFT JOIN profile p"
                    + " ON p.Username=g.Username" + w.sql + " ORDER BY g.Tim, CASE WHEN g.Jabatan='Ketua' THEN 0 ELSE 1 END, g.Username",
                    w.args.toArray());
        });
        m.put("LogosSelect", c -> {
            Call.Where w = c.where().and("Tanggal BETWEEN ? AND ?", c.d("tanggalf"), c.d("tanggalh")).eq("Tim", "tim");
            c.rows("SELECT Tanggal, Tim, BatasAwal, BatasAkhir, Tema FROM logos" + w.sql + " ORDER BY Tanggal, Tim", w.args.toArray());
        });
        m.put("LogosTema", c -> c.exec("UPDATE logos SET Tema=? WHERE Tanggal=? AND Tim=?", c.p("tema"), c.d("tanggal"), c.p("tim")));
        m.put("OlimpiadeSelect", c -> {
            if ("O".equals(c.p("group")))
                c.rows("SELECT COUNT(*) AS bnyk FROM olimpiade WHERE idgame=?", c.p("idgame"));
            else
                c.rows("SELECT Kode, Game, Emas, Perak, Perunggu FROM olimpiade WHERE idgame=? ORDER BY Kode", c.p("idgame"));
        });
        m.put("OlimpiadeInsert", c -> c.exec("MERGE INTO olimpiade KEY (Kode) VALUES (?, ?, ?, ?, ?, ?)", c.p("idgame"), c.p("kode"),
                c.p("game"), c.p("emas"), c.p("perak"), c.p("perunggu")));
        // Medal table: every team of the game, ordered by gold, silver, bronze.
        m.put("OlimpiadeMedal", c -> {
            String g = c.p("idgame");
            c.rows("SELECT tim, SUM(e) AS emas, SUM(s) AS perak, SUM(b) AS perunggu FROM ("
                    + "SELECT Emas AS tim, 1 AS e, 0 AS s, 0 AS b FROM olimpiade WHERE idgame=?"
                    + " UNION ALL SELECT Perak, 0, 1, 0 FROM olimpiade WHERE idgame=?"
                    + " UNION ALL SELECT Perunggu, 0, 0, 1 FROM olimpiade WHERE idgame=?"
                    + " UNION ALL SELECT DISTINCT Tim, 0, 0, 0 FROM gametim WHERE idgame=?) x"
                    + " WHERE tim<>'' GROUP BY tim ORDER BY emas DESC, perak DESC, perunggu DESC, tim", g, g, g, g);
        });
        m.put("NilaiSelect", c -> c.rows("SELECT Tim, Foto FROM votecalon WHERE idgame=? ORDER BY Tim", c.p("idgame")));
        m.put("VoteSelect", c -> c.rows("SELECT Tim FROM vote WHERE idgame=? AND Username=?", c.p("idgame"), c.p("username")));
        m.put("VoteDelete", c -> c.exec("DELETE FROM vote WHERE idgame=? AND Username=?", c.p("idgame"), c.p("username")));
        m.put("VoteInsert", c -> {
            for (String t : c.list("tim"))
                c.exec("INSERT INTO vote VALUES (?, ?, ?)", c.p("idgame"), c.p("username"), t);
        });
        m.put("VoteResult", c -> c.rows("SELECT v.Tim AS tim, v.Foto AS foto, COUNT(x.Tim) AS bnyk FROM votecalon v"
                + " LEFT JOIN vote x ON x.idgame=v.idgame AND x.Tim=v.Foto WHERE v.idgame=? GROUP BY v.Tim, v.Foto"
                + " ORDER BY bnyk DESC, v.Tim", c.p("idgame")));
    }
}
