// Stand-in for the app's PHP backend (kahayapi), which can't be had: home screen and account endpoints.
package kahayapi;

import java.sql.*;
import java.util.Map;

final class Home {
    private Home() {}

    static void into(Map<String, Call.Endpoint> m) {
        m.put("SlideShow", c -> c.rows("SELECT path FROM slideshow WHERE type=? ORDER BY id", c.p("type")));
        m.put("ProfilSelect", c -> c.rows(
                "SELECT Username, Nama, Password, Foto, TglLahir, Input FROM profile WHERE Username=?", c.p("username")));
        m.put("NamaSelect", c -> c.rows("SELECT CONCAT(Username, ' - ', COALESCE(Nama, '')) AS nama FROM profile ORDER BY Username"));
        m.put("AdminSelect", c -> c.rows(
                "SELECT Username, Fungsi FROM userfungsi WHERE Username=? AND Fungsi=?", c.p("username"), c.p("fungsi")));
        // Upsert; an empty input or token keeps the stored one. The reply must not be empty (the app checks length > 0).
        m.put("ProfilInsert", c -> {
            String u = c.p("username");
            if (c.exec("UPDATE profile SET Password=?, Nama=?, TglLahir=?, Foto=?, Input=COALESCE(NULLIF(?, ''), Input),"
                    + " token=COALESCE(NULLIF(?, ''), token) WHERE Username=?",
                    c.p("password"), c.p("nama"), c.d("tgllahir"), c.p("foto"), c.p("input"), c.p("token"), u) == 0)
                c.exec("INSERT INTO profile (Username, Password, Nama, TglLahir, Foto, Input, token) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        u, c.p("password"), c.p("nama"), c.d("tgllahir"), c.p("foto"), c.p("input"), c.p("token"));
            c.rows("SELECT Username FROM profile WHERE Username=?", u);
        });
        m.put("ProfilInput", c -> c.exec("UPDATE profile SET Input=? WHERE Username=?", c.p("input"), c.p("username")));
        // Only the token: the other parameters are placeholders.
        m.put("ProfilToken", c -> c.exec("UPDATE profile SET token=? WHERE Username=?", c.p("token"), c.p("username")));
        // No push service here: each notification is recorded with the user's stored token (none = "").
        m.put("SendNotif", c -> {
            for (String u : c.list("username"))
                c.exec("INSERT INTO notif (Username, Msg, token) SELECT ?, ?, COALESCE(MAX(token), '') FROM profile WHERE Username=?",
                        u, c.p("msg"), u);
        });
        m.put("OtorisasiSelect", c -> c.rows("SELECT Username, IdKebaktian, IdPelayanan FROM otorisasi WHERE Username=? AND IdKebaktian=?"
                + " ORDER BY IdPelayanan", c.p("username"), c.p("idkebaktian")));
        m.put("OtorisasiInsert", c -> c.exec("MERGE INTO otorisasi KEY (Username, IdKebaktian, IdPelayanan) VALUES (?, ?, ?)",
                c.p("username"), c.p("idkebaktian"), c.p("idpelayanan")));
        m.put("OtorisasiDelete", c -> c.exec("DELETE FROM otorisasi WHERE Username=? AND IdKebaktian=? AND IdPelayanan=?",
                c.p("username"), c.p("idkebaktian"), c.p("idpelayanan")));
        // The admin panel's free query, run on this database.
        m.put("Kueri", c -> {
            try (Statement st = c.db.createStatement()) {
                if (st.execute(c.p("kueri"))) try (ResultSet rs = st.getResultSet()) { c.write(rs); }
            }
        });
    }
}
